package com.ralnerex.android.xms;

import com.ralnerex.sdk.ErrorFilter;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.util.Log2;

/**
 * Ignores duplicated credential errors while an account merge is in progress.
 */
final class MergeInProgressHandler implements ErrorFilter {

    /**
     * The control holding us.
     */
    final XmsControl control;

    /**
     * Declaration.
     *
     * @param host the control holding us.
     */
    MergeInProgressHandler(final XmsControl host) {
        control = host;
    }

    @Override
    public final boolean accept(final ProtocolException2 e) {
        // The result mirrors the session merge flag: true and logged while merging, otherwise
        // false with nothing logged.
        final boolean merging = ClientSession.getBoolean("account_merge_in_progress");
        if (merging) {
            Log2.error(XmsControl.TAG, "Duplicated credentials not handled because account merge is in progress", e);
        }
        return merging;
    }
}
