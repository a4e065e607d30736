/*
 * Callback for a typing-indicator action: failures go to the error log under the ChatControl tag
 * with the result text and a null throwable, and nothing is retried.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.ActionResult;
import com.ralnerex.sdk.ResultCallback;
import com.ralnerex.util.Log2;

/**
 * This callback only logs failures.
 */
final class TypingIndicatorCallback implements ResultCallback {

    final ChatControl owner;

    TypingIndicatorCallback(ChatControl owner) {
        this.owner = owner;
    }

    @Override
    public final void onResult(ActionResult result) {
        if (!result.isOk()) {
            Log2.error("ChatControl", "Could not send typing indicator: " + result, null);
        }
    }

}
