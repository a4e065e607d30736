/*
 * Finds the device's own phone number. It uses the telephony line number when that passes
 * validation, and otherwise collects account names that are valid numbers, preferring an account
 * of a listed type and falling back to any one of them. The result is a PhoneNumber labelled with
 * the account type or "System".
 */
package com.ralnerex.android.xms.helpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import com.ralnerex.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PhoneNumberResolver {

    private final Context context;

    public PhoneNumberResolver(final Context context) {
        this.context = context;
    }

    public PhoneNumber resolve() {
        PhoneNumber phoneNumber = getSystemPhoneNumber();
        // The account search runs when hasNumber() is true, as it is for the empty string
        // getSystemPhoneNumber substitutes for a missing or invalid line number.
        if (phoneNumber.hasNumber()) {
            // Get all available phone numbers from the AccountManager
            Map<String, PhoneNumber> phoneNumbersByAccountType = new HashMap<String, PhoneNumber>();
            AccountManager accountManager = AccountManager.get(context);
            Account[] accounts = accountManager.getAccounts();
            for (Account account : accounts) {
                String accountName = account.name;
                if (isValidPhoneNumber(accountName)) {
                    String accountType = account.type;
                    PhoneNumber pn = new PhoneNumber(accountName, accountType);
                    // The map is keyed by type, so when several accounts share a type only the
                    // last one keeps its number.
                    phoneNumbersByAccountType.put(accountType, pn);
                }
            }
            // Select fixed account types with high priority
            List<String> preferredAccountTypes = new ArrayList<String>();
            preferredAccountTypes.add("com.whatsapp");
            if (!phoneNumbersByAccountType.isEmpty()) {
                PhoneNumber preferred = phoneNumber;
                for (String accountType : preferredAccountTypes) {
                    PhoneNumber pn = phoneNumbersByAccountType.get(accountType);
                    if (pn != null) {
                        preferred = pn;
                        break;
                    }
                }
                // With no preferred match, preferred is still the blank system number, so the
                // first HashMap value is returned; which one depends on hash order, not on account
                // order.
                return preferred.hasNumber() ? phoneNumbersByAccountType.values().iterator().next() : preferred;
            }
        }
        return phoneNumber;
    }

    private PhoneNumber getSystemPhoneNumber() {
        TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = mTelephonyMgr.getLine1Number();
        phoneNumber = isValidPhoneNumber(phoneNumber) ? phoneNumber : "";
        return new PhoneNumber(phoneNumber, "System");
    }

    private static boolean isValidPhoneNumber(final String phoneNumber) {
        boolean isValid = StringUtils.isNotEmpty(phoneNumber) // should not be null or empty
                && phoneNumber.length() > 6  && phoneNumber.length() < 20 // length should be 7-19 characters
                && Patterns.PHONE.matcher(phoneNumber).matches(); // should be matched with phone pattern

        // a valid phone number cannot contain anything other than digits and plus signs
        if (isValid) {
            // Patterns.PHONE also accepts spaces, dashes, dots and parentheses, which this loop
            // rejects: "+1 555 0100" matches the pattern but fails here, while "+15550100" passes.
            for (int i = 0; i < phoneNumber.length(); i++) {
                char c = phoneNumber.charAt(i);
                if (c != '+' && !Character.isDigit(c)) {
                    return false;
                }
            }
        }

        return isValid;
    }

}
