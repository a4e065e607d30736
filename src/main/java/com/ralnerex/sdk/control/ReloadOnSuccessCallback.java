/*
 * Callback that, only on an ok result, sets the message model's status to 4 and passes that status
 * to the owner under the model's id; a failed result changes nothing.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.ActionResult;
import com.ralnerex.sdk.ResultCallback;
import com.ralnerex.sdk.model.ChatMessage;

final class ReloadOnSuccessCallback implements ResultCallback {

    final ChatControl owner;

    final ChatMessage model;

    ReloadOnSuccessCallback(ChatControl owner, ChatMessage model) {
        this.owner = owner;
        this.model = model;
    }

    @Override
    public final void onResult(ActionResult result) {
        if (result.isOk()) {
            model.setStatus(4);
            owner.updateMessageStatus(model.getId(), model.getStatus());
        }
    }

}
