package tiny.lib.misc.app;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

/**
 * FragmentAdapter bound to a ViewPager: it listens to the pager's page changes and passes them on
 * to pageChangeListener. Subclasses override the callbacks and call super.
 */
public class PagerAdapterBase extends FragmentAdapter implements ViewPager.OnPageChangeListener {
    public final ViewPager pager;
    public ViewPager.OnPageChangeListener pageChangeListener;

    public PagerAdapterBase(FragmentActivity activity, ViewPager pager) {
        super(activity.getSupportFragmentManager());
        this.pager = pager;
        pager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }
}
