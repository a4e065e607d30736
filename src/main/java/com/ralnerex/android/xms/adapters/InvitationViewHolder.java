/*
 * Caches the four child views of an invitation row and is stored as the row's tag.
 */
package com.ralnerex.android.xms.adapters;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

final class InvitationViewHolder
{
    public TextView title;
    public TextView badge;
    public ImageView avatar;
    public CheckBox checkBox;
}
