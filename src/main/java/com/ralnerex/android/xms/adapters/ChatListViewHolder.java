/*
 * Holds the views of one chat list row; because the class is final, its protected constructor
 * leaves creation to code in this package.
 */
package com.ralnerex.android.xms.adapters;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnerex.android.xms.ui.view.AvatarImageView;

public final class ChatListViewHolder {
    public AvatarImageView avatarView;
    public TextView nameView;
    public ImageView statusIcon;
    public ImageView typingIcon;
    public ImageView muteIcon;
    public TextView timeView;
    public TextView previewView;
    public LinearLayout badgeLayout;
    public TextView countView;

    protected ChatListViewHolder() {
    }
}
