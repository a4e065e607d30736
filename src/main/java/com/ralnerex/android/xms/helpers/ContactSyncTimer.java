/*
 * Calls its owner's capability check on every countdown tick and its timeout handler once the full
 * duration has passed.
 */
package com.ralnerex.android.xms.helpers;

import android.os.CountDownTimer;

final class ContactSyncTimer extends CountDownTimer {
	  ContactSyncTimer(GroupContactSessionHelper helper, long millisInFuture, long countDownInterval) {
	    super(millisInFuture, countDownInterval);
	    owner = helper;
	  }

	  public final void onTick(long millisUntilFinished) {
	    owner.checkCapabilitiesDone();
	  }

	  public final void onFinish() {
	  	  owner.onCapabilitiesTimeout();
	  }
	  final GroupContactSessionHelper owner;
	}
