/*
 * Draws a tab strip for a pager in a single view and turns taps into page numbers. Titles added by
 * addTab are laid out in equal columns across the width. onPageScrolled and setDisplayedPage move
 * a fractional scrollPosition that places the indicator, but only setDisplayedPage changes which
 * title gets the active color. Each setter stores its value and calls invalidate, so onDraw
 * rebuilds the whole strip from the fields on every frame.
 */
package tiny.lib.misc.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab strip drawn in one view: the page titles side by side in equal columns, an indicator under
 * the current tab that follows the pager's scroll, a bar along the bottom, a shadow along the top
 * and fading edges at both ends. Tapping a column reports its page.
 */
public class ViewPagerHeader extends View implements PagerHeader {
    /**
     * A title's index is both its page and its column; null titles are allowed and drawn as empty.
     */
    private final List<CharSequence> titles = new ArrayList<CharSequence>();
    /**
     * Centered alignment makes the x given to drawText the middle of a column.
     */
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared by the indicator, bar, shadow and fading edges; its shader changes between fills.
     */
    private final Paint paint = new Paint();
    /**
     * Pixels per dp; every size in onDraw and onMeasure is a dp count times this.
     */
    private final float density;

    private int activeTextColor = Color.WHITE;
    private int inActiveTextColor = Color.GRAY;
    private int tabColor = Color.WHITE;
    private int fadingEdgeColor = Color.BLACK;
    private boolean bottomBarVisible = true;
    private boolean tabVisible = true;
    private boolean topShadowVisible = true;

    private int currentPage;
    /**
     * Left edge of the indicator in columns, e.g. 2.25 when a quarter of the way from page 2 to
     * page 3.
     */
    private float scrollPosition;
    private OnHeaderClickListener headerClickListener;

    public ViewPagerHeader(Context context) {
        this(context, null);
    }

    public ViewPagerHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewPagerHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = getResources().getDisplayMetrics().density;
        textPaint.setTextAlign(Paint.Align.CENTER);
        // 14sp converted to pixels, so the text follows the user's font scale.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics()));
    }

    public void setActiveTextColor(int color) {
        activeTextColor = color;
        invalidate();
    }

    public void setInActiveTextColor(int color) {
        inActiveTextColor = color;
        invalidate();
    }

    public void setTabColor(int color) {
        tabColor = color;
        invalidate();
    }

    public void setFadingEdgeColor(int color) {
        fadingEdgeColor = color;
        invalidate();
    }

    public void setBottomBarVisible(boolean visible) {
        bottomBarVisible = visible;
        invalidate();
    }

    public void setTabVisible(boolean visible) {
        tabVisible = visible;
        invalidate();
    }

    public void setTopShadowVisible(boolean visible) {
        topShadowVisible = visible;
        invalidate();
    }

    @Override
    public void addTab(CharSequence title) {
        titles.add(title);
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float offset) {
        // E.g. position 1 and offset 0.5 give 1.5, which puts the indicator halfway between tabs 1
        // and 2. currentPage is left alone, so title colors do not change mid-scroll.
        scrollPosition = position + offset;
        invalidate();
    }

    @Override
    public void setDisplayedPage(int page) {
        currentPage = page;
        // Also snaps the indicator to the page, ending any part-way position left by
        // onPageScrolled.
        scrollPosition = page;
        invalidate();
    }

    @Override
    public void setOnHeaderClickListener(OnHeaderClickListener listener) {
        headerClickListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 48dp is the preferred height, which resolveSize keeps unless the height spec is exact or
        // allows less.
        final int wanted = (int) (48 * density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no tabs, touches are not consumed and pass to the views behind.
        if (titles.isEmpty()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Column under the finger is x * count / width, truncated: width 300, 3 tabs and x 250
            // give 750 / 300 = 2. The min sends an x at or past the right edge to the last page.
            final int page = Math.min(titles.size() - 1, (int) (event.getX() * titles.size() / getWidth()));
            if (headerClickListener != null) {
                headerClickListener.onHeaderClick(page);
            }
        }
        // Every event is consumed, the down event included, so this view keeps getting the gesture
        // and sees its ACTION_UP.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        final int count = titles.size();

        if (count > 0) {
            final float column = (float) width / count;
            // Ascent is negative and descent positive, so their mean is the glyph box's middle
            // relative to the baseline. E.g. height 48, ascent -13 and descent 3 give 24 + 5 = 29.
            final float baseline = height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
            for (int i = 0; i < count; i++) {
                textPaint.setColor(i == currentPage ? activeTextColor : inActiveTextColor);
                // The title is cut with an ellipsis to the column minus 8dp, leaving 4dp clear on
                // each side.
                final CharSequence title = TextUtils.ellipsize(titles.get(i) == null ? "" : titles.get(i),
                        new android.text.TextPaint(textPaint), column - 8 * density, TextUtils.TruncateAt.END);
                canvas.drawText(title, 0, title.length(), column * i + column / 2f, baseline, textPaint);
            }
            if (tabVisible) {
                // Clears any gradient left on the shared paint, since a shader would override the
                // solid color.
                paint.setShader(null);
                paint.setColor(tabColor);
                // E.g. column 100 and scrollPosition 1.5 give a 4dp-tall bar from x 150 to 250.
                final float left = column * scrollPosition;
                canvas.drawRect(left, height - 4 * density, left + column, height, paint);
            }
        }

        if (bottomBarVisible) {
            paint.setShader(null);
            paint.setColor(tabColor);
            // A 1dp line, drawn even when there are no tabs.
            canvas.drawRect(0, height - density, width, height, paint);
        }

        if (topShadowVisible) {
            paint.setShader(new LinearGradient(0, 0, 0, 4 * density, 0x55000000, 0, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, 4 * density, paint);
        }

        // The edges are drawn last, so they lie over the titles and the indicator.
        final float edge = 16 * density;
        // Same color with alpha cleared, so each gradient fades the color itself rather than
        // toward black.
        final int transparent = fadingEdgeColor & 0x00ffffff;
        paint.setShader(new LinearGradient(0, 0, edge, 0, fadingEdgeColor, transparent, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, edge, height, paint);
        paint.setShader(new LinearGradient(width - edge, 0, width, 0, transparent, fadingEdgeColor, Shader.TileMode.CLAMP));
        canvas.drawRect(width - edge, 0, width, height, paint);
        paint.setShader(null);
    }
}
