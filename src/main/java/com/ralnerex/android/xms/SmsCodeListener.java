/*
 * Listens for the SMS the app sends itself and for its timeout. A received code is transformed
 * with the third "|"-separated part of the session access token, then handed to the registration
 * for verification by the server. On timeout, it asks the server to send an SMS unless a listed
 * SMS app package is installed, in which case the registration's timeout handling runs.
 */
package com.ralnerex.android.xms;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.util.Digest;
import com.ralnerex.util.ByteUtils;
import com.ralnerex.util.Log2;

import java.util.Set;

final class SmsCodeListener implements SmsReceiverListener {
  final RegistrationControl registration;
  final String countryCode;
  final boolean useFacebook;

  SmsCodeListener(final RegistrationControl registration, final String countryCode, final boolean useFacebook) {
    this.registration = registration;
    this.countryCode = countryCode;
    this.useFacebook = useFacebook;
  }

  @Override
  public void onCodeReceived(final String code) {
    registration.appComponent.getClient().getSession();
    final String access_token = ClientSession.getValue("access_token");
    final String[] num = access_token.split("\\|");
    // A token such as "a|b|c" gives num[2] = "c"; any other number of parts throws instead of
    // verifying.
    if (num.length != 3) {
      throw new IllegalArgumentException("accessToken should contain 3 parts");
    }
    registration.onCodeReceived(Digest.encrypt(num[2], ByteUtils.encodeString(code)));
  }

  @Override
  public void onTimeout() {
    Log2.debug("RegistrationControl", "Request failed! SMS Timed-out.");
    final Set<String> gosmsPackage = AndroidUtils.getInstalledPackages(registration.context, new String[]{"com.jb.gosms"});
    if (gosmsPackage.isEmpty()) {
      registration.requestCodeViaSms(countryCode, useFacebook);
    } else {
      registration.onTimeout();
    }
  }
}
