package tiny.lib.misc.view;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Builds layout params. They start as FrameLayout.LayoutParams; weight() turns them into
 * LinearLayout.LayoutParams, the only kind that has a weight. Other containers convert them when
 * the view is added.
 */
public final class LayoutParamsBuilder {
    public static final int DEFAULT_WIDTH = ViewGroup.LayoutParams.MATCH_PARENT;
    public static final int DEFAULT_HEIGHT = ViewGroup.LayoutParams.WRAP_CONTENT;
    public static final int DEFAULT_SIZE = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * The width and height used for a page's content: full width, own height.
     */
    public static final int widthMode = ViewGroup.LayoutParams.MATCH_PARENT;
    public static final int heightMode = ViewGroup.LayoutParams.WRAP_CONTENT;

    public ViewGroup.LayoutParams params;

    private LayoutParamsBuilder(int width, int height) {
        params = new FrameLayout.LayoutParams(width, height);
    }

    public static LayoutParamsBuilder create(int width, int height) {
        return new LayoutParamsBuilder(width, height);
    }

    public static LayoutParamsBuilder of(int width, int height) {
        return create(width, height);
    }

    /**
     * DEFAULT_WIDTH by DEFAULT_HEIGHT.
     */
    public static LayoutParamsBuilder create() {
        return create(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    public static LayoutParamsBuilder createDefault() {
        return create();
    }

    public LayoutParamsBuilder weight(float weight) {
        params = new LinearLayout.LayoutParams(params.width, params.height, weight);
        return this;
    }
}
