/*
 * Pairs the pages of a ViewPager with the tabs of an optional PagerHeader. addPage appends to the
 * inherited fragments and titles lists and to the header in one step, so tab i always matches page
 * i. Pager scroll and selection events reach the header first and then super, which passes them on
 * to pageChangeListener. A header click moves the pager to that page with smooth scrolling.
 */
package tiny.lib.misc.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import tiny.lib.misc.app.view.PagerHeader;

/**
 * PagerAdapterBase with an optional PagerHeader: each page added gets a header tab, the header
 * follows the pager, and a tab click selects its page.
 */
public class PagerFragmentAdapter extends PagerAdapterBase {
    private final PagerHeader header;

    public PagerFragmentAdapter(FragmentActivity activity, final ViewPager pager, PagerHeader header) {
        super(activity, pager);
        this.header = header;
        if (header != null) {
            header.setOnHeaderClickListener(new PagerHeader.OnHeaderClickListener() {
                @Override
                public void onHeaderClick(int position) {
                    pager.setCurrentItem(position, true);
                }
            });
        }
    }

    public void addPage(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
        if (header != null) {
            header.addTab(title);
        }
        // Called after both lists have grown, so getCount and getPageTitle already see the new
        // page, e.g. the third addPage makes getCount return 3.
        notifyDataSetChanged();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (header != null) {
            header.onPageScrolled(position, positionOffset);
        }
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        if (header != null) {
            header.setDisplayedPage(position);
        }
        super.onPageSelected(position);
    }
}
