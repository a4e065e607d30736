/*
 * Shows a swipeable sequence of layouts, one per page, with a circle indicator and an optional
 * footer. It reports RESULT_OK when onCloseClicked runs. Page layouts come from getPageIds and the
 * footer from getFooterLayoutId, and by default both are read from intent extras. Subclasses can
 * override these and getLayoutId, whose layout must hold the prezi_pager, prezi_page_indicators
 * and prezi_footer_stub views. The current page index is saved in onSaveInstanceState and restored
 * in onCreate.
 */
package com.ralnerex.android.commons.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewStub;

import com.ralnerex.android.xms.R;
import com.viewpagerindicator.CirclePageIndicator;

public class PreziActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private PreziPagerAdapter pagerAdapter;
    private CirclePageIndicator pageIndicator;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        final int layoutId = getLayoutId();
        setContentView(layoutId);

        int[] pageIds = getPageIds();
        if (pageIds == null) {
            // A missing extra fails creation at once; an empty array passes and gives a pager with
            // no pages.
            throw new IllegalArgumentException("'prezi_pages' parameter must be specified!");
        }
        pagerAdapter = new PreziPagerAdapter(pageIds, getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.prezi_pager);
        viewPager.setAdapter(pagerAdapter);

        pageIndicator = (CirclePageIndicator) findViewById(R.id.prezi_page_indicators);
        pageIndicator.setViewPager(viewPager);
        // With snap on, the indicator moves only when a page settles, not while the user is
        // dragging.
        pageIndicator.setSnap(true);
        // The listener goes on the indicator rather than the pager, because setViewPager makes the
        // indicator the pager's listener and it forwards page events.
        pageIndicator.setOnPageChangeListener(this);

        // Re-display previous page when current activity is re-created
        if (icicle != null) {
            int page = icicle.getInt("currentPageNumber");
            // For example, rotating on the third page saves 2, and the re-created pager opens at
            // index 2.
            viewPager.setCurrentItem(page);
        }

        // Inflate the footer layout if needed;
        int footerLayoutId = getFooterLayoutId();
        // -1 is the default when no footer extra was given, so the stub stays uninflated.
        if (footerLayoutId != -1) {
            ViewStub footerStub = (ViewStub) findViewById(R.id.prezi_footer_stub);
            footerStub.setLayoutResource(footerLayoutId);
            footerStub.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Set RESULT_CANCELED as 'back' was pressed
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    protected int getLayoutId() {
        return R.layout.prezi_main;
    }

    protected int getFooterLayoutId() {
        return getIntent().getIntExtra("prezi_footer_layout", -1);
    }

    public void onCloseClicked(View button) {
        // Set RESULT_OK to indicate User clicked 'ok'
        setResult(RESULT_OK);
        this.finish();
    }

    protected int[] getPageIds() {
        return getIntent().getIntArrayExtra("prezi_pages");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads back.
        outState.putInt("currentPageNumber", viewPager.getCurrentItem());
    }

    @Override
    public final void onPageScrolled(int i, float v, int i2) {
    }

    @Override
    public void onPageSelected(int i) {
    }

    @Override
    public final void onPageScrollStateChanged(int i) {
    }
}
