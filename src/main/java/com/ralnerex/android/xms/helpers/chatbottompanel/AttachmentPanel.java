/*
 * Builds and drives the chat attachment panel: a vertical layout of two horizontal rows filled
 * with option buttons. Which options appear depends on the contact's capabilities and on whether a
 * group chat is active. createView records the contact and its capabilities property, lays the
 * options out in one or two rows, and registers the panel as click listener on each. needsUpdate
 * later compares against that record, so the helper rebuilds only when something changed. Clicks
 * either start another activity or hand a request code to a MediaPickerHelper created on demand,
 * whose existence is also saved and restored so a media pick can outlive activity recreation.
 */
package com.ralnerex.android.xms.helpers.chatbottompanel;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralnerex.android.xms.GroupChatController;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.adapters.OptionListAdapter;
import com.ralnerex.android.xms.helpers.ActivityHelper;
import com.ralnerex.android.xms.helpers.MediaPickerHelper;
import com.ralnerex.android.xms.ui.ChatActivity;
import com.ralnerex.android.xms.ui.WidgetListActivity;
import com.ralnerex.android.xms.ui.location.activity.SendLocationMapActivity;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.PresenceField;
import com.ralnerex.sdk.model.PresenceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AttachmentPanel extends BasePanel implements View.OnClickListener {
	/**
	 * Contact captured at the last createView; null when the activity had no contact, in which
	 * case no options were populated.
	 */
	private Contact     message;
	/**
	 * Capabilities property object seen at the last createView; needsUpdate compares it by
	 * reference to detect capability changes.
	 */
	private Object      messageKey;

	// only if necessary, so need to create lazy.
	private MediaPickerHelper mediaHelper;

	/**
	 * saveState writes this flag only when a media helper existed, so the helper is created here
	 * before its state is read back.
	 */
	protected AttachmentPanel(ChatBottomPanelHelper helper, Bundle savedInstanceState) {
		super(helper, ChatBottomPanelHelper.PanelType.ATTACHMENT);
    	if (savedInstanceState != null && savedInstanceState.getBoolean("MEDIA_ATTACHMENT_IN_PROGRESS", false)) {
    		ensureMediaHelper();
    		restoreState(savedInstanceState);
    	}
	}

	@Override
	public final View createView(LayoutInflater inflater, View rootView) {
		// Captured on every build, not just the first, because needsUpdate measures changes
		// against it.
		this.message = getActivity().getContact();
		this.messageKey = (message != null) ? message.getProperty(PresenceField.CAPABILITIES) : null;
		// A passed root skips construction; it must already contain both row layouts, since
		// populateItems looks them up by id.
		if(rootView == null) {
			final MultitouchLinearLayout mainlayout = new MultitouchLinearLayout(this, getActivity());
			rootView = mainlayout;
	        mainlayout.setBackgroundColor(getResources2().getColor(R.color.chat_background));
	        mainlayout.setOrientation(LinearLayout.VERTICAL);
	        mainlayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

	        List<Integer> layouts = new ArrayList<Integer>();
	        layouts.add(R.id.chat_bottombar_row1layout);
	        layouts.add(R.id.chat_bottombar_row2layout);

	        for (int i = 0; i < layouts.size(); i++)
			{
				final int resourceId = layouts.get(i);
				final LinearLayout layout1 = new LinearLayout(getActivity());
				layout1.setBackgroundColor(getResources2().getColor(R.color.chat_background));
				layout1.setOrientation(LinearLayout.HORIZONTAL);
				final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// Row 0 gets a top margin of 0 and row 1 gets -2 pixels, pulling the second row up
				// slightly.
				layoutParams.topMargin = i * -2;
				layout1.setLayoutParams(layoutParams);
				layout1.setId(resourceId);
				// Rows start hidden; populateItems decides which ones to show.
				layout1.setVisibility(View.GONE);
				mainlayout.addView(layout1);
			}
		}

		configureView(rootView);

		// changes could have occurred since the last restore state, so fetch them again...

        if (this.message != null) {
    		final boolean isGroupChat = getActivity().isGroupChatActive();

    		final OptionListAdapter optionsAdapter = new OptionListAdapter(getActivity());
    		Contact m = this.message;
    		optionsAdapter.clear();

    		// In a group chat all three checks return true without looking at capabilities.
    		final boolean isPictureEnabled = canSendPicture(m, isGroupChat);
    		final boolean isVideoEnabled = canSendVideo(m, isGroupChat);
    		final boolean isLocationEnabled = canSendLocation(m, isGroupChat);

    		// Options come in this order: one combined or single camera option, then the picture
    		// and video pickers, then location, then contact sharing for group chats, and last the
    		// invite option, which is always added. Example: a one-to-one contact with only the
    		// picture capability gives picturetake, picture, invite.
    		if (isPictureEnabled && isVideoEnabled) {
    			// all-in-one option!
    			optionsAdapter.addOption(R.id.chat_optionid_picturevideotake);
    		} else if (isPictureEnabled) {
    			optionsAdapter.addOption(R.id.chat_optionid_picturetake);
    		} else if (isVideoEnabled) {
    			optionsAdapter.addOption(R.id.chat_optionid_videotake);
    		}
    		if(isPictureEnabled) {
    			optionsAdapter.addOption(R.id.chat_optionid_picture);
    		}
    		if(isVideoEnabled) {
    			optionsAdapter.addOption(R.id.chat_optionid_video);
    		}
    		if (isLocationEnabled) {
    			optionsAdapter.addOption(R.id.chat_optionid_location);
    		}
    		if (isGroupChat) {
    			optionsAdapter.addOption(R.id.chat_optionid_contact);
    		}
    		optionsAdapter.addOption(R.id.chat_optionid_groupchat_invite);

			populateItems(rootView, optionsAdapter);
        }
		return rootView;
	}

    @Override
    public final boolean needsUpdate(Contact contact) {
        // True when the contact is null, is a different contact by equals, or its capabilities
        // property is a different object than the one stored at build time; any of these means the
        // option set may differ.
        return (contact == null || !contact.equals(this.message)
    						    || this.messageKey != contact.getProperty(PresenceField.CAPABILITIES));
    }

    public static boolean shouldShowPanel (Contact m, boolean isGroupConversation) {
    	// Null and SMS contacts never get the panel. A group conversation always shows it, since
    	// each capability check then returns true; otherwise at least one of picture, video or
    	// location must be allowed.
    	if(m != null && !m.isSms()) {
    		return (canSendPicture(m, isGroupConversation)
        			 || canSendVideo(m, isGroupConversation)
        			 || canSendLocation(m, isGroupConversation)
        			 || isGroupConversation);
    	}
    	return false;
    }

	private static boolean canSendLocation(Contact m, boolean isGroupConversation) {
    	// Outside group chats the answer is the capability flag checked through PresenceUtil;
    	// group chats skip that check, as do the two methods below.
    	return (isGroupConversation) ? true : PresenceUtil.hasCapability(m, 64L);
	}

	private static boolean canSendVideo(Contact m, boolean isGroupConversation) {
		return (isGroupConversation) ? true : PresenceUtil.hasCapability(m, 4L);
	}

	private static boolean canSendPicture(Contact m, boolean isGroupConversation) {
		return (isGroupConversation) ? true : PresenceUtil.hasCapability(m, 1L);
	}

	private void addItemView(ViewGroup layout,
			                 final View itemView,
			                 final float defaultMargin,
			                 final boolean isFirst,
			                 final boolean hasMultipleRows,
			                 final int panelHeight) {
		// Existing layout params are reused; otherwise a weight of 1 spreads the items evenly
		// across the row.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) itemView.getLayoutParams();
		if (layoutParams == null) {
			layoutParams = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT, 1.0f);
		}

		// Items after the first in a row get the negative default margin, so neighbouring buttons
		// overlap slightly; the first keeps its current left margin.
		if(!isFirst) {
			layoutParams.leftMargin = (int) defaultMargin;
		}
		layoutParams.height = panelHeight;
		// Callers pass true for every single-row item but, in two-row mode, only for items in the
		// second row.
		if (hasMultipleRows) {
			layoutParams.bottomMargin = (int) defaultMargin;
		}
		itemView.setLayoutParams(layoutParams);
		itemView.setEnabled(true);
		itemView.setVisibility(View.VISIBLE);
		// onClick identifies the chosen option by the view's id.
		itemView.setOnClickListener(this);
		layout.addView(itemView);
	}

	private static LinearLayout findLayout(View view, int resourceId) {
		return (LinearLayout) view.findViewById(resourceId);
	}

	private void populateItems (View view, OptionListAdapter optionsAdapter) {
		// Negative margin scaled by screen density: with density 2.0 it is -4 pixels.
		final float defaultMargin = -2 * getResources2().getDisplayMetrics().density;

		final int itemCount = optionsAdapter.getCount();

		final LinearLayout panel1Layout = findLayout(view, R.id.chat_bottombar_row1layout);
		// Both rows are cleared first, so repeated calls rebuild rather than append.
		panel1Layout.removeAllViews();

		final LinearLayout panel2Layout = findLayout(view, R.id.chat_bottombar_row2layout);
		panel2Layout.removeAllViews();

		// Landscape forces a single row regardless of item count.
		boolean singleColumn = (getResources2().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		int panelHeight = getPreferredHeight();
		// Two rows are used only for four or more items in portrait. Example: six options give
		// row1Length 3, so items 0 to 2 go to row 1 and items 3 to 5 to row 2; with five, row 1
		// gets 2 and row 2 gets 3. Each row uses half the preferred height.
		if ((itemCount > 3) && !singleColumn) {
			// two rows
			panel1Layout.setVisibility(View.VISIBLE);
			panel2Layout.setVisibility(View.VISIBLE);

			final int row1Length = itemCount / 2;
			final int panelHeight2 = panelHeight / 2;
			LinearLayout currentPanel = panel1Layout;
			for (int index = 0; index < itemCount; index++) {
				boolean isFirst = (index == 0);
				if((currentPanel == panel1Layout) && (index >= row1Length)) {
					// switch to 2nd row!
					currentPanel = panel2Layout;
					// The first item of the second row also keeps its left margin unchanged.
					isFirst = true;
				}

		    	// Null convertView, so no view is recycled.
		    	final View itemView = optionsAdapter.getView(index, null, null);
		    	addItemView(currentPanel, itemView, defaultMargin, isFirst, (currentPanel == panel2Layout), panelHeight2);
		    }

		} else {
			// only single row
			panel1Layout.setVisibility(View.VISIBLE);

			panel2Layout.setVisibility(View.GONE);

			// In single-row mode row 1 fills the panel's full height.
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) panel1Layout.getLayoutParams();
			if (layoutParams == null) {
				layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
			} else {
				layoutParams.height = ViewGroup.LayoutParams.FILL_PARENT;
			}
			panel1Layout.setLayoutParams(layoutParams);

			for(int index = 0; index < itemCount; index++) {

				final View itemView = optionsAdapter.getView(index, null, null);
		    	addItemView(panel1Layout, itemView, defaultMargin, (index==0), true, panelHeight);
		    }
		}
	}

	@Override
	public final void onClick(View view) {
		final ChatActivity activity = getActivity();

		// The first switch handles options that open another screen; media options pass through it
		// untouched and are mapped to request codes by the second switch.
		switch(view.getId()) {
		case R.id.chat_optionid_contact:
			String mcid = activity.getContactId();
			activity.startActivity(new Intent(activity.getApplicationContext(), WidgetListActivity.class).putExtra("CONTACT_ID", mcid));
			// Hides the panel and keyboard 25 ms after starting the contact list, on the current
			// thread's looper.
			new Handler().postDelayed(new AttachmentHideRunnable(this), 25);
			break;
		case R.id.chat_optionid_location:
			// The result is delivered to the chat activity with request code 5.
			activity.startActivityForResult(new Intent(activity.getApplicationContext(), SendLocationMapActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("CALLED_FROM_COMPOSE", false),
					5);
			break;
		case R.id.chat_optionid_groupchat_invite:
	        Bundle args = new Bundle();
	        args.putBoolean("PARAM_SINGLE_SELECTION", Boolean.TRUE);
	        args.putString("CUSTOM_TITLE", activity.getString(R.string.groupchat_selectcontact_title));
	        args.putBoolean("DISABLE_COUNTER_ON_DONE_BUTTON", true);

	        // Contacts already in the conversation are disabled in the picker: all group
	        // participants during a group chat, otherwise the one current contact.
	        final Set<String> disabledContactIds = new HashSet<String>();
	        if (getActivity().isGroupChatActive()) {
	            GroupChatController groupChatController = (GroupChatController) XmsControl.getInstance().getClient().getCredentialControl();
	            disabledContactIds.addAll(groupChatController.getCurrentGroupChat().getParticipantList());
	        } else {
	        	disabledContactIds.add(getActivity().getContactId());
	        }
			String type = "From attachment panel";

			// Opened with an empty first id set, the disabled ids and request code 6.
			ActivityHelper.openContactSelection(activity,
					new HashSet<String>(),
					disabledContactIds,
					6,
					type,
					args);
			break;
		}
		// -1 marks a click that is not a media option, so no media helper is created for it.
		int requestCode = -1;
		switch(view.getId()) {
		case R.id.chat_optionid_picture:
			requestCode = 11;
			break;
		case R.id.chat_optionid_video:
			requestCode = 13;
			break;
		case R.id.chat_optionid_picturetake:
			requestCode = 12;
			break;
		case R.id.chat_optionid_videotake:
			requestCode = 14;
			break;
		case R.id.chat_optionid_picturevideotake:
			requestCode = 15;
			break;
		}
		if (requestCode != -1) {
			ensureMediaHelper();
			this.mediaHelper.startMediaSource(requestCode);
		}
	}

	/**
	 * Like the other media entry points, creates the helper on demand before delegating.
	 */
	public final Dialog createDialog(int i) {
		ensureMediaHelper();
		return this.mediaHelper.createDialog(i);
	}

	public final void handleMediaResult(int requestCode, boolean isVideo, Uri uri, int mediatype) {
		ensureMediaHelper();
		this.mediaHelper.openPreview(requestCode, isVideo, uri, 4);
	}

	/**
	 * Created once and kept for the panel's lifetime; because saveState treats its existence as a
	 * pick in progress, any media action marks the panel that way from then on.
	 */
	private void ensureMediaHelper () {
		if (this.mediaHelper == null) {
			this.mediaHelper = new MediaPickerHelper(getActivity());
		}
	}

	@Override
	public final void saveState(Bundle out) {
		super.saveState(out);
		// The flag read by the constructor is written only here, alongside the helper's own state.
		if (this.mediaHelper != null) {
			out.putBoolean("MEDIA_ATTACHMENT_IN_PROGRESS", true);
			this.mediaHelper.saveState(out);
		}
	}

	@Override
	public final void restoreState(Bundle in) {
		super.restoreState(in);
		// A helper exists here only if it was created earlier, for example by the constructor when
		// the saved flag was set.
		if (this.mediaHelper != null) {
			this.mediaHelper.restoreState(in);
		}
	}
}
