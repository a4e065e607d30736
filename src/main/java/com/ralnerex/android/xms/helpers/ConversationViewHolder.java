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
 * Caches a conversation row's child views so a rebind does not look them up again. Any field is
 * null when its layout lacks that view.
 */
final class ConversationViewHolder extends AttachedValueHolder {
	public ImageView arrowIcon;
	public ImageView avatar;
	public LinearLayout bottomLayout;
	public ImageView badgeIcon;
	public ImageView overlayIcon;
	public View contentView;
	public TextView countText;
	public LinearLayout container;
	public TextView captionText;
	public ProgressBar progressBar;
	public ProgressBarView progressView;
	public ImageView cornerIcon;
	public View divider;
	public ImageView flagIcon;
	public RelativeLayout headerLayout;
	public ImageView lockIcon;
	public ImageView mediaIcon;
	public ImageView thumbnail;
	public ImageView playIcon;
	public RelativeLayout overlayLayout;
	public ImageView statusIcon;
	public TextView subtitle;
	public View footer;
	public ViewGroup extraContainer;
	public TextView timeText;
	public TextView title;
}
