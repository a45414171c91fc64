package tiny.lib.misc.app.view;

/**
 * A row of tabs that names the pages of a ViewPager.
 */
public interface PagerHeader {

    interface OnHeaderClickListener {
        void onHeaderClick(int position);
    }

    /**
     * Adds the tab of the next page.
     */
    void addTab(CharSequence title);

    /**
     * Follows the pager while it scrolls: position is the left page, offset in [0, 1).
     */
    void onPageScrolled(int position, float offset);

    void setDisplayedPage(int page);

    void setOnHeaderClickListener(OnHeaderClickListener listener);
}
