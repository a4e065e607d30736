/*
 * Groups references to the child views of one conversation message row in public fields: bubble,
 * text, sender, timestamp, avatar, media, sticker, widget, duration, progress, and status or error
 * icons. It adds only these fields to AttachedValueHolder.
 */
package com.ralnerex.android.xms.helpers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnerex.android.xms.adapters.AttachedValueHolder;
import com.ralnerex.android.xms.ui.view.ProgressBarView;

/**
 * Nothing here assigns a field, so each starts null and the code filling the holder must set every
 * view it later reads.
 */
final class ConversationViewHolder extends AttachedValueHolder {
	public ImageView downloadButton;
	public ImageView avatar;
	public LinearLayout durationBox;
	public ImageView errorIcon;
	public ImageView mediaOverlay;
	public View clickTarget;
	public TextView widgetTitle;
	public LinearLayout contentLayout;
	public TextView durationText;
	public ProgressBar progressBar;
	public ProgressBarView mediaProgress;
	public ImageView retryIcon;
	public View timestampRow;
	public ImageView stickerImage;
	public RelativeLayout stickerContainer;
	public ImageView widgetIcon;
	public ImageView durationIcon;
	public ImageView mediaImage;
	public ImageView contactAvatar;
	public RelativeLayout mediaContainer;
	public ImageView statusIcon;
	public TextView senderName;
	public View senderDivider;
	public ViewGroup bubbleContainer;
	public TextView timestamp;
	public TextView text;
}
