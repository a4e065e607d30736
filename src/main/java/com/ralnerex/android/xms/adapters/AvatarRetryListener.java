/*
 * Retry handler for a failed media thumbnail. A click shows the loading view and removes this
 * listener from the image, so further taps on it start no more downloads. It then asks the media
 * manager to download the message's media again. The held item must be a MediaChatMessage, as the
 * cast requires.
 */
package com.ralnerex.android.xms.adapters;

import android.view.View;
import android.widget.ImageView;

import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.model.ChatMessage;
import com.ralnerex.sdk.model.MediaChatMessage;

final class AvatarRetryListener implements View.OnClickListener
{
    final RecentContactsAdapter adapter;
    final View loadingView;
    final ImageView image;
    final XmsControl app;
    final ChatMessage item;

    AvatarRetryListener(RecentContactsAdapter adapter, View loadingView, ImageView image,
                    XmsControl app, ChatMessage item)
    {
        this.adapter = adapter;
        this.loadingView = loadingView;
        this.image = image;
        this.app = app;
        this.item = item;
    }

    @Override
    public final void onClick(View v)
    {
        loadingView.setVisibility(View.VISIBLE);
        image.setOnClickListener(null);
        // request for media
        app.getLifecycle().startMediaDownload((MediaChatMessage) item);
    }
}
