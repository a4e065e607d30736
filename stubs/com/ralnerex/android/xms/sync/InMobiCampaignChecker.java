/*
 * Stand-in for the InMobi install-campaign checker (an ad-tracking service, not rebuilt). It
 * reports that the install came from no campaign, so nothing is recorded.
 */
package com.ralnerex.android.xms.sync;

import android.content.Context;

final class InMobiCampaignChecker {

    InMobiCampaignChecker(Context context, String appId) {
    }

    boolean check() {
        return false;
    }
}
