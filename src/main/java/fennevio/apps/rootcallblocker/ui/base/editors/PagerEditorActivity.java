/*
 * Editor activity that shows its pages in a ViewPager. It turns the action bar icon into a Done
 * button that runs validateAndFinish. It picks a single, double or multi page layout from the page
 * count. Once the stub is inflated it adds each page's fragment to a pager adapter. Page visits
 * are recorded both when a page is shown by code and when the user swipes to it.
 */
package fennevio.apps.rootcallblocker.ui.base.editors;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import fennevio.apps.rootcallblocker.AppResources;

import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.app.PagerFragmentAdapter;
import tiny.lib.misc.app.view.PagerHeader;

@LayoutId("R.layout.pager_editor_activity")
public abstract class PagerEditorActivity<V> extends StubEditorActivity<V> implements ViewPager.OnPageChangeListener {
    protected ViewPager viewPager;
    protected PagerHeader pagerHeader;
    protected PagerFragmentAdapter pagerAdapter;

    @Override
    protected final void setupActionBar(Bundle savedInstanceState) {
        super.setupActionBar(savedInstanceState);
        // Without an action bar the Done button is not set up, so the editor can only be finished
        // by other means.
        if (actionBar == null)
            return;

        actionBar.setIcon(AppResources.DrawableRes.btn_ab_select_done);
        actionBar.setIconClickable(true);
        actionBar.setTitleVisible(false);
        actionBar.setIconText(AppResources.StringIds.doneUpper);
        actionBar.setOnIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndFinish();
            }
        });
    }

    @Override
    protected final int getLayoutId() {
        // Depends on the pages already being listed, which onCreate ensures. For example, 3 pages
        // give the multi layout, 2 the double, and 1 or 0 the single layout.
        final int pageCount = getPageCount();
        if (pageCount > 2)
            return AppResources.LayoutRes.pager_editor_activity_multi;
        else if (pageCount > 1)
            return AppResources.LayoutRes.pager_editor_activity_double;
        else
            return AppResources.LayoutRes.pager_editor_activity_single;
    }

    @Override
    protected final void onInflated(View root) {
        super.onInflated(root);

        viewPager = (ViewPager) root.findViewById(AppResources.IdRes.viewPager);
        pagerHeader = (PagerHeader) root.findViewById(AppResources.IdRes.pagerHeader);

        // A layout without a pager leaves the adapter null, and then addPage and showPage only
        // update the visit flags.
        if (viewPager != null) {
            pagerAdapter = new PagerFragmentAdapter(this, viewPager, pagerHeader);
            // Registers this activity so swiping to a page marks it visited.
            pagerAdapter.pageChangeListener = this;
            viewPager.setAdapter(pagerAdapter);
        }
    }

    @Override
    protected final void addPage(EditorPage<V> page) {
        if (pagerAdapter != null)
            pagerAdapter.addPage((Fragment) page, page.getTitle());
    }

    @Override
    protected final void goToPage(int position) {
        // Validation failures use the same path as completeness failures, so the failing page is
        // also marked visited.
        showPage(position);
    }

    @Override
    protected final void showPage(int position) {
        super.showPage(position);
        // Switches the visible page after the base class has marked it visited.
        if (viewPager != null) {
            viewPager.setCurrentItem(position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int status) {
    }

    @Override
    public void onPageSelected(int position) {
        // A page reached by swiping is marked visited, just as one shown by code.
        final EditorPage<V> page = getPage(position);
        page.markVisited();
    }

    public final void goToSecondPage() {
        // Jumps to index 1 with animation; this expects a pager holding at least two pages.
        viewPager.setCurrentItem(1, true);
    }
}
