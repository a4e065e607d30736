/*
 * Fills a grid with fixed-size sticker cells; positions past the list give a null sticker, a
 * default drawable and a disabled cell. A click submits a StickerClickTask, which records the
 * usage, calls the listener and broadcasts MOST_USED_MODIFIED_ACTION locally.
 */
package com.ralnerex.android.xms.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.util.TaskExecutor;
import com.ralnerex.sdk.model.Sticker;

import java.util.List;

/**
 * Grid adapter of stickers. Each cell is a square ImageView whose tag holds its Sticker, and a
 * click on a tagged cell is handled through TaskExecutor.
 */
public final class StickerAdapter extends ArrayAdapter implements View.OnClickListener {
    /**
     * Local broadcast action sent by StickerClickTask after each sticker click.
     */
    public static final String MOST_USED_MODIFIED_ACTION = Sticker.class.getName() + ".STICKERS_MOST_USED_MODIFIED";

    final Context context;

    final StickerSelectionListener listener;

    /**
     * Cell width and height in pixels, read once from the sticker_grid_item_size dimension.
     */
    private final int itemSize;

    public StickerAdapter(final Context context, final StickerSelectionListener listener,
                          final List<Sticker> unsortedStickers) {
        super(context, 0, 0, unsortedStickers);
        this.context = context;
        this.listener = listener;
        itemSize = context.getResources().getDimensionPixelSize(R.dimen.sticker_grid_item_size);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    /**
     * Returns null for any position at or past the end instead of throwing.
     */
    private Sticker getSticker(final int position) {
        return position >= super.getCount() ? null : (Sticker) super.getItem(position);
    }

    @Override
    public Object getItem(final int position) {
        return getSticker(position);
    }

    @Override
    public long getItemId(final int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public boolean isEnabled(final int position) {
        // Only positions that hold a sticker are enabled.
        return position < super.getCount();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        ImageView iv;
        if (convertView == null) {
            iv = new ImageView(parent.getContext());
        } else {
            iv = (ImageView) convertView;
        }
        // Layout params and the click listener are set on every bind because the view may be
        // recycled.
        final ViewGroup.LayoutParams layoutParams = new AbsListView.LayoutParams(itemSize, itemSize);
        iv.setLayoutParams(layoutParams);

        iv.setOnClickListener(this);

        final Sticker sticker = getSticker(position);
        if (sticker != null) {
            final String stickerId = sticker.getStickerId();
            // The tag carries the sticker to onClick.
            iv.setTag(sticker);
            final String url = XmsControl.getInstance().getStatusControl().getThumbFileUri(stickerId, sticker.getBundleId());
            com.squareup.picasso.g.a(getContext()).a(url).a(R.drawable.ic_sticker_default).a(iv);
        } else {
            // The tag is cleared so a recycled cell does not keep its old sticker, which makes
            // onClick ignore it.
            iv.setTag(null);
            com.squareup.picasso.g.a(getContext()).a(R.drawable.ic_sticker_default).b().a(R.drawable.ic_sticker_default).a(iv);
        }
        return iv;
    }

    @Override
    public void onClick(final View view) {
        // Untagged cells are ignored; tagged ones hand their work to TaskExecutor, so onClick
        // returns right after submitting.
        final Sticker sticker = (Sticker) view.getTag();
        if (sticker != null) {
            TaskExecutor.getInstance().submit(new StickerClickTask(this, sticker));
        }
    }
}
