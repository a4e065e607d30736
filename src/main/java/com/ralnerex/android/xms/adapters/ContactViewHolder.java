/*
 * Caches a contact row's name text, avatar and both selection toggles in the row's tag.
 */
package com.ralnerex.android.xms.adapters;

import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralnerex.android.xms.ui.view.AvatarImageView;

final class ContactViewHolder
{
	public TextView nameView;
	public AvatarImageView avatarView;
	public ToggleButton secondaryToggle;
	public ToggleButton primaryToggle;
}
