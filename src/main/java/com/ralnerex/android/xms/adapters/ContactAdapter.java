/*
 * Lists contacts as disabled rows that each show an avatar and a display name; a null item shows
 * an error icon and a fixed string instead.
 */
package com.ralnerex.android.xms.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralnerex.android.commons.cache.ImageViewTarget;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.profilepicture.ProfilePictureManager;
import com.ralnerex.android.xms.ui.view.AvatarImageView;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.model.ContactBase;
import com.ralnerex.sdk.model.Contact;

public final class ContactAdapter extends ArrayAdapter<Contact> {
    private final ContactControl controller;

    private final ProfilePictureManager imageLoader;

    private final LayoutInflater inflater;

    public ContactAdapter(final Context context, final ContactControl controller,
                          final ProfilePictureManager imageLoader) {
        super(context, R.id.contactName);
        this.controller = controller;
        this.imageLoader = imageLoader;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public boolean isEnabled(final int position) {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final View view;
        // A recycled view is reused as is; otherwise the row layout is inflated without attaching
        // it to the parent.
        if (convertView == null) {
            view = inflater.inflate(R.layout.xms_ui_contact_list_item, parent, false);
        } else {
            view = convertView;
        }
        // The holder is built once per view and kept in its tag, so later binds skip findViewById.
        ContactViewHolder2 holder = (ContactViewHolder2) view.getTag();
        if (holder == null) {
            holder = new ContactViewHolder2();
            holder.avatar = (AvatarImageView) view.findViewById(R.id.contactPicture);
            holder.nameView = (TextView) view.findViewById(R.id.contactName);
            view.setTag(holder);
        }

        final Contact item = getItem(position);
        // A null item gets the dialog_error drawable and the group_add_member_viewall string.
        if (item == null) {
            holder.avatar.setImageResource(R.drawable.dialog_error);
            holder.nameView.setText(R.string.group_add_member_viewall);
        } else {
            ImageViewTarget target;
            // One ImageViewTarget is kept per avatar view in its tag and reused across binds,
            // loading by contact id.
            if (holder.avatar.getTag() == null) {
                target = new ImageViewTarget(holder.avatar, imageLoader);
                holder.avatar.setTag(target);
            } else {
                target = (ImageViewTarget) holder.avatar.getTag();
            }
            target.loadImage(item.getContactId());
            // The name comes from ContactControl, not from the Contact itself.
            holder.nameView.setText(controller.resolveDisplayName((ContactBase) item));
        }
        return view;
    }
}
