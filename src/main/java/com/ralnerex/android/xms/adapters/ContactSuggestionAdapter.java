/*
 * Auto-complete suggestion adapter over contact identifier strings. Each row shows a first name
 * and an avatar resolved through the network controller and the data manager, or "me" with the
 * user's own picture. Rows for known contacts other than the current user get an
 * ItemPositionClickListener, which forwards to the supplied item click listener. Other rows are
 * made unclickable.
 */
package com.ralnerex.android.xms.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.profilepicture.ProfilePictureManager;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.events2.UserUtils;

import java.util.List;

public final class ContactSuggestionAdapter extends ArrayAdapter<String>
{
    /**
     * Package-visible so that ItemPositionClickListener can call it.
     */
    AdapterView.OnItemClickListener itemClickListener;
    private final ProfilePictureManager avatarProvider;
    ContactControl contactLookup;

    public ContactSuggestionAdapter(Context context, List<String> contacts,
                    AdapterView.OnItemClickListener itemClickListener, ProfilePictureManager avatarProvider)
    {
        // The title view id tells ArrayAdapter where to write each string; getView then replaces
        // that text.
        super(context, R.layout.facebook_invitation_auto_complete_item,
                        R.id.facebook_invitation_auto_complete_item_title,
                        contacts);
        this.itemClickListener = itemClickListener;
        this.avatarProvider = avatarProvider;
        contactLookup = XmsControl.getInstance()
                        .getClient().getNetworkController();
    }

    /**
     * Returns whatever getContact gives for the identifier; getView treats null as a contact that
     * is not invited yet.
     */
    public final Contact getContactAt(int position)
    {
        String item = getItem(position);
        return contactLookup.getContact(item);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        // super.getView inflates or reuses the row and writes the raw identifier into the title,
        // which the code below overwrites.
        View parentView = super.getView(position, convertView, parent);

        final ImageView image =
                        (ImageView) parentView
                                        .findViewById(R.id.facebook_invitation_auto_complete_item_image);
        final TextView title =
                        (TextView) parentView
                                        .findViewById(R.id.facebook_invitation_auto_complete_item_title);

        final String identifier = getItem(position);
        final Contact contact = getContactAt(position);
        // The current user is recognised by identifier before the contact result is used, so it
        // shows as "me" even when a contact exists.
        final boolean isME = UserUtils.isCurrentUser(identifier);
        if (isME) {
            title.setText(R.string.me);
            image.setImageBitmap(avatarProvider.getMyPicture());
        }
        else {
            if (contact != null) {
                title.setText(UserUtils.splitName(XmsControl.getInstance()
                                .getClient().getNetworkController()
                                .resolveDisplayName(contact)).firstName);
            }
            else {
                title.setText(R.string.contact_not_invited);
            }
            // The avatar is looked up by identifier even without a contact, so unknown entries
            // still get a bitmap.
            image.setImageBitmap(XmsControl.getInstance().getDataManager()
                            .getBitmap2(identifier));
        }

        // The else branch clears both the listener and clickable, because a recycled row may still
        // hold a listener set for an earlier position.
        if (!isME && contact != null) {
            parentView.setOnClickListener(new ItemPositionClickListener(this, position));
        }
        else {
            parentView.setOnClickListener(null);
            parentView.setClickable(false);
        }

        return parentView;
    }
}
