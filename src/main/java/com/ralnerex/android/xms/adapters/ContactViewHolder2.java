/*
 * Caches the avatar and name views of a ContactAdapter row.
 */
package com.ralnerex.android.xms.adapters;

import android.widget.TextView;

import com.ralnerex.android.xms.ui.view.AvatarImageView;

final class ContactViewHolder2 {
    AvatarImageView avatar;

    TextView nameView;
}
