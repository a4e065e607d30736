package com.ralnerex.android.xms.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.ui.base.ActionBarActivity;
import com.ralnerex.android.xms.ui.fragments.StampFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stamp picker for the photo editor: one tab per category. A tap on a stamp returns its id, its
 * category and, for bubbles, its font.
 */
public class SelectStampActivity extends ActionBarActivity {

    /**
     * The stamp thumbnails of each category. A thumbnail is named after its full-size resource
     * with "_thumb" appended; bubbles also name the font asset of their text.
     */
    public enum StampCategory {
        BUBBLE(new int[] { R.drawable.bubbles_extrablackpointingup_thumb, R.drawable.bubbles_extrablueribbon_thumb,
                R.drawable.bubbles_extragreenribbon_thumb, R.drawable.bubbles_extrapinkrectangle_thumb,
                R.drawable.bubbles_extraredserrated_thumb, R.drawable.bubbles_extrayellowroundedcornersrectangle_thumb },
                new String[] { FONT, FONT, FONT, FONT, FONT, FONT }),
        MUSTACHE(new int[] { R.drawable.mustache_classic_thumb }, null),
        GRAPHICS(new int[] { R.drawable.graphics_heart_thumb }, null),
        OBJECTS(new int[] { R.drawable.objects_glasses_thumb }, null);

        private final int[] stampIds;
        private final String[] fontNames;

        StampCategory(final int[] stampIds, final String[] fontNames) {
            this.stampIds = stampIds;
            this.fontNames = fontNames;
        }

        public final int[] getStampIds() {
            return stampIds;
        }

        public final String[] getFontNames() {
            return fontNames;
        }
    }

    static final String FONT = "comic_font.ttc";

    final List<Fragment> fragments = new ArrayList<Fragment>();
    ViewPager pager;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_stamp);
        setTitle(R.string.stamps_gallery_title);
        for (final StampCategory category : StampCategory.values()) {
            fragments.add(StampFragment.newInstance(category));
        }
        final StampPagerAdapter adapter = new StampPagerAdapter(this);
        // The pager must exist before the first tab is added, which selects it.
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(adapter);
        final ActionBar ab = getSupportActionBar();
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        for (final StampCategory category : StampCategory.values()) {
            ab.addTab(ab.newTab().setIcon(category.getStampIds()[0]).setTabListener(adapter));
        }
    }
}
