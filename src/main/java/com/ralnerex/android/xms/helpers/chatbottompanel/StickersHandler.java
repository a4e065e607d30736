/*
 * Caches the latest sticker bundles and recent stickers and pushes them into the attached
 * EmoticonsPanel. Loads run on TaskExecutor threads and hand their lists over in messages 1 and 2,
 * so the adapter is only touched in handleMessage. The panel is held weakly, so a discarded panel
 * is skipped.
 */
package com.ralnerex.android.xms.helpers.chatbottompanel;

import android.os.Handler;
import android.os.Message;

import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.model.Sticker;
import com.ralnerex.sdk.model.StickersBundle;
import com.ralnerex.util.TaskExecutor;

import java.lang.ref.WeakReference;
import java.util.List;

final class StickersHandler extends Handler {

    private WeakReference<EmoticonsPanel> panelRef;

    private List<StickersBundle> bundles;
    private List<Sticker> stickers;

    public final void setPanel(EmoticonsPanel panel) {
        if (panel != null) {
            panelRef = new WeakReference<EmoticonsPanel>(panel);
            // A newly attached panel gets cached data at once.
            if (bundles != null || stickers != null) {
                updatePanel();
            }
        } else {
            panelRef.clear();
        }
    }

    public final void requestLoad() {
        TaskExecutor.getInstance().submit(new StickerLoadTask(this));
    }

    public final void loadStickers() {
        List<Sticker> _stickers = XmsControl.getInstance().getStatusControl().getStickerStore().getStickers();
        // Null or empty results post nothing, so the recent stickers already shown stay.
        if (_stickers != null && _stickers.size() > 0) {
            obtainMessage(2, _stickers).sendToTarget();
        }
    }

    @Override
    public final void handleMessage(Message message) {
        if (1 == message.what) {
            @SuppressWarnings("unchecked")
            List<StickersBundle> _bundles = (List<StickersBundle>) message.obj;
            this.bundles = _bundles;
        } else if (2 == message.what) {
            @SuppressWarnings("unchecked")
            List<Sticker> _stickers = (List<Sticker>) message.obj;
            this.stickers = _stickers;
        }
        // Every message pushes both cached lists, not just the new one.
        updatePanel();
    }

    private void updatePanel() {
        EmoticonsPanel panel = panelRef.get();
        if (panel != null) {
            // Checked before the adapter gets the new list: true only when recent stickers go from
            // absent to non-empty while a page past 0 is shown, and the pager then advances one
            // page.
            boolean movePage = !panel.adapter.hasRecentStickers()
                    && this.stickers != null
                    && !this.stickers.isEmpty()
                    && panel.adapter.getCurrentPosition() > 0;
            panel.adapter.setBundles(bundles);
            panel.adapter.setRecentStickers(stickers);
            panel.adapter.notifyDataSetChanged();

            if (panel.pageIndicator != null) {
                panel.pageIndicator.notifyDataSetChanged(); // Need to "emulate" data set change for
                // page indicator
            }
            if (panel.viewPager != null) {
                panel.viewPager.getAdapter().notifyDataSetChanged();
                if (movePage) {
                    panel.viewPager.setCurrentItem(panel.viewPager.getCurrentItem() + 1);
                }
            }
            // Retries a pending saved position now that the data may include its page.
            panel.restorePosition();
        }
    }
}
