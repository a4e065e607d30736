/*
 * Holds the promo policies in priority order, what's-new first and then invite, and shows at most
 * one promo per showPromo call.
 */
package com.ralnerex.android.xms.ui.promo;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class PromoManager {
    protected List<PromoPolicy> promoPolicies;
    
    public PromoManager(Context context) {
        this.promoPolicies = new ArrayList<PromoPolicy>();
        this.promoPolicies.add(new WhatsNewPromoPolicy(context));
        this.promoPolicies.add(new InvitePromoPolicy(context));
    }
    
    public final void showPromo(Activity activity) {
        for (PromoPolicy promoPolicy : this.promoPolicies) {
            // Policies after the first one that answers true are not asked, so their shouldShow
            // side effects, such as first-time state saving, do not run.
            if (promoPolicy.shouldShow()) {
                promoPolicy.show(activity);            
                break;
            }
        }
    }
}
