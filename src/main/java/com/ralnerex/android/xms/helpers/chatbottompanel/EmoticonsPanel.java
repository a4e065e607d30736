/*
 * Shows a sticker pager with a page indicator and an icon that jumps to the first page, and keeps
 * the pager in step with sticker data. Data arrives through the shared static StickersHandler:
 * createView binds the panel to it and asks for a background load, and a MOST_USED_MODIFIED_ACTION
 * local broadcast triggers a reload of recent stickers. The saved page and scroll position are
 * held by readState and applied by restorePosition, which the handler calls again after each data
 * update until the position is fully applied.
 */
package com.ralnerex.android.xms.helpers.chatbottompanel;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.bm;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.adapters.StickerAdapter;
import com.ralnerex.android.xms.adapters.StickerPagerAdapter;
import com.ralnerex.android.xms.ui.view.iconpageidicator.BitmapIconPageIndicator;

public final class EmoticonsPanel extends BasePanel implements bm, View.OnClickListener {

    public static final String adapterTag = StickerPagerAdapter.class.getSimpleName();

    /**
     * Bundle keys for the pager page and the first visible grid row, written by writeState and
     * read back by restorePosition.
     */
    public static final String pageItemKey = adapterTag + ".viewPager.pageItem";
    public static final String scrollPositionKey = adapterTag + ".viewPager.scrollPosition";

    ViewPager viewPager;
    BitmapIconPageIndicator pageIndicator;
    private ImageView iconView;
    private Bundle savedState;
    /**
     * Static, so one handler and its cached lists serve every panel instance; setPanel points it
     * at the newest panel.
     */
    static StickersHandler stickersHandler = new StickersHandler();

    private View container;
    private boolean visible = true;
    private final BroadcastReceiver stickerReceiver = new StickerUpdateReceiver(this);

    /**
     * Declared after visible so the adapter gets its initial true value; getActivity works here
     * because field initializers run after the super constructor has stored the helper.
     */
    final StickerPagerAdapter adapter = new StickerPagerAdapter(getActivity(), visible);

    protected EmoticonsPanel(ChatBottomPanelHelper helper, Bundle savedState) {
        super(helper, ChatBottomPanelHelper.PanelType.EMOTICONS);
        stickersHandler.setPanel(this);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(stickerReceiver,
                new IntentFilter(StickerAdapter.MOST_USED_MODIFIED_ACTION));
    }

    /**
     * Drops the receiver registered in the constructor. The chat screen calls this when it is
     * destroyed.
     */
    public final void unregisterReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stickerReceiver);
    }

    @Override
    public final View createView(LayoutInflater inflater, View recycleView) {
        if (recycleView == null) {
            recycleView = inflater.inflate(R.layout.sticker_panel, null);
        }
        configureView(recycleView);
        iconView = (ImageView) recycleView.findViewById(R.id.id_icon);
        iconView.setOnClickListener(this);
        viewPager = (ViewPager) recycleView.findViewById(R.id.id_viewpager);
        viewPager.setAdapter(adapter);
        viewPager.setOffscreenPageLimit(4);
        restorePosition();

        pageIndicator = (BitmapIconPageIndicator) recycleView.findViewById(R.id.id_indicator);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setOnPageChangeListener(this);
        // Rebinding pushes any lists the handler already holds into the adapter at once, before
        // the load requested below returns.
        stickersHandler.setPanel(this);
        container = recycleView.findViewById(R.id.id_panel_stickers);

        updateLayout();

        // check for sticker update
        stickersHandler.requestLoad();

        return recycleView;
    }

    @Override
    public final void a(int arg0) {
        // Full opacity and the pressed background when the argument is 0, otherwise half opacity
        // (128 of 255) and no background.
        iconView.setAlpha(arg0 == 0 ? 255 : 128);
        iconView.setBackgroundResource(arg0 == 0 ? R.drawable.bg_pressed : 0);
    }

    @Override
    public final void a(int arg0, float arg1, int arg2) {
    }

    @Override
    public final void b(int arg0) {
    }

    @Override
    public final void onClick(View v) {
        if (v == iconView) {
            viewPager.setCurrentItem(0);
        }
    }

    public final void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            updateLayout();
        }
    }

    private void updateLayout() {
        if (container != null) {
            container.setVisibility(visible ? View.VISIBLE : View.GONE);
            adapter.setShowStickers(visible);
            // The pager fills its parent, and its bottom margin reserves room for the sticker
            // container only while that is shown; visible false gives GONE and a margin of 0.
            FrameLayout.LayoutParams pagerParams = new FrameLayout.LayoutParams(viewPager.getLayoutParams());
            pagerParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            pagerParams.width = FrameLayout.LayoutParams.MATCH_PARENT;

            if (container.getVisibility() == View.GONE) { 
                pagerParams.bottomMargin = 0 ;
            } else {
                pagerParams.bottomMargin = (int) getResources2().getDimension(R.dimen.sticker_container_height);
            }
            viewPager.setLayoutParams(pagerParams);
        }
    }

    @Override
    public final Bundle writeState(Bundle bundle) {
        // While a restore is still pending, the pager may not show those positions yet, so the
        // saved values are copied through instead.
        if (savedState != null) {
            bundle.putInt(pageItemKey, savedState.getInt(pageItemKey));
            bundle.putInt(scrollPositionKey, savedState.getInt(scrollPositionKey));
        } else if (bundle != null && adapter != null) {
            int pageItem = adapter.getCurrentPosition();
            bundle.putInt(pageItemKey, pageItem);
            GridView grid = adapter.getCurrentGrid();
            // With no current grid the scroll key is left out, and restorePosition then reads it
            // as 0.
            if (grid != null) {
                int scrollPosition = grid.getFirstVisiblePosition();
                bundle.putInt(scrollPositionKey, scrollPosition);
            }
        }
        return bundle;
    }

    @Override
    public final void readState(Bundle bundle) {
        savedState = bundle;
    }

    final void restorePosition() {
        if (savedState != null && viewPager != null) {
            int pageItem = savedState.getInt(pageItemKey, 0);
            viewPager.setCurrentItem(pageItem, false);
            int scrollPosition = savedState.getInt(scrollPositionKey, 0);
            GridView grid = adapter.getCurrentGrid();
            if (scrollPosition > 0 && grid != null) {
                grid.setSelection(scrollPosition);
            }

            // Cleared only once nothing is pending: no scroll was needed or the grid took it. A
            // saved scroll of 12 with no grid yet keeps savedState, so a later call from the
            // handler can retry.
            if (scrollPosition <= 0 || grid != null) {
                savedState = null;
            }
        }
    }

}
