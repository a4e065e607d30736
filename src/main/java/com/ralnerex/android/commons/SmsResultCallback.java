package com.ralnerex.android.commons;

/**
 * A callback interface that returns the result from sending a text message.
 */
public interface SmsResultCallback {

    /**
     * Called when the text message could not be handed over for sending.
     */
    void onSendError();

    /**
     * Called when the send was successful.
     */
    void onSent();

    /**
     * Called when the text message was not sent.
     */
    void onSendFailed(int resultCode);

}
