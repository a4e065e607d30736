/*
 * Builds and binds the row views of a chat list: message bubbles, system info rows, notice rows, a
 * header and a footer. Each getter first calls inflateRow, which reuses the recycled view only
 * when its root id matches the requested row id. It then reads or creates a view holder stored in
 * the view's tag, resets it, and fills it from the entry. bindTimestamp decides for each row
 * whether a date divider appears by comparing with the previous timestamped adapter entry, and
 * getMessageView uses that result to group consecutive messages from the same sender into
 * follow-up bubbles. The factory is also the click listener for avatars, forwarded-contact rows
 * and media containers, and opens a profile, opens media or starts a download.
 */
package com.ralnerex.android.xms.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.StickerManager;
import com.ralnerex.android.xms.XMSMediaManager;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.adapters.AttachedValueHolder;
import com.ralnerex.android.xms.adapters.ChatAdapter;
import com.ralnerex.android.xms.smiley.SmileyManager;
import com.ralnerex.android.xms.ui.ChatActivity;
import com.ralnerex.android.xms.ui.view.AvatarImageView;
import com.ralnerex.android.xms.ui.view.ProgressBarView;
import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.events2.UserUtils;
import com.ralnerex.sdk.model.ChatInfoEntry;
import com.ralnerex.sdk.model.ChatMessage;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ContactBase;
import com.ralnerex.sdk.model.ForwardedContact;
import com.ralnerex.sdk.model.ForwardedContactChatMessage;
import com.ralnerex.sdk.model.LocationChatMessage;
import com.ralnerex.sdk.model.MediaChatMessage;
import com.ralnerex.sdk.model.Sticker;
import com.ralnerex.sdk.model.StickerChatMessage;
import com.ralnerex.sdk.model.Timestamped;
import com.ralnerex.sdk.model.Widget;
import com.ralnerex.sdk.model.WidgetChatMessage;
import com.ralnerex.util.Log2;
import com.ralnerex.util.StringUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Holds the state for one chat screen and is registered as the click listener on the avatar,
 * forwarded-contact and media-container views it binds; onClick dispatches on the clicked view's
 * id.
 */
public class ChatMessageViewFactory implements View.OnClickListener {
    /**
     * Shared by every instance; bindTimestamp overwrites its time twice per call to read
     * day-of-year and year in the default time zone, so its state carries no meaning between
     * calls.
     */
    private static final Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
    private static final String logTag = ChatMessageViewFactory.class.getSimpleName();
    final ChatActivity activity;
    private final ChatAdapter adapter;
    private final LayoutInflater inflater;
    /**
     * Loading image that resetHolder puts back on the avatar before a recycled bubble is rebound.
     */
    private final Drawable defaultImage;
    private final DisplayMetrics displayMetrics;
    /**
     * Minimum height in pixels given to newly inflated bubble rows, taken from the height of the
     * bitmap that getBitmap2(null) returns.
     */
    private final int minRowHeight;
    /**
     * Passed to TextView.setTextSize(float), which reads the value as scaled pixels (sp).
     */
    private final int fontSize;
    /**
     * Maps a message id to a positive video duration in milliseconds, so getVideoDuration runs
     * once per message; entries are added only when the duration is above zero and are not removed
     * anywhere in this class.
     */
    private final Map<String, Long> elapsedCache;
    private final XmsControl app;
    /**
     * Cached result of isMessageFlagged for messages without a sender; null means not yet
     * computed, and invalidateCache() sets it back to null.
     */
    private Boolean cachedFlag;
    /**
     * Handed to AvatarImageView.setSmsIndicator when avatars are bound; stays null until
     * setAvatarPlaceholder is called.
     */
    private Drawable avatarPlaceholder;

    public ChatMessageViewFactory(ChatActivity activity, ChatAdapter adapter, XmsControl app) {
        this.activity = activity;
        this.adapter = adapter;
        this.app = app;
        displayMetrics = activity.getResources().getDisplayMetrics();
        minRowHeight = app.getDataManager().getBitmap2(null).getHeight();
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        defaultImage = this.activity.getResources().getDrawable(R.drawable.image_loading);
        elapsedCache = new HashMap<String, Long>();
        // The preference is stored as a string: "18" yields 18, a missing key yields the default
        // "14", and a non-numeric value is caught below and leaves 14.
        int fontSizeSetting = 14;
        try {
            fontSizeSetting = Integer.parseInt(
                    app.getPreferences().getString("fontsizeoptions", "14"));
        } catch (NumberFormatException e) {
            // keep the default font size
        }
        fontSize = fontSizeSetting;
    }

    /**
     * Renders the list header as a plain outgoing text bubble showing swipe_to_top. It shares the
     * R.id.outgoing row id, so a recycled outgoing message row can become the header and the
     * header can later be rebound as a message. resetHolder is called even on a fresh holder, so
     * the header starts from the reset state in both cases.
     */
    public final View createHeaderView(View convertView, ViewGroup parent) {
        final View res = inflateRow(convertView, parent, R.id.outgoing, R.layout.bubble_outgoing, true);
        final ConversationViewHolder holder = getMessageHolder(res, R.id.outgoing);
        resetHolder(holder);
        holder.text.setText(R.string.swipe_to_top);

        return res;
    }

    /**
     * The footer filler has no holder and is returned as inflated or recycled, without any
     * binding.
     */
    public final View createFooterView(View convertView, ViewGroup parent) {
        return inflateRow(convertView, parent, R.id.listfiller, R.layout.list_filler, false);
    }

    /**
     * Binds a system row for a ChatInfoEntry or a TaggedItem; for any other entry the holder is
     * left as it was and the row is only made visible. Both branches first clear the container's
     * click listener and hide the icon, because a recycled system row may still carry a widget
     * listener or icon from an earlier entry.
     */
    public final View getSystemMessageView(View convertView,
        ViewGroup parent,
        int position,
        Object entry) {
        final View res = inflateRow(convertView, parent, R.id.system, R.layout.system, false);
        // Notice rows use the same holder type, created once per view and kept in its tag.
        final MessageViewHolder holder = getInfoHolder(res);

        if (entry instanceof ChatInfoEntry) {
            final ChatInfoEntry info = (ChatInfoEntry) entry;
            final Client client = app.getClient();
            holder.container.setOnClickListener(null);
            holder.icon.setVisibility(View.GONE);
            // The blocked state is passed to getChatInfoText as the flag that switches MUTE,
            // UNMUTE, JOIN and LEAVE wording, and it also drives the red styling below.
            final boolean isBlocked = activity.isBlockedNow();

            String infoText = getChatInfoText(info, isBlocked, client.getNetworkController(), activity);
            boolean isRed = false;
            String subtitle = null;

            final ChatInfoEntry.Type infoType = info.getType();

            final boolean isFromSelf = UserUtils.isCurrentUser(info.getOriginatorId());

            // Only MUTE, UNMUTE and WIDGET_UPDATED show an icon; other types keep the icon hidden
            // by the step above.
            if (infoType == ChatInfoEntry.Type.MUTE) {
                setInfoIcon(holder, R.drawable.mute);
            } else if (infoType == ChatInfoEntry.Type.UNMUTE) {
                setInfoIcon(holder, R.drawable.unmute);
            } else if (infoType == ChatInfoEntry.Type.WIDGET_UPDATED) {
                // A WIDGET_UPDATED payload is cast to WidgetChatMessage; getChatInfoText relies on
                // the same cast for the text.
                WidgetChatMessage payload = (WidgetChatMessage) info.getPayload();
                final Widget widget = payload.getWidget();
                final String iconUrl = widget.getIconUrl();
                holder.icon.setVisibility(View.VISIBLE);
                // The view size and Picasso's resizeDimen use the same dimension, so the
                // center-cropped bitmap is loaded at the slot's size; the layout params are edited
                // in place because the holder view is reused.
                final int iconSize = (int) activity.getResources().getDimension(R.dimen.widget_icon_size);
                holder.icon.getLayoutParams().height = iconSize;
                holder.icon.getLayoutParams().width = iconSize;
                PicassoFactory
                    .getPicasso(activity)
                    .load(iconUrl)
                    .placeholder(R.drawable.image_placeholder)
                    .resizeDimen(R.dimen.widget_icon_size, R.dimen.widget_icon_size)
                    .centerCrop()
                    .into(holder.icon);
                subtitle = widget.getName();
                // Clicks on the row then go through WidgetClickListener, which receives this
                // factory and the widget.
                holder.container.setOnClickListener(new WidgetClickListener(this, widget));
            } else {
                final String participantId = info.getParticipantId();
                final boolean isParticipantSelf = UserUtils.isCurrentUser(participantId);

                // A LEAVE row turns red when the chat is blocked, or when the current user is both
                // the one who left and the originator; other types and other leaves stay gray.
                if (infoType == ChatInfoEntry.Type.LEAVE && (isBlocked || (isParticipantSelf && isFromSelf))) {
                    isRed = true;
                }
            }

            // bindInfoHolder sets colors and the info sentence first; bindTimestamp then writes
            // the time into the title and shows or hides the divider.
            bindInfoHolder(holder, infoText, isRed, subtitle);
            bindTimestamp(info.getTimestamp(), holder, position);
        } else if (entry instanceof TaggedItem) {
            final TaggedItem tagged = (TaggedItem) entry;
            final Client client = app.getClient();
            holder.container.setOnClickListener(null);
            holder.icon.setVisibility(View.GONE);
            boolean isOriginatorSelf = false;
            String originatorName = null;
            String originatorId;
            // setup the name in TO
            final String firstRecipientName;
            // getText() carries a user id here, not display text; it is resolved to a name just
            // below.
            final String firstRecipientId = tagged.getText();
            final boolean isRecipientSelf = UserUtils.isCurrentUser(firstRecipientId);

            if (isRecipientSelf) {
                firstRecipientName = client.getUserName();
            } else {
                firstRecipientName = client.getNetworkController().getDisplayName(firstRecipientId);
            }

            // setup the List of names in TAGS
            final List<String> tags = tagged.getTags();
            // The list needs at least two ids: the loop consumes size minus two of them and two
            // more next() calls follow, so with fewer ids the iterator throws
            // NoSuchElementException.
            final Iterator<String> tagsIterator = tags.iterator();
            final StringBuilder buffer = new StringBuilder();
            int i;

            // Joins all but the last two names with commas. For tags [a, b, c] the loop runs once
            // and the buffer holds "A, "; the code below appends "B " and then the R.string.and
            // text with "C".
            for (i = 0; i < tags.size() - 2; i++) {
                originatorId = tagsIterator.next();
                String originatorDisplayName;

                if (UserUtils.isCurrentUser(originatorId)) {
                    isOriginatorSelf = true;
                    originatorDisplayName = client.getUserName();
                } else {
                    originatorDisplayName = client.getNetworkController().getDisplayName(originatorId);
                }

                // A null display name falls back to the we_ string, the same fallback used for the
                // last two names and for the recipient.
                if (originatorDisplayName == null) {
                    originatorDisplayName = activity.getString(R.string.we_);
                }

                buffer.append(originatorDisplayName).append(", ");
            }

            // The second-to-last name gets a trailing space and no comma, so the localized
            // conjunction can follow it.
            final String originatorId1 = tagsIterator.next();
            if (UserUtils.isCurrentUser(originatorId1)) {
                isOriginatorSelf = true;
                originatorName = client.getUserName();
            } else {
                originatorName = client.getNetworkController().getDisplayName(originatorId1);
            }

            if (originatorName == null) {
                originatorName = activity.getString(R.string.we_);
            }

            buffer.append(originatorName).append(" ");

            // The last id reuses originatorName; any tag id that matches the current user sets
            // isOriginatorSelf.
            final String originatorId2 = tagsIterator.next();
            if (UserUtils.isCurrentUser(originatorId2)) {
                isOriginatorSelf = true;
                originatorName = client.getUserName();
            } else {
                originatorName = client.getNetworkController().getDisplayName(originatorId2);
            }
            if (originatorName == null) {
                originatorName = activity.getString(R.string.we_);
            }
            buffer.append(activity.getString(R.string.and)).append(" ").append(originatorName);

            String localizedString = buffer.toString();
            String destination;

            if (firstRecipientName == null) {
                destination = activity.getString(R.string.we_);
            } else {
                destination = firstRecipientName;
            }

            // Recipient-is-self comes first: when both hold, the weadded sentence with the full
            // tagger list is used. Only the third sentence uses both the recipient name and the
            // tagger list.
            String message = null;
            if (isRecipientSelf) {
                message = activity.getString(R.string.group_message_weadded, localizedString);
            } else if (isOriginatorSelf) {
                message = activity.getString(R.string.group_message_yourtags, destination);
            } else {
                message = activity.getString(R.string.group_message_others, destination, localizedString);
            }

            bindInfoHolder(holder, message, false, null);
            bindTimestamp(tagged.getTimestamp(), holder, position);
        }

        // Set visible on every path, including entries of neither handled type.
        res.setVisibility(View.VISIBLE);

        return res;
    }

    /**
     * Notice rows show only the fixed notice_tip string in the gray style, plus the entry's
     * timestamp.
     */
    public final View getNoticeView(View convertView, ViewGroup parent, int position, FixedTimestamp entry) {
        final View res = inflateRow(convertView, parent, R.id.notice, R.layout.notice, false);
        final MessageViewHolder holder = getInfoHolder(res);
        bindInfoHolder(holder, activity.getString(R.string.notice_tip), false, null);
        bindTimestamp(entry.getTimestamp(), holder, position);

        return res;
    }

    /**
     * Builds one message bubble in a fixed order: choose row and layout from the message type,
     * bind the timestamp (which also decides the date divider), decide grouping with prev, pick
     * the bubble background, then bind avatar, type-specific content, sender name, status views
     * and media, and finally set top padding. A null prev disables grouping.
     */
    public final View getMessageView(View convertView,
        ViewGroup parent,
        int position,
        ChatMessage message,
        ChatMessage prev) {
        // When getFrom() is null the outgoing_* row and layout are chosen below, otherwise the
        // incoming_* ones; the same null check also selects the background group and status
        // handling later.
        final boolean incoming = message.getFrom() == null;
        int rowId;
        int layoutId;

        if (message instanceof LocationChatMessage) {
            if (incoming) {
                rowId = R.id.outgoing_map;
                layoutId = R.layout.bubble_outgoing_map;
            } else {
                rowId = R.id.incoming_map;
                layoutId = R.layout.bubble_incoming_map;
            }
        } else if (message instanceof StickerChatMessage) {
            if (incoming) {
                rowId = R.id.outgoing_sticker;
                layoutId = R.layout.bubble_outgoing_sticker;
            } else {
                rowId = R.id.incoming_sticker;
                layoutId = R.layout.bubble_incoming_sticker;
            }
        } else if (message instanceof MediaChatMessage) {
            if (incoming) {
                rowId = R.id.outgoing_media;
                layoutId = R.layout.bubble_outgoing_media;
            } else {
                rowId = R.id.incoming_media;
                layoutId = R.layout.bubble_incoming_media;
            }
        } else if (message instanceof WidgetChatMessage) {
            if (incoming) {
                rowId = R.id.outgoing_widget;
                layoutId = R.layout.bubble_outgoing_widget;
            } else {
                rowId = R.id.incoming_widget;
                layoutId = R.layout.bubble_incoming_widget;
            }
        } else if (message instanceof ForwardedContactChatMessage) {
            if (incoming) {
                rowId = R.id.outgoing_forwardcontact;
                layoutId = R.layout.bubble_outgoing_forwardcontact;
            } else {
                rowId = R.id.incoming_forwardcontact;
                layoutId = R.layout.bubble_incoming_forwardcontact;
            }
        } else {
            if (incoming) {
                rowId = R.id.outgoing;
                layoutId = R.layout.bubble_outgoing;
            } else {
                rowId = R.id.incoming;
                layoutId = R.layout.bubble_incoming;
            }
        }

        // The row id is also the recycle key in inflateRow, so each id chosen above must be the
        // root id of its layout.
        final View res = inflateRow(convertView, parent, rowId, layoutId, true);

        boolean sameFrom = false;

        final ConversationViewHolder holder = getMessageHolder(res, rowId);
        // Set on every bind because getMessageHolder applies the font size only when it creates
        // the holder.
        holder.text.setTextSize(fontSize);
        // showTime is true when a date divider is drawn above this row; grouping below needs a
        // non-null prev and no divider, so a divider always starts a new group.
        final boolean showTime = bindTimestamp(message.getTimestamp(), holder, position);

        // Initialize grouping
        if (prev != null && !showTime) {
            // When prev is a widget message of type UPDATED, this message is never grouped with
            // it.
            if (!(prev instanceof WidgetChatMessage) ||
                !((WidgetChatMessage) prev)
                    .getMessageType()
                    .equals(WidgetChatMessage.MessageType.UPDATED)) {
                // no grouping for widget "updated" messages
                // 1. first compare the original group sender
                // 2. and compare the plain sender if the original sender is undefined on both
                String fromid = prev.getGroupOrigSenderId();
                // Example: prev has no original sender and this message has "x", so fromid is null
                // and toid is "x" and the messages are not grouped.
                String toid = message.getGroupOrigSenderId();
                // The plain senders are compared only when neither message has an original group
                // sender.
                if (fromid == null && toid == null) {
                    fromid = prev.getFrom();
                    toid = message.getFrom();
                }
                // Two null ids count as the same sender, so consecutive messages that both have a
                // null getFrom() group together; "x" followed by "x" also groups, while "x"
                // followed by null does not.
                if (fromid != null) {
                    if (fromid.equals(toid)) {
                        sameFrom = true;
                    }
                } else {
                    if (toid == null) {
                        sameFrom = true;
                    }
                }
            }
        }

        final int bgType;
        final int selector;

        // bgType is 4 for messages whose getFrom() is null and 0 otherwise; grouping adds 1 and
        // the flag adds 2.
        bgType = message.getFrom() == null ? 4 : 0;

        // isMessageFlagged returns false whenever getFrom() is non-null, so messages with a sender
        // end up with selector 0 or 1.
        final boolean isSmsTxt = isMessageFlagged(message);

        int backgroundId = 0;

        if (sameFrom) {
            // Example: getFrom() null, same sender as prev and flagged gives 4 + 1 + 2 = 7, which
            // maps to lollipop_red_follow; the first message of a group from a sender gives 0 and
            // lollipop_gray_start.
            selector = bgType + 1 + (isSmsTxt ? 2 : 0);
        } else {
            selector = bgType + (isSmsTxt ? 2 : 0);
        }

        switch (selector) {
            case 6:
                backgroundId = R.drawable.lollipop_red;
                break;

            case 4:
                backgroundId = R.drawable.lollipop_gray;
                break;

            case 5:
                backgroundId = R.drawable.lollipop_gray_follow;
                break;

            case 7:
                backgroundId = R.drawable.lollipop_red_follow;
                break;

            case 1:
            case 3:
                backgroundId = R.drawable.lollipop_gray_start_follow;
                break;

            default:
                backgroundId = R.drawable.lollipop_gray_start;
                break;
        }

        // Widget bubbles draw the background on the sticker container with zero padding, stickers
        // get no bubble background, and all other types use bubbleContainer when the layout has
        // one.
        if (message instanceof WidgetChatMessage) {
            holder.stickerContainer.setBackgroundResource(backgroundId);
            holder.stickerContainer.setPadding(0, 0, 0, 0);
        } else if (!(message instanceof StickerChatMessage)) {
            if (holder.bubbleContainer != null) {
                holder.bubbleContainer.setBackgroundResource(backgroundId);
            }

            // Flagged messages also get the chat_text_header text color.
            if (isMessageFlagged(message)) {
                holder.text.setTextColor(activity.getResources().getColor(R.color.chat_text_header));
            }
        }
        final Contact fromContact;

        String origSenderId;
        // Follow-up bubbles in a group drop the avatar's click listener and tag; the avatar itself
        // is hidden further below.
        if (sameFrom) {
            holder.avatar.setOnClickListener(null);
            holder.avatar.setTag(null);
        } else {
            // The avatar shows the original group sender when there is one, and otherwise
            // getFrom().
            origSenderId = message.getGroupOrigSenderId();
            if (origSenderId == null) {
                origSenderId = message.getFrom();
            }

            if (origSenderId != null) {
                fromContact = app.getClient().getNetworkController().getContact(origSenderId);
                // When the contact cannot be found, the avatar is left as it was.
                if (fromContact != null) {
                    holder.avatar.setImageBitmap(app.getDataManager().getBitmap2(fromContact.getContactId()));
                    // The contact is stored as the tag so that onClick can open its profile.
                    holder.avatar.setTag(fromContact);
                    holder.avatar.setOnClickListener(this);
                    if (holder.avatar instanceof AvatarImageView) {
                        ((AvatarImageView) holder.avatar).setSmsIndicator(fromContact.isSms(), avatarPlaceholder);
                    }
                }
            } else {
                // Without any sender, the image is my own picture and the avatar is
                // not clickable.
                holder.avatar.setImageBitmap(app.getDataManager().getMyPicture());
                holder.avatar.setOnClickListener(null);
                holder.avatar.setTag(null);
            }
        }

        // INVISIBLE rather than GONE keeps the avatar's space in the layout for grouped bubbles.
        holder.avatar.setVisibility(!sameFrom ? View.VISIBLE : View.INVISIBLE);

        if (message instanceof StickerChatMessage) {
            // The thumbnail URI is built from the sticker id and bundle id through the status
            // control.
            final Sticker sticker = ((StickerChatMessage) message).getSticker();
            final String placeholdUrl = app.getStatusControl().getThumbFileUri(sticker.getStickerId(),
                sticker.getBundleId());

            com.squareup.picasso.g.a(activity)
             .a(placeholdUrl)
             .a(new ImageViewTarget(holder.stickerImage, ChatMessageViewFactory.class, true));

            // The full sticker image comes from StickerManager's bundle URL for the sticker id and
            // is loaded into stickerImage without a fade.
            final String stickerUrl = StickerManager.getBundleUrl(sticker.getStickerId());
            Log2.debug(logTag, "Loading full sticker from: " + stickerUrl);

            PicassoFactory
                .getPicasso(activity)
                .load(stickerUrl)
                .noFade()
                .into(holder.stickerImage);
        } else if (message instanceof WidgetChatMessage) {
            final WidgetChatMessage widgetChatMessage = (WidgetChatMessage) message;
            final Widget widget = widgetChatMessage.getWidget();
            PicassoFactory
                .getPicasso(activity)
                .load(widget.getIconUrl())
                .placeholder(R.drawable.widget_placeholder_grey)
                .resizeDimen(R.dimen.chat_widget_image_size, R.dimen.chat_widget_image_size)
                .centerCrop()
                .into(holder.widgetIcon);
            holder.widgetTitle.setText(
                activity.getString(R.string.widget_title, widget.getName()));
            // Blank widget text hides the text view instead of showing an empty one.
            if (!StringUtils.isBlank((Object) widgetChatMessage.getMessage())) {
                holder.text.setText(widgetChatMessage.getMessage());
                holder.text.setVisibility(View.VISIBLE);
            } else {
                holder.text.setVisibility(View.GONE);
            }
        } else if (message instanceof ForwardedContactChatMessage) {
            final ForwardedContactChatMessage forwardedContactChatMessage = (ForwardedContactChatMessage) message;
            final ForwardedContact forwardedContact = forwardedContactChatMessage.getForwardedContact();
            // Without a forwarded contact, the text, contact avatar and click target are left
            // untouched.
            if (forwardedContact != null) {
                final String contactDisplayName =
                    app.getClient().getNetworkController().getDisplayName(forwardedContact.getContactId());
                // Shows the network display name, or the phone number when that name is blank.
                holder.text.setText(
                    StringUtils.isBlank((Object) contactDisplayName)
                        ? forwardedContact.getPhoneNumber()
                        : contactDisplayName);
                if (forwardedContact.getContactId() != null) {
                    holder.contactAvatar.setImageBitmap(
                        app.getDataManager().getBitmap2(forwardedContact.getContactId()));
                }
                // The row's root view becomes clickable; onClick handles the forwardcontact row
                // ids.
                holder.clickTarget.setOnClickListener(this);
            }
        } else if (message instanceof MediaChatMessage) {
            // Media messages are bound further below
        } else {
            // Plain text and location messages hide any media container a recycled layout may have
            // shown, and clear the previous movement method before the text is set.
            if (holder.mediaContainer != null) {
                holder.mediaContainer.setVisibility(View.GONE);
            }

            holder.text.setVisibility(View.VISIBLE);
            holder.text.setMovementMethod(null);

            if (message instanceof LocationChatMessage) {
                final SpannableString hyperlinkText;
                // An empty location text falls back to resend_location when getFrom() is null and
                // to map_hyperlink otherwise; the whole text is then underlined from 0 to its
                // length.
                if (message.getMessage().length() == 0) {
                    if (message.getFrom() == null) {
                        hyperlinkText = new SpannableString(activity.getText(R.string.resend_location));
                    } else {
                        hyperlinkText = new SpannableString(activity.getText(R.string.map_hyperlink));
                    }
                } else {
                    hyperlinkText =
                        new SpannableString(message.getMessage());
                }
                hyperlinkText.setSpan(new UnderlineSpan(), 0, hyperlinkText.length(), 0);
                holder.text.setText(hyperlinkText);

                if (holder.text.getMovementMethod() != null) {
                    holder.text.setMovementMethod(new ContextMenuLinkMovementMethod(this));
                }
            } else {
                // Other text goes through SmileyManager, which turns the raw message into smiley
                // spans.
                holder.text.setText(
                    SmileyManager
                        .getInstance(activity)
                        .toSmileySpans(message.getMessage()));
                if (holder.text.getMovementMethod() != null) {
                    final ContextMenuLinkMovementMethod movementMethod = new ContextMenuLinkMovementMethod(this);
                    holder.text.setMovementMethod(movementMethod);
                    holder.text.setOnCreateContextMenuListener(movementMethod);
                }
            }
        }
        // Sender names appear only for messages with an original group sender while a group chat
        // is active, and only on the first bubble of a group.
        final String messageFrom = message.getGroupOrigSenderId();
        if (messageFrom != null && activity.isGroupChatActive()) {
            final String displayName = app.getClient().getNetworkController().getDisplayName(messageFrom);
            if (holder.senderName != null) {
                holder.senderName.setText(displayName);

                final int visibility = sameFrom ? View.GONE : View.VISIBLE;
                holder.senderName.setVisibility(visibility);
                holder.senderDivider.setVisibility(visibility);
            }
        } else {
            if (holder.senderName != null) {
                holder.senderName.setVisibility(View.GONE);
                holder.senderDivider.setVisibility(View.GONE);
            }
        }

        // setup the status
        boolean showStatusIcon = false;

        boolean showError = false;
        boolean showRetry = false;
        boolean showProgress = false;

        // The conversation contact is looked up from getContact(); a group chat suppresses the
        // status icon but not the retry, progress or error views.
        final String from = message.getContact();

        final Contact contact = app.getClient().getNetworkController().getContact(from);

        // don't show status icons on group
        boolean showStatus = true;
        if (contact != null) {
            if (contact.isGroupChat()) {
                showStatus = false;
            }
        }

        // Status views are set only for messages with a null getFrom() or no original group
        // sender; other rows keep their current status views.
        if (message.getFrom() == null || message.getGroupOrigSenderId() == null) {
            // Status 0 shows the read icon and statuses 1 and 4 the forward icon, both only for a
            // null getFrom() with a known non-SMS contact. Status 2 shows retry when sending is
            // paused, progress when the device is online, and otherwise falls through to the error
            // of 3 and 5. Example: status 2, not paused and offline gives showError true.
            switch (message.getStatus()) {
                case 0:
                    // don't show a status icon on sms
                    if (message.getFrom() == null && contact != null && !contact.isSms()) {
                        showStatusIcon = true;
                        holder.statusIcon.setImageResource(R.drawable.read);
                    }
                    break;
                case 1:
                case 4:
                    // don't show a status icon on sms
                    if (message.getFrom() == null && contact != null && !contact.isSms()) {
                        showStatusIcon = true;
                        holder.statusIcon.setImageResource(R.drawable.forward);
                    }
                    break;
                case 2:
                    // When getCredentialControl().isSendingPaused() is true, retry is shown in place of progress
                    // or error.
                    if (app.getClient().getCredentialControl().isSendingPaused()) {
                        showRetry = true;
                        showStatusIcon = false;
                        break;
                    }
                    if (AndroidUtils.isNetworkConnected(activity)) {
                        showProgress = true;
                        break;
                    }
                    // without a connection the message is shown as failed
                case 3:
                case 5:
                    showError = true;
                    break;
                default:
                    break;
            }

            holder.retryIcon.setVisibility(showRetry ? View.VISIBLE : View.GONE);
            // The status icon needs both a case above and a contact that is not a group chat; a
            // null contact counts as non-group here.
            holder.statusIcon.setVisibility(showStatus && showStatusIcon ? View.VISIBLE : View.GONE);
            if (holder.progressBar != null) {
                holder.progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
            }
            holder.errorIcon.setVisibility(showError ? View.VISIBLE : View.GONE);
        }

        // For messages with a null getFrom(), the time shows only next to a status icon, or for an
        // SMS contact without an error. Example: SMS contact with status 3 has no icon and
        // showError true, so the time is hidden. Messages with a sender always show it.
        boolean showIncomingTime = true;
        if (!showStatusIcon && message.getFrom() == null) {
            if (showError || contact == null || !contact.isSms()) {
                showIncomingTime = false;
            }
        }

        holder.timestamp.setVisibility(showIncomingTime ? View.VISIBLE : View.INVISIBLE);

        if (message instanceof MediaChatMessage) {
            final MediaChatMessage mediaMessage = (MediaChatMessage) message;
            // A null bitmap means there is no preview; unless the download button shows, it leads
            // to a missing_* placeholder further below.
            final Bitmap bitmap = app.getLifecycle().getMessageBitmap(mediaMessage);
            final MediaChatMessage holderMessage = (MediaChatMessage) message;
            // res's tag is the holder that getMessageHolder stored, so holder2, holder3 and
            // holder4 are the same object as holder.
            final ConversationViewHolder holder2 = (ConversationViewHolder) res.getTag();
            holder2.mediaContainer.setVisibility(View.VISIBLE);
            holder2.mediaContainer.setTag(holderMessage);
            // The container is tagged with the message so that onClick can open or download it.
            holder2.mediaContainer.setOnClickListener(this);
            // hide the message text
            holder2.text.setVisibility(View.GONE);

            final ConversationViewHolder holder3 = (ConversationViewHolder) res.getTag();
            holder3.mediaImage.setImageBitmap(bitmap);

            // The overlay and duration box are shown only when a preview bitmap exists.
            if (bitmap != null) {
                if (holder3.mediaOverlay != null) {
                    holder3.mediaOverlay.setVisibility(View.VISIBLE);
                }

                final ConversationViewHolder holder4 = (ConversationViewHolder) res.getTag();
                // Media type 3 shows the vlc icon and, when a media URL exists, a duration; any
                // other type shows the picture icon and no duration.
                if (holderMessage.getMediaType() == 3) {
                    holder4.durationIcon.setImageResource(R.drawable.vlc);

                    if (holderMessage.getMediaUrl() != null) {
                        long elapsed;
                        // elapsedCache is checked first; a zero or negative duration is not
                        // cached, so getVideoDuration runs again on the next bind.
                        final Long cached = elapsedCache.get(holderMessage.getId());
                        if (cached != null) {
                            elapsed = cached;
                        } else {
                            elapsed = app.getLifecycle().getVideoDuration(holderMessage);
                        }

                        if (elapsed > 0) {
                            if (cached == null) {
                                elapsedCache.put(holderMessage.getId(), elapsed);
                            }
                            // Milliseconds become whole seconds before formatting: 95500 ms gives
                            // 95 s, which formatElapsedTime renders as 01:35.
                            elapsed = elapsed / 1000;
                            holder4.durationText.setText(DateUtils.formatElapsedTime(elapsed));
                            holder4.durationText.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    holder4.durationIcon.setImageResource(R.drawable.uadd_icon_pic);
                }

                // The duration box appears for every media message with a preview bitmap, even
                // when no duration text was set.
                holder4.durationBox.setVisibility(View.VISIBLE);
            }

            boolean showDownloadButton = false;
            Boolean isCached = null;

            // only query the cache here for videos that already have a preview
            if (holderMessage.getMediaType() == 3) {
                // isCached is queried here only for type 3 media that has a preview; otherwise the
                // transfer branch queries it when needed, so isMediaAvailable runs at most once
                // per bind.
                if(bitmap != null) {
                    isCached = app.getLifecycle().isMediaAvailable(holderMessage);
                }
            }
            final ProgressBarView progress = holder.mediaProgress;

            // do not show any controls on failed transfer
            if (holderMessage.getStatus() != 3 && holderMessage
                .getStatus() != 5) {
                // Without a media URL yet, track the transfer by its cache key
                String suffix = holderMessage.getMediaUrl();
                // Statuses 3 and 5 skip this block, which leaves the download button hidden. The
                // transfer is keyed by the media URL, or, without one, by the message id when
                // getFrom() is null or there is no original group sender; with no key the progress
                // is taken as -1.
                if (suffix == null && (holderMessage.getFrom() == null || holderMessage.getGroupOrigSenderId() == null)) {
                    suffix = holderMessage.getId();
                }
                final int transferProgress = suffix != null ?
                    app.getState().getDownloadStatus(suffix) : -1;

                progress.setAlternate(holderMessage.getMediaUrl() != null);
                // A progress from 0 to 99 shows the progress view and overlay; -1, or 100 and
                // above, hides the progress and may show the download button instead.
                if (transferProgress >= 0 && transferProgress < 100) {
                    progress.setVisibility(View.VISIBLE);
                    progress.setPercentage(Math.min(transferProgress, 100));
                    holder.mediaOverlay.setVisibility(View.VISIBLE);
                } else {
                    progress.setVisibility(View.GONE);

                    if (isCached == null) {
                        isCached = Boolean.valueOf(app.getLifecycle().isMediaAvailable(holderMessage));
                    }
                    // The download button appears only when a media URL exists and the media is
                    // not available locally. Example: URL set, progress 100 and isMediaAvailable
                    // false give the button.
                    showDownloadButton = holderMessage.getMediaUrl() != null && !isCached;
                }
            }

            holder.downloadButton.setVisibility(showDownloadButton ? View.VISIBLE : View.GONE);

            // With neither a preview nor a download button, a missing_video placeholder for type 3
            // or a missing_image placeholder otherwise replaces the preview, and the overlay is
            // hidden.
            if (!showDownloadButton && bitmap == null) {
                int iconId = 0;

                if (holderMessage.getMediaType() == 3) {
                    iconId = R.drawable.missing_video;
                } else {
                    iconId = R.drawable.missing_image;
                }

                holder.mediaImage.setImageResource(iconId);
                if (holder.mediaOverlay != null) {
                    holder.mediaOverlay.setVisibility(View.GONE);
                }
            }
        }

        // Top padding is 7 dp for grouped bubbles and 13 dp otherwise, scaled by density: at
        // density 2.0 that gives 14 or 26 px, truncated by the int cast.
        int topPadding = (int) ((sameFrom ? 7 : 13) * displayMetrics.density);
        setTopPadding(holder, topPadding);

        return res;
    }

    /**
     * Applies top padding to the message content.
     */
    private static void setTopPadding(ConversationViewHolder holder, int paddingPx) {
        // A null holder, or a layout without a content view, is skipped.
        if (holder != null && holder.contentLayout != null) {
            holder.contentLayout.setPadding(0, paddingPx, 0, 0);
        }
    }

    /**
     * Reuses convertView only when its root id equals rowId, so a recycled row of another type is
     * replaced by a fresh inflation. The reuse flag only decides whether a newly inflated view
     * gets minRowHeight. Inflating with attachToRoot false leaves attaching the row to the list.
     */
    private View inflateRow(View convertView, ViewGroup parent, int rowId, int layoutId, boolean reuse) {
        View res = convertView;

        if (res == null || res.getId() != rowId) {
            res = inflater.inflate(layoutId, parent, false);
            Log2.debug(logTag, "layout inflated");
            if (reuse) {
                res.setMinimumHeight(minRowHeight);
            }
        }

        return res;
    }

    /**
     * Creates the system-row holder once per view and stores it in the tag; later calls return the
     * stored one. The cast relies on inflateRow returning only views with the same row id.
     */
    private static MessageViewHolder getInfoHolder(View res) {
        MessageViewHolder holder;

        if (res.getTag() == null) {
            holder = new MessageViewHolder();
            holder.container = (LinearLayout) res.findViewById(R.id.system_container);
            holder.divider = res.findViewById(R.id.divider);
            holder.subtitle = (TextView) res.findViewById(R.id.subtitle);
            // The system_text view holds the info sentence, while title receives the formatted
            // time in bindTimestamp.
            holder.timestamp = (TextView) res.findViewById(R.id.system_text);
            holder.title = (TextView) res.findViewById(R.id.title);
            holder.icon = (ImageView) res.findViewById(R.id.icon);
            holder.thumbnail = (ImageView) res.findViewById(R.id.thumbnail);
            res.setTag(holder);
        } else {
            holder = (MessageViewHolder) res.getTag();
        }

        return holder;
    }

    /**
     * Creates the bubble holder once per view. Views absent from a layout come back as null, which
     * is why later code null-checks optional views such as mediaContainer and senderName. On reuse
     * the holder is reset before binding.
     */
    private ConversationViewHolder getMessageHolder(View res, int rowId) {
        ConversationViewHolder holder;

        if (res.getTag() == null) {
            holder = new ConversationViewHolder();
            holder.bubbleContainer = (ViewGroup) res.findViewById(R.id.bubble_container);
            holder.contentLayout = (LinearLayout) res.findViewById(R.id.content);
            holder.avatar = (ImageView) res.findViewById(R.id.imageview_avatar);
            holder.text = (TextView) res.findViewById(R.id.textview_text);
            holder.statusIcon = (ImageView) res.findViewById(R.id.iv_status);
            holder.errorIcon = (ImageView) res.findViewById(R.id.iv_status_error);
            holder.progressBar = (ProgressBar) res.findViewById(R.id.pb_progress_check);
            holder.retryIcon = (ImageView) res.findViewById(R.id.iv_status_retry);
            holder.timestamp = (TextView) res.findViewById(R.id.timestamp);
            holder.timestampRow = res.findViewById(R.id.divider);
            holder.mediaImage = (ImageView) res.findViewById(R.id.iv_mediamessage);
            holder.downloadButton = (ImageView) res.findViewById(R.id.iv_downloadmedia);
            holder.durationBox = (LinearLayout) res.findViewById(R.id.duration_box);
            holder.durationIcon = (ImageView) res.findViewById(R.id.iv_duration_icon);
            holder.durationText = (TextView) res.findViewById(R.id.tv_duration_text);
            holder.mediaOverlay = (ImageView) res.findViewById(R.id.overlay_mediamsg);
            holder.mediaContainer = (RelativeLayout) res.findViewById(R.id.media_message_container);
            holder.mediaProgress = (ProgressBarView) res.findViewById(R.id.media_progress);
            holder.senderName = (TextView) res.findViewById(R.id.sender);
            holder.senderDivider = res.findViewById(R.id.sender_divider);
            holder.stickerImage = (ImageView) res.findViewById(R.id.sticker_image);
            holder.stickerContainer = (RelativeLayout) res.findViewById(R.id.sticker_container);
            holder.widgetIcon = (ImageView) res.findViewById(R.id.spot_icon);
            holder.widgetTitle = (TextView) res.findViewById(R.id.spot_message);
            // clickTarget is the row root, found by its own id and used by forwarded-contact rows.
            holder.clickTarget = res.findViewById(rowId); // the row's root view
            holder.contactAvatar = (ImageView) res.findViewById(R.id.rowcontact_avatarimageview);
            holder.text.setTextSize(fontSize);
            res.setTag(holder);
        } else {
            holder = (ConversationViewHolder) res.getTag();
            resetHolder(holder);

            // Rows with a media container also get their duration views hidden; plain outgoing and
            // incoming rows additionally hide the download button and progress.
            if (holder.mediaContainer != null) {
                holder.durationBox.setVisibility(View.GONE);
                holder.durationText.setVisibility(View.GONE);
                if (rowId == R.id.outgoing || rowId == R.id.incoming) {
                    holder.downloadButton.setVisibility(View.GONE);
                    holder.mediaProgress.setVisibility(View.GONE);
                }
            }
        }

        return holder;
    }

    /**
     * Returns a holder to a neutral state: loading avatar, visible text, and hidden media, status,
     * divider and sender views, with no sticker image.
     */
    private void resetHolder(ConversationViewHolder holder) {
        setTopPadding(holder, 0);
        holder.avatar.setImageDrawable(defaultImage);
        holder.avatar.setVisibility(View.VISIBLE);
        holder.text.setVisibility(View.VISIBLE);
        if (holder.mediaContainer != null) {
            holder.mediaContainer.setVisibility(View.GONE);
        }
        holder.errorIcon.setVisibility(View.GONE);

        holder.statusIcon.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);
        holder.retryIcon.setVisibility(View.GONE);
        // Left INVISIBLE, so getMessageView decides later whether the time shows.
        holder.timestamp.setVisibility(View.INVISIBLE);
        holder.timestampRow.setVisibility(View.GONE);
        if (holder.mediaProgress != null) {
            holder.mediaProgress.setVisibility(View.GONE);
        }

        if (holder.senderName != null) {
            holder.senderName.setVisibility(View.GONE);
            holder.senderDivider.setVisibility(View.GONE);
        }

        if (holder.stickerImage != null) {
            holder.stickerImage.setImageDrawable(null);
        }
    }

    /**
     * Clears the flag cached by isMessageFlagged, so that the next call looks up the contact
     * again.
     */
    public final void invalidateCache() {
        cachedFlag = null;
    }

    /**
     * For messages with a null getFrom(), returns whether the getTo() contact is an SMS contact.
     * The first result is kept in cachedFlag and reused for every such message until
     * invalidateCache(). Messages with a sender are never flagged.
     */
    private boolean isMessageFlagged(ChatMessage message) {
        if (message.getFrom() == null) {
            if (cachedFlag == null) {
                final String contactId = message.getTo();
                final Contact contact = app.getClient().getNetworkController().getContact(contactId);
                cachedFlag = (contact != null && contact.isSms());
            }

            return cachedFlag;
        }

        return false;
    }

    /**
     * Builds the sentence for a chat info entry from its type, originator and participant; the
     * current user's own name comes from UserUtils and other names from networkController. Types
     * not handled below return null.
     */
    public static String getChatInfoText(ChatInfoEntry info,
        boolean isBlockedOrSmsContact,
        ContactControl networkController,
        Context context) {
        String str = null;
        final ChatInfoEntry.Type infoType = info.getType();

        final String originatorId = info.getOriginatorId();
        final boolean isOriginatorSelf = UserUtils.isCurrentUser(originatorId);
        String originatorName = null;
        if (isOriginatorSelf) {
            originatorName = UserUtils.getDisplayName();
        } else {
            originatorName = networkController.getDisplayName(originatorId);
        }
        String participantName = null;

        // NEW_CONVERSATION carries the conversation name as a String payload; a null name falls
        // back to we_.
        if (infoType == ChatInfoEntry.Type.NEW_CONVERSATION) {
            String conversationName = (String) info.getPayload();
            if (conversationName == null) {
                conversationName = context.getString(R.string.we_);
            }
            if (isOriginatorSelf) {
                str = context.getString(R.string.you_created_group, conversationName);
            } else {
                str = context.getString(R.string.other_created_group, originatorName, conversationName);
            }
        } else if (infoType == ChatInfoEntry.Type.MUTE) {
            // The flag switches MUTE and UNMUTE to their blocked or SMS wording.
            str = context.getString(isBlockedOrSmsContact ? R.string.on_mobile_to_blocked : R.string.muted);
        } else if (infoType == ChatInfoEntry.Type.UNMUTE) {
            str = context.getString(isBlockedOrSmsContact ? R.string.unmuted_sms : R.string.unmuted);
        } else if (infoType == ChatInfoEntry.Type.WIDGET_UPDATED) {
            WidgetChatMessage payload = (WidgetChatMessage) info.getPayload();
            str = payload.getMessage();
        } else {
            // The remaining types name a participant; a participant without a display name is
            // shown by its raw id.
            final String participantId = info.getParticipantId();
            final boolean isParticipantSelf = UserUtils.isCurrentUser(participantId);
            if (isParticipantSelf) {
                participantName = UserUtils.getDisplayName();
            } else {
                participantName = networkController.getDisplayName(participantId);
            }
            if (participantName == null) {
                participantName = participantId;
            }

            // With the flag set, JOIN and LEAVE use short fixed strings and ignore who acted.
            if (infoType == ChatInfoEntry.Type.JOIN) {
                if (isBlockedOrSmsContact) {
                    str = context.getString(R.string.joined);
                } else {
                    if (isOriginatorSelf) {
                        str = context.getString(R.string.group_message_weadded, participantName);
                    } else if (isParticipantSelf) {
                        str = context.getString(R.string.group_message_yourtags, originatorName);
                    } else {
                        str = context.getString(R.string.group_message_others,
                            originatorName,
                            participantName);
                    }
                }
            } else if (infoType == ChatInfoEntry.Type.LEAVE) {
                // LEAVE checks in order: both ids are the current user, then the participant left
                // on their own, then removal by someone else. Example: originator "a" and
                // participant "b" give the selfremoved text with both names.
                if (isBlockedOrSmsContact) {
                    str = context.getString(R.string.left);
                } else if (isParticipantSelf && isOriginatorSelf) {
                    str = context.getString(R.string.you_left, participantName);
                } else if (participantId.equals(originatorId)) {
                    str = context.getString(R.string.other_left, participantName);
                } else {
                    str = context.getString(R.string.selfremoved, originatorName, participantName);
                }
            }
        }

        return str;
    }

    /**
     * Styles a system row red or gray and hides the thumbnail. The info sentence is written with
     * smiley spans into the timestamp view (system_text); the title only gets its color here
     * because bindTimestamp sets its text.
     */
    private void bindInfoHolder(MessageViewHolder holder, String info, boolean isRed, String subtitle) {
        final Resources resources = activity.getResources();
        final int textColor = isRed ? resources.getColor(R.color.red) : resources.getColor(R.color.gray);

        holder.container.setBackgroundResource(isRed ? R.drawable.bg_system_red : R.drawable.bg_system_gray);
        holder.thumbnail.setVisibility(View.GONE);

        // The subtitle shows only when it is not blank, and is hidden otherwise so that a recycled
        // row does not keep an old subtitle.
        if (!StringUtils.isBlank((Object) subtitle)) {
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.subtitle.setText(subtitle);
        } else {
            holder.subtitle.setVisibility(View.GONE);
        }
        holder.timestamp.setText(SmileyManager.getInstance(activity).toSmileySpans(info));
        holder.timestamp.setTextColor(textColor);
        holder.title.setTextColor(textColor);
    }

    private static void setInfoIcon(MessageViewHolder holder, int resource) {
        holder.icon.setImageResource(resource);
        holder.icon.setVisibility(View.VISIBLE);
    }

    /*
     * Updates the date or timestamp for an item in the conversation and binds the timestamp into the view
     * @param when the timestamp in milliseconds
     * @param holder The view holder which contains the various views that need updating (reuse when possible)
     * @param idx  The adapter index of the current item
     * @return whether the date divider is shown
     */
    private boolean bindTimestamp(long when, Object holder, int idx) {
        // The time label uses the server-adjusted time, while the divider decision and divider
        // date below use the unadjusted when.
        final long now = when + app.getClient().getServerTimeDiff();
        String date = DateUtils.formatDateTime(activity.getApplicationContext(), now, DateUtils.FORMAT_SHOW_TIME);
        // The first adapter position always gets a divider.
        final boolean firstPos = idx <= 0;
        if (!firstPos) {
            calendar.setTimeInMillis(when);
            final int when_day = calendar.get(Calendar.DAY_OF_YEAR);
            final int when_year = calendar.get(Calendar.YEAR);
            // Compares with the nearest earlier entry that is not a ZeroTimestamp.
            calendar.setTimeInMillis(getPreviousTimestamp(idx - 1));
            final int now_day = calendar.get(Calendar.DAY_OF_YEAR);
            final int now_year = calendar.get(Calendar.YEAR);

            // The divider is hidden only when the previous entry's local day and year are both at
            // least this message's. For example, day 365 of one year followed by day 1 of the next
            // shows a divider, because the year check fails.
            if (now_day >= when_day && now_year >= when_year) {
                // -1 marks a hidden divider, both for setTimestampText and for the return value.
                when = -1;
            }
        }

        // holder is typed as Object so that both holder kinds share this method; any other object
        // only affects the return value.
        if (holder instanceof ConversationViewHolder) {
            ((ConversationViewHolder) holder).timestamp.setText(date);
            setTimestampText(((ConversationViewHolder) holder).timestampRow, when);
        } else if (holder instanceof MessageViewHolder) {
            ((MessageViewHolder) holder).title.setText(date);
            final View view = ((MessageViewHolder) holder).divider;
            if (view != null) {
                setTimestampText(view, when);
            }
        }
        return when >= 0;
    }

    /**
     * A negative time hides the row; otherwise the withholding_text child shows the date,
     * formatted with no extra DateUtils flags.
     */
    private void setTimestampText(View row, long when) {
        if (when < 0) {
            row.setVisibility(View.GONE);
        } else {
            final TextView title = (TextView) row.findViewById(R.id.withholding_text);
            title.setText(DateUtils.formatDateTime(activity.getApplicationContext(),
                when,
                0)
            );
            row.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Walks back from limit past ZeroTimestamp entries, one recursive call per entry skipped. It
     * returns the current time when limit is negative or the entry is null. Example: entry 4 is a
     * message and entry 5 a ZeroTimestamp; limit 5 returns entry 4's timestamp.
     */
    private long getPreviousTimestamp(int limit) {
        long res = System.currentTimeMillis();
        Timestamped msg = null;

        if (limit >= 0) {
            msg = adapter.getEntry(limit);
        }

        if (msg != null) {
            if (msg instanceof ZeroTimestamp) {
                res = getPreviousTimestamp(limit - 1); // recursively search for the previous entry with a timestamp
            } else {
                res = msg.getTimestamp(); // found a timestamp for the previous message
            }
        }
        return res;
    }

    @Override
    public void onClick(View v) {
        // Avatars and forwarded-contact rows open a profile from a ContactBase tag or from an
        // AttachedValueHolder wrapping a ForwardedContactChatMessage; any other tag does nothing.
        // The media container opens or downloads its message.
        final Object vTag = v.getTag();
        switch (v.getId()) {
            case R.id.imageview_avatar:
            case R.id.outgoing_forwardcontact:
            case R.id.incoming_forwardcontact: {
                final ContactBase contact;
                if (vTag instanceof ContactBase) {
                    contact = (ContactBase) vTag;
                } else if (vTag instanceof AttachedValueHolder) {
                    final Object obj = ((AttachedValueHolder) vTag).getValue();
                    if (obj instanceof ForwardedContactChatMessage) {
                        contact = ((ForwardedContactChatMessage) obj).getForwardedContact();
                    } else {
                        contact = null;
                    }
                } else {
                    contact = null;
                }
                if (contact != null) {
                    // The contact is passed as a Parcelable only when it implements that
                    // interface; otherwise null is passed.
                    ActivityHelper.openContactProfile(activity,
                        contact.getClass(),
                        contact.getContactId(),
                        contact instanceof Parcelable ? (Parcelable) contact : null
                    );
                }
                break;
            }
            case R.id.media_message_container: {
                // The tag was set to the message in getMessageView.
                final MediaChatMessage message = (MediaChatMessage) vTag;
                // Status 2 ignores clicks. Otherwise the media opens when isMediaAvailable() is
                // true, and downloadMedia() is called when it is false.
                if (message.getStatus() != 2) {
                    final XMSMediaManager mediaManager = XmsControl.getInstance().getLifecycle();
                    if (mediaManager.isMediaAvailable(message)) {
                        XmsControl.getInstance().getSessionHelper();
                        ChatHelper.openMedia(activity, message, mediaManager);
                        break;
                    }
                    XmsControl xmsControl = XmsControl.getInstance();
                    xmsControl.getLifecycle().downloadMedia(message, xmsControl.getState());
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Affects avatars bound after this call; rows already bound keep the old value until they are
     * rebound.
     */
    public final void setAvatarPlaceholder(Drawable placeholder) {
        this.avatarPlaceholder = placeholder;
    }
}
