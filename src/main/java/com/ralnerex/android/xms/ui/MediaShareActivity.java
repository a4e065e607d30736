/*
 * Collects an optional text message to go with shared media and returns it to the caller under
 * MEDIA_SHARE_MESSAGE with RESULT_OK. The thumbnail shows the intent's data URI. The keyboard is
 * forced up on resume and hidden on pause, so it is only shown while the screen is in front.
 */
package com.ralnerex.android.xms.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.ui.base.AbstractXMSActivity;

public class MediaShareActivity extends AbstractXMSActivity implements View.OnClickListener {

    private EditText messageInput;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the same layout that getContentLayoutId reports.
        setContentView(R.layout.layout_chat_media_share);

        messageInput = (EditText) findViewById(R.id.chat_share_message_edit);

        final ImageView shareVideo = (ImageView) findViewById(R.id.chat_share_video_button);
        final ImageView shareVideoThumbnail = (ImageView) findViewById(R.id.chat_share_video_thumbnail);
        shareVideo.setImageResource(R.drawable.icon_video_disabled);
        shareVideoThumbnail.setImageURI(getIntent().getData());

        final Button shareButton = (Button) findViewById(R.id.chat_share_message_send_button);
        shareButton.setEnabled(true);
        shareButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setKeyboardVisible(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        setKeyboardVisible(false);
    }

    /**
     * Does nothing when the input method service is missing. Showing asks with SHOW_FORCED; hiding
     * needs the input's window token.
     */
    private void setKeyboardVisible(final boolean visible) {
        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            if (visible) {
                inputMethodManager.showSoftInput(messageInput, InputMethodManager.SHOW_FORCED);
            } else {
                inputMethodManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onClick(final View v) {
        // An empty input box yields an empty string, so the result always carries the message
        // extra.
        final String sharedMessage = messageInput.getText().toString();
        final Intent result = new Intent();
        result.putExtra("MEDIA_SHARE_MESSAGE",
                (sharedMessage != null) ? sharedMessage : "");
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected final int getContentLayoutId() {
        return R.layout.layout_chat_media_share;
    }
}
