/*
 * Applies a compose state to the screen and logs every state. SENDING shows the progress dialog,
 * DONE dismisses it and finishes the host activity, CANCELED only dismisses it, and any other
 * state does nothing more.
 */
package com.ralnerex.android.xms.ui.fragments;

import com.ralnerex.util.Log2;

final class StartConversationStateRunnable implements Runnable {
    final StartConversationHelperFragment fragment;
    final StartConversationHelperFragment.State state;

    StartConversationStateRunnable(StartConversationHelperFragment fragment, StartConversationHelperFragment.State state) {
        this.fragment = fragment;
        this.state = state;
    }

    @Override
    public final void run() {
        Log2.debug(StartConversationHelperFragment.TAG, "updateComposeState --> " + state);
        switch (state) {
            case SENDING:
                fragment.showProgressDialog();
                break;

            case DONE:
                // The dialog is dismissed before the activity finishes.
                fragment.dismissProgressDialog();
                fragment.getHostActivity().finish();
                break;

            case CANCELED:
                fragment.dismissProgressDialog();
                break;
            default:
                break;
        }
    }
}
