package com.ralnerex.android.persist.transactions;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.ralnerex.android.persist.ConversationStore;
import com.ralnerex.android.persist.DatabaseTask;
import com.ralnerex.util.Log2;

/**
 * Sets media url for a messages' media params.
 * Result is boolean.
 */
public class SetMediaUrlTransaction extends DatabaseTask {

    private static final String tag = SetMediaUrlTransaction.class.getSimpleName();

    private final ConversationStore conversations;

    public SetMediaUrlTransaction(final ConversationStore conversations) {
        this.conversations = conversations;
    }

    @Override
    protected final Object performTransaction(final SQLiteDatabase db, final Object[] params) {
        return setMediaUrl(db, (String[]) params);
    }

    /**
     * Sets media url for a messages' media params.
     *
     * @param params Must be in the following order: {msgId, mediaUrl}
     * @return <code>true</code> if set is successful, <code>false</code> otherwise.
     */
    private Boolean setMediaUrl(final SQLiteDatabase db, final String... params) {
        String msgId = params[0];
        String newUrl = params[1];
        String msgParams = conversations.getMessageValue(msgId, "msg_params", String.class);
        try {
            a.b.a.c msgParamObj = (msgParams != null) ? new a.b.a.c(msgParams) : new a.b.a.c();
            msgParamObj.a("mediaUrl", newUrl);
            ContentValues cv = new ContentValues();
            cv.put("msg_params", msgParamObj.toString());
            boolean success = db.update("messages", cv,
                    "msgsid=?",
                    new String[]{String.valueOf(msgId)}) > 0;
            if (success) {
                // update the last message for the conversations if they had any
                db.update("conversations", cv,
                        "msgsid=?",
                        new String[]{String.valueOf(msgId)});
            }
            return success;
        } catch (a.b.a.b e) {
            Log2.logError(tag, "Error parsing media params: " + msgParams);
            return false;
        }
    }
}
