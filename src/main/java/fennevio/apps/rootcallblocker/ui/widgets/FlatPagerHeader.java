/*
 * Draws a horizontal row of equal-width pager tabs. Each tab has a label and an "active" indicator
 * whose alpha cross-fades as the pager scrolls. Tabs must be added in page order, because a tab's
 * position is its index. onPageScrolled tracks the settled page in currentPage, and a tab click
 * only reports its position to the registered listener.
 */
package fennevio.apps.rootcallblocker.ui.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tiny.lib.log.Logger;
import com.nineoldandroids.view.ViewHelper;
import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.annotations.ViewId;
import tiny.lib.misc.app.ViewHolderBase;
import tiny.lib.misc.app.view.PagerHeader;
import tiny.lib.misc.view.LayoutParamsBuilder;

public class FlatPagerHeader extends LinearLayout implements View.OnClickListener, PagerHeader {
	@LayoutId(value = "R.layout.two_item_header_item")
	protected class Tab extends ViewHolderBase {
		@ViewId(value = "R.id.text")	    TextView text;
		@ViewId(value = "R.id.active")	View active;
		final int position;

        public Tab(int position) {
            super(FlatPagerHeader.this.getContext(), FlatPagerHeader.this);
            this.position = position;
            ViewHelper.setAlpha(active, (position == 0) ? 1.0F : 0.0F);
        }
	}

	private PagerHeader.OnHeaderClickListener headerClickListener;
    private int currentPage;
    private ArrayList<Tab> tabs;

    @TargetApi(11)
    public FlatPagerHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public FlatPagerHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FlatPagerHeader(Context context) {
		super(context);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
        setBaselineAligned(false);

        tabs = new ArrayList<Tab>();
 	}

	@Override
	public final void addTab(CharSequence text) {
		// The position is the current list size, so the first tab added is page 0.
		Tab tab = new Tab(tabs.size());
		tab.text.setText(text);
        tab.root.setOnClickListener(FlatPagerHeader.this);
		addView(tab.root, generateDefaultLayoutParams());
		tabs.add(tab);
	}

    @Override
    public final void onPageScrolled(int position, float offset) {
        // Example moving forward: with currentPage=1, position=1 and offset=0.3, the target is 2
        // and the fraction is 0.3, so tab 2's alpha is 0.3 and tab 1's is 0.7. Example moving
        // back: with currentPage=1, position=0 and offset=0.8, the target is 0 and the fraction is
        // 0.2. An offset of 0 means the pager has settled, so the indicators snap and currentPage
        // moves.
        int target = (offset != 0 && currentPage <= position) ? position + 1 : position;

        float fraction = (currentPage > position) ? (1 - offset) : offset;

        if(offset != 0) {
            ViewHelper.setAlpha(tabs.get(target).active, fraction);
            ViewHelper.setAlpha(tabs.get(currentPage).active, 1 - fraction);
        } else {
            ViewHelper.setAlpha(tabs.get(position).active, 1);
            if(currentPage != position)
                ViewHelper.setAlpha(tabs.get(currentPage).active, 0f);

            currentPage = position;
        }
    }

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		// A width of 0 with weight 1 makes every tab take an equal share of the row.
		return (LayoutParams) LayoutParamsBuilder.create(0, LayoutParamsBuilder.DEFAULT_SIZE).weight(1).params;
	}

	@Override
    public void setOnHeaderClickListener(PagerHeader.OnHeaderClickListener listener) {
        headerClickListener = listener;
    }

    @Override
    public void setDisplayedPage(int page) {
        // Only logs; the indicators change through onPageScrolled, not here.
        Logger.debug("FlatPagerHeader", "setDisplayedPage(%s)", page);
    }

    @Override
    public void onClick(View v) {
        // A click on a view that maps to no Tab is ignored.
        Tab tab = (Tab) Tab.fromView(v);
        if(tab != null) {
            if (headerClickListener != null) {
                headerClickListener.onHeaderClick(tab.position);
                setDisplayedPage(tab.position);
            }
        }
    }
}
