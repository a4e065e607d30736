package android.support.v4.view;

/**
 * Adapter: support-v4's ViewPager.OnPageChangeListener under the obfuscated name the code uses
 * (a(position, offset, offsetPixels) = onPageScrolled, a(position) = onPageSelected,
 * b(state) = onPageScrollStateChanged).
 */
public interface bm extends ViewPager.OnPageChangeListener {

    void a(int position, float positionOffset, int positionOffsetPixels);

    void a(int position);

    void b(int state);

    @Override
    default void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        a(position, positionOffset, positionOffsetPixels);
    }

    @Override
    default void onPageSelected(int position) {
        a(position);
    }

    @Override
    default void onPageScrollStateChanged(int state) {
        b(state);
    }
}
