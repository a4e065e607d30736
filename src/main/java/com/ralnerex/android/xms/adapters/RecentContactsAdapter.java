package com.ralnerex.android.xms.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XMSMediaManager;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.model.ChatMessage;
import com.ralnerex.sdk.model.LocationChatMessage;
import com.ralnerex.sdk.model.MediaChatMessage;

/**
 * Shows media and location messages as thumbnails, with a retry option for failed media downloads.
 */
public final class RecentContactsAdapter extends ArrayAdapter<ChatMessage>
{
    final Activity activity;
    final LayoutInflater inflater;
    private final int thumbSize; // size of the items

    /**
     * A thumbSize of 0 keeps the size from the layout.
     */
    public RecentContactsAdapter(Activity activity)
    {
        this(activity, 0);
    }

    /**
     * Creates an adapter.
     *
     * @param activity  activity hosting this adapter
     * @param thumbSize thumbnail size, use 0 to keep the size given by the layout
     */
    public RecentContactsAdapter(Activity activity, int thumbSize)
    {
        // The -1 resource is never inflated because getView is overridden.
        super(activity.getApplicationContext(), -1);
        this.activity = activity;
        this.thumbSize = thumbSize;
        inflater = LayoutInflater.from(getContext());
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {

        // convertView is ignored and a new row is inflated on every call.
        View view = inflater.inflate(R.layout.avatar_item, parent, false);
        final ChatMessage item = getItem(position);
        final XmsControl xmsControl = XmsControl.getInstance();
        final XMSMediaManager lifecycle = xmsControl.getLifecycle();
        final ImageView ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
        final ImageView ivOverlay = (ImageView) view.findViewById(R.id.ivOverlay);
        final View ivRetry = view.findViewById(R.id.ivRetry);
        final View pbLoading = view.findViewById(R.id.pbLoading);
        // recycleImage relies on the avatar ImageView being stored as the tag.
        view.setTag(ivAvatar);
        // set up views as per factory defaults
        ivOverlay.setVisibility(View.GONE);
        ivRetry.setVisibility(View.GONE);
        pbLoading.setVisibility(View.GONE);

        // Set first as the default; the branches below may replace or remove it for media that is
        // not available.
        ivAvatar.setOnClickListener(new RecentItemClickListener(this, item, xmsControl, lifecycle));

        if (thumbSize > 0) {
            final ViewGroup.LayoutParams params = ivAvatar.getLayoutParams();
            params.height = thumbSize;
            params.width = thumbSize;
        }

        final Resources resources = getContext().getResources();
        // setup avatar image on the list item based on item type
        // "Recents" list can contain MediaChatMessages and LocationChatMessages
        if (item instanceof MediaChatMessage) {
            MediaChatMessage mediaItem = (MediaChatMessage) item;
            Bitmap fill = lifecycle.getMessageBitmap(mediaItem);
            // The drawable is still built when fill is null, but it is used only when a bitmap
            // exists.
            boolean isFallbackThumbnail = fill == null;
            BitmapDrawable fillDrawable = new BitmapDrawable(resources, fill);
            // give as feedback for media status to user - 255 is opaque and 128 is semi-transparent
            boolean isAvailable = lifecycle.isMediaAvailable((MediaChatMessage) item);
            fillDrawable.setAlpha(isAvailable ? 0xFF : 0x80);
            if (isFallbackThumbnail) {
                ivAvatar.setImageResource(R.drawable.icon);
                ivAvatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            else {
                ivAvatar.setImageDrawable(fillDrawable);
            }

            if (isAvailable) {
                // media type 3 gets the overlay icon
                ivOverlay.setVisibility(mediaItem.getMediaType() == 3 ? View.VISIBLE : View.GONE);
            }
            else {
                final String imgFile = mediaItem.getMediaUrl();
                // A download status of -1 shows the retry button and routes avatar taps to the
                // retry listener. Any other status shows the spinner and disables avatar taps.
                if (xmsControl.getState().getDownloadStatus(imgFile) == -1) {
                    ivRetry.setVisibility(View.VISIBLE);
                    AvatarRetryListener retryListener =
                                    new AvatarRetryListener(this, pbLoading, ivAvatar, xmsControl, item);
                    ivRetry.setOnClickListener(retryListener);
                    ivAvatar.setOnClickListener(retryListener);
                }
                else {
                    ivAvatar.setOnClickListener(null);
                    // media is not downloaded yet - show spinner
                    pbLoading.setVisibility(View.VISIBLE);
                }
            }
        }
        else if (item instanceof LocationChatMessage) {
            // set location icon
            ivAvatar.setImageDrawable(resources.getDrawable(R.drawable.ic_menu_location));
        }

        return view;
    }

    /**
     * Clears the image of a list item view created by this adapter.
     *
     * @param listItem list item whose image is to be cleared
     */
    public static void recycleImage(View listItem)
    {
        final ImageView imageView = (ImageView) listItem.getTag();
        if (imageView != null) {
            imageView.setImageBitmap(null);
        }

    }

}
