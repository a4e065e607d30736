/*
 * Result callback for a batch read confirmation: it logs every result at debug level and, only
 * when the result is ok, tells the owning ChatControl that the listed messages of that chat are
 * confirmed read.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.ActionResult;
import com.ralnerex.sdk.ResultCallback;
import com.ralnerex.util.Log2;

import java.util.Vector;

final class BatchReadCallback implements ResultCallback {

    final ChatControl owner;

    final String chatId;

    final Vector messageIds;

    BatchReadCallback(ChatControl owner, String chatId, Vector messageIds) {
        this.owner = owner;
        this.chatId = chatId;
        this.messageIds = messageIds;
    }

    @Override
    public final void onResult(ActionResult result) {
        Log2.debug("ChatControl", "confirmBatchRead() :: result == " + result);
        if (result.isOk()) {
            owner.markConversationMessagesAsReadConfirmed2(chatId, messageIds);
        }
    }

}
