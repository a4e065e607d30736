/*
 * Offers the device's email-shaped account names for autocompletion and opens an email chooser to
 * share a conversation, with an optional photo attachment. Account names are cached in
 * accountNames after the first scan that finds any. shareByEmail first collects the packages that
 * handle mailto links, then keeps only the message/rfc822 send handlers from those packages, so
 * the chooser lists email apps with subject, text and attachment already filled. Sharing events
 * are recorded through the app's event logger.
 */
package com.ralnerex.android.xms.helpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Patterns;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.R;
import com.ralnerex.util.EventParams;
import com.ralnerex.util.StringUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class EmailShareHelper {
	
	/**
	 * Holds the account names that passed isValidEmail; an empty set means not loaded yet.
	 */
	private Set<String> accountNames = new HashSet<String>();
	
	
	private Set<String> getAccountNames(Context context) {
        // The scan runs again on every call while the cache is empty, so a device with no valid
        // names is rescanned each time.
        if (accountNames.isEmpty()) {
            Set<String> valid = new HashSet<String>();
            Account[] accounts;
            int length;
            int i = 0;
            for (length = (accounts = AccountManager.get(context).getAccounts()).length; i < length;) {
                String accName = accounts[i].name;
                if (isValidEmail(accName)) {
                    valid.add(accName);
                }
                i++;
            }
            accountNames = valid;
        }
        return accountNames;
    }

    public final String setupAccountAdapter(Context context, AutoCompleteTextView accountAutoCompleteTextView) {
        Set<String> accountNames = getAccountNames(context);
        String defAcc = "";
        if (!accountNames.isEmpty()) {
            List<String> autoCompleteAdapterList = new LinkedList<String>(accountNames);
            // The set is a HashSet, so the default is the first name in hash order, not in account
            // order.
            defAcc = autoCompleteAdapterList.get(0);
            accountAutoCompleteTextView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, autoCompleteAdapterList));
        }
        // Returns an empty string and leaves the adapter untouched when no valid account exists.
        return defAcc;
    }

    public final boolean isKnownAccount(Context context, String recipient) {
        // An empty recipient short-circuits before any account scan.
        return StringUtils.isNotEmpty(recipient) && getAccountNames(context).contains(recipient);
    }
	
    public static boolean isValidEmail(String target) {
        return target != null && 
            	Patterns.EMAIL_ADDRESS.matcher(target).matches() && 
            	target.contains("@") && 
            	target.indexOf("@") < target.lastIndexOf(".") && 
            	!target.startsWith(".") && 
            	!target.endsWith(".") &&
            	!target.startsWith("@") &&
            	!target.contains(" ");
    }
	/**
	 * tempFilePath is used as the recipient address: it goes into the mailto URI and the EMAIL
	 * extra of the send intent. requestCode comes back to the activity with the chooser's result.
	 */
	public final void shareByEmail(Activity activity, String tempFilePath, String title, String chatHistory, Uri photoUri, int requestCode) {
        Set<String> excludeStaticActivities;
        Set<String> includeStaticActivities;
        Intent sendIntent;
        List<ResolveInfo> resolveInfoList;
        LinkedList<Intent> extraEmailIntents;
        Uri dataUri = null;
        excludeStaticActivities = new HashSet<String>();
        includeStaticActivities = new HashSet<String>();
        // Packages in this set are dropped from the chooser even when they handle mailto links.
        excludeStaticActivities.add("com.sonyericsson.conversations");

        // Collect the packages that handle mailto links, except the excluded ones
        Intent viewIntent = new Intent("android.intent.action.SENDTO");
        putEmailExtras(viewIntent, null, title, chatHistory, photoUri);

        // An empty recipient gives a bare mailto: URI.
        dataUri = Uri.parse( StringUtils.isNotEmpty(tempFilePath) ? ("mailto:" + tempFilePath) : "mailto:");

        viewIntent.setData(dataUri);
        for (Iterator<ResolveInfo> iterator = activity.getPackageManager().queryIntentActivities(viewIntent, 0).iterator(); iterator.hasNext();) {
            String packageName = iterator.next().activityInfo.packageName;
            if (!excludeStaticActivities.contains(packageName)) {
                includeStaticActivities.add(packageName);
            }
        }

        // The send intent's extras, unlike those of the SENDTO intent, include the recipient.
        sendIntent = new Intent("android.intent.action.SEND").setType("message/rfc822");
        putEmailExtras(sendIntent, tempFilePath, title, chatHistory, photoUri);

        resolveInfoList = activity.getPackageManager().queryIntentActivities(sendIntent, 0);
        extraEmailIntents = new LinkedList<Intent>();
        for (ResolveInfo resolveInfo : resolveInfoList) {
            // Keeping only packages that were also found for mailto drops apps that accept the
            // send type but do not handle mailto links.
            if (includeStaticActivities.contains(resolveInfo.activityInfo.packageName)) {
                // Each copy is pinned to one package, so the chooser lists that app as its own
                // entry.
                Intent emailIntent = new Intent(sendIntent);
                emailIntent.setAction(Intent.ACTION_SEND);
                emailIntent.setPackage(resolveInfo.activityInfo.packageName);
                emailIntent.putExtras(sendIntent.getExtras());
                extraEmailIntents.add(emailIntent);
            }
        }

        if (!extraEmailIntents.isEmpty()) {
            // The first targeted intent becomes the chooser's base and is removed from the list,
            // so it is not offered a second time among the initial intents.
            Intent overrideIntent = Intent.createChooser(extraEmailIntents.remove(0), activity.getString(R.string.share_email_description));
            overrideIntent.putExtra("android.intent.extra.INITIAL_INTENTS", extraEmailIntents.toArray(new Parcelable[extraEmailIntents.size()]));
            activity.startActivityForResult(overrideIntent, requestCode);
        }
        else {
            // When no app matched both queries, the chooser falls back to every handler of the
            // generic send intent.
            activity.startActivityForResult(Intent.createChooser(sendIntent, activity.getString(R.string.share_email_description)), requestCode);
        }
    }

    /**
     * Adds only non-empty values and a non-null photo URI, so absent fields are simply not set.
     */
    private static void putEmailExtras(Intent intent, String recipient, String title, String message, Uri photoUri) {
        if (StringUtils.isNotEmpty(recipient)) {
            intent.putExtra("android.intent.extra.EMAIL", new String[]{recipient});
        }
        if (StringUtils.isNotEmpty(title)) {
            intent.putExtra("android.intent.extra.SUBJECT", title);
        }
        if (StringUtils.isNotEmpty(message)) {
            intent.putExtra("android.intent.extra.TEXT", message);
        }
        if (photoUri != null) {
            intent.putExtra("android.intent.extra.STREAM", photoUri);
        }
    }

    /**
     * Records a conversation-history email event with p stored under the media key.
     */
    public static void logEmailShare(boolean p) {
        EventParams ep = new EventParams();
        ep.putBoolean("media", p);
        FlurryLogger.getInstance().logEventWithParams(com.ralnerex.android.xms.FlurryLogger.EventType.EMAIL_CONVERSATION_HISTORY, ep);
    }
}
