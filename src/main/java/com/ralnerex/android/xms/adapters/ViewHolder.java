/*
 * Caches the child views of one contact row so bindContactView looks them up once per view; the
 * progress, accept and reject fields are set only when the holder is built under the suggestions
 * filter.
 */
package com.ralnerex.android.xms.adapters;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnerex.android.xms.ui.view.AvatarImageView;

final class ViewHolder {

    public TextView nameView, statusView, countView, badgeView;
    public ImageView iconView;
    public AvatarImageView avatarView;
    public ProgressBar progressView;
    public ImageButton acceptButton, rejectButton;

}
