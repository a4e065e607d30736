package com.ralnerex.android.xms;

import com.ralnerex.sdk.ErrorFilter;
import com.ralnerex.sdk.ProtocolException2;

/**
 * Handles backend errors.
 */
final class BackendErrorHandler implements ErrorFilter {

    /**
     * The control holding us.
     */
    final XmsControl control;

    /**
     * Declaration.
     *
     * @param host the control holding us.
     */
    BackendErrorHandler(final XmsControl host) {
        control = host;
    }

    @Override
    public final boolean accept(final ProtocolException2 e) {
        // Always returns true after passing the error to onBackendError, which shows it or keeps
        // it.
        control.onBackendError(e);
        return true;
    }
}
