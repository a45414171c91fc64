/*
 * Reads layout attributes from a style resource and applies them to views.
 * createLayoutParamsFromStyle builds LinearLayout.LayoutParams from width, height and an optional
 * weight. initLayoutFromStyle copies orientation, gravity, background, padding, clickability and
 * visibility onto a LinearLayout. The variants ending in 2 first resolve a theme attribute to a
 * style id through resolveThemeAttribute. Each TypedArray is recycled in a finally block, and
 * exceptions are logged rather than thrown.
 */
package tiny.lib.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import tiny.lib.log.Logger;

public final class StyleLayouts {

    /**
     * Indexed by the android:visibility enum value: 0 visible, 1 invisible, 2 gone.
     */
    private static final int[] VISIBILITY_FLAGS = {View.VISIBLE, View.INVISIBLE, View.GONE};

    @NonNull
    public static ViewGroup.LayoutParams createLayoutParamsFromStyle(@NonNull Context context, int styleId) {
        ViewGroup.LayoutParams params;
        TypedArray layoutArray = null;
        try {
            // There is no AttributeSet and defStyleAttr is 0, so values come from the style
            // styleId and the theme. Indices 0, 1 and 2 follow this array's order.
            layoutArray = context.obtainStyledAttributes(null, new int[]{
                    android.R.attr.layout_width,
                    android.R.attr.layout_height,
                    android.R.attr.layout_weight
            }, 0, styleId);
            // Weight is passed only when the style sets it; otherwise the two-argument constructor
            // leaves it at 0. A missing width or height falls back to WRAP_CONTENT, so a style
            // with only layout_weight=1 gives WRAP_CONTENT by WRAP_CONTENT with weight 1.
            if (layoutArray.hasValue(2)) {
                params = new LinearLayout.LayoutParams(layoutArray.getLayoutDimension(0, ViewGroup.LayoutParams.WRAP_CONTENT),
                        layoutArray.getLayoutDimension(1, ViewGroup.LayoutParams.WRAP_CONTENT),
                        layoutArray.getFloat(2, -1));
            } else {
                params = new LinearLayout.LayoutParams(layoutArray.getLayoutDimension(0, ViewGroup.LayoutParams.WRAP_CONTENT),
                        layoutArray.getLayoutDimension(1, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        } catch (Exception e) {
            // Any exception while reading is logged and answered with WRAP_CONTENT in both
            // directions.
            Logger.error("createLayoutParamsFromStyle()", e);
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } finally {
            // Recycled on every path. An exception during recycle is swallowed so it cannot
            // replace the params being returned.
            if (layoutArray != null) {
                try {
                    layoutArray.recycle();
                } catch (Exception ignore) {
                }
            }
        }
        return params;
    }

    /**
     * createLayoutParamsFromStyle with a theme attribute (StyleApplier.Attrs): the style the theme
     * names under it is resolved first and then read as a style resource.
     */
    @NonNull
    public static ViewGroup.LayoutParams createLayoutParamsFromStyle2(@NonNull Context context, int styleAttr) {
        // If the theme lacks the attribute the style id is 0, and a defStyleRes of 0 supplies no
        // values, so every default applies.
        return createLayoutParamsFromStyle(context, resolveThemeAttribute(context, styleAttr, 0));
    }

    /**
     * initLayoutFromStyle with a theme attribute, as createLayoutParamsFromStyle2.
     */
    public static void initLayoutFromStyle2(@NonNull Context context, int styleAttr, @NonNull LinearLayout layout) {
        initLayoutFromStyle(context, resolveThemeAttribute(context, styleAttr, 0), layout);
    }

    @NonNull
    private static TypedArray obtainStyledArray(@NonNull Context context, int attr, int styleId) {
        // With one attribute per array, each value sits at index 0 and can be tested on its own.
        // The caller owns the array and must recycle it.
        return context.obtainStyledAttributes(null, new int[]{attr}, 0, styleId);
    }

    @NonNull
    public static TypedArray obtainStyledAttributes(@NonNull Context context, AttributeSet attrs, int attr) {
        return context.obtainStyledAttributes(attrs, new int[]{attr});
    }

    /**
     * Resolves attr in the context's theme, following references, and returns the resource id
     * reached. defaultResId is returned only when the theme does not define attr.
     */
    public static int resolveThemeAttribute(@NonNull Context context, int attr, int defaultResId) {
        int resId = defaultResId;
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            resId = value.resourceId;
        }
        return resId;
    }

    /**
     * TargetApi only silences the API check for setBackground; the SDK_INT test below falls back
     * to setBackgroundDrawable on older versions.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void initLayoutFromStyle(@NonNull Context context, int styleId, @NonNull LinearLayout layout) {

        TypedArray paddingArray = null;
        TypedArray paddingLeftArray = null;
        TypedArray paddingTopArray = null;
        TypedArray paddingRightArray = null;
        TypedArray paddingBottomArray = null;
        TypedArray gravityArray = null;
        TypedArray orientationArray = null;
        TypedArray backgroundArray = null;
        TypedArray visibilityArray = null;
        TypedArray clickableArray = null;

        try {
            paddingArray = obtainStyledArray(context, android.R.attr.padding, styleId);
            paddingLeftArray = obtainStyledArray(context, android.R.attr.paddingLeft, styleId);
            paddingTopArray = obtainStyledArray(context, android.R.attr.paddingTop, styleId);
            paddingRightArray = obtainStyledArray(context, android.R.attr.paddingRight, styleId);
            paddingBottomArray = obtainStyledArray(context, android.R.attr.paddingBottom, styleId);
            gravityArray = obtainStyledArray(context, android.R.attr.gravity, styleId);
            orientationArray = obtainStyledArray(context, android.R.attr.orientation, styleId);
            backgroundArray = obtainStyledArray(context, android.R.attr.background, styleId);
            visibilityArray = obtainStyledArray(context, android.R.attr.visibility, styleId);
            clickableArray = obtainStyledArray(context, android.R.attr.clickable, styleId);

            // Orientation and gravity are always set, so a style that omits them resets the layout
            // to HORIZONTAL and LEFT.
            layout.setOrientation(orientationArray.getInt(0, LinearLayout.HORIZONTAL));
            layout.setGravity(gravityArray.getInt(0, Gravity.LEFT));

            if (backgroundArray.hasValue(0)) {
                TypedValue background = new TypedValue();
                backgroundArray.getValue(0, background);
                // A background stored as a string is a file reference and is loaded as a drawable.
                // Any other type, such as a colour literal, is read with getColor.
                if (background.type == TypedValue.TYPE_STRING) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        layout.setBackgroundDrawable(backgroundArray.getDrawable(0));
                    } else {
                        layout.setBackground(backgroundArray.getDrawable(0));
                    }
                } else {
                    layout.setBackgroundColor(backgroundArray.getColor(0, Color.TRANSPARENT));
                }
            }

            // The general padding is applied to all four sides first. Each per-side value then
            // overrides it, defaulting to the padding just set, so padding 8px with paddingLeft
            // 16px gives 16, 8, 8, 8. Sides set by neither keep the layout's existing padding.
            if (paddingArray.hasValue(0)) {
                layout.setPadding(paddingArray.getDimensionPixelOffset(0, layout.getPaddingLeft()), paddingArray.getDimensionPixelOffset(0, layout.getPaddingTop()),
                        paddingArray.getDimensionPixelOffset(0, layout.getPaddingRight()), paddingArray.getDimensionPixelOffset(0, layout.getPaddingBottom()));
            }

            layout.setPadding(paddingLeftArray.getDimensionPixelOffset(0, layout.getPaddingLeft()), paddingTopArray.getDimensionPixelOffset(0, layout.getPaddingTop()),
                    paddingRightArray.getDimensionPixelOffset(0, layout.getPaddingRight()), paddingBottomArray.getDimensionPixelOffset(0, layout.getPaddingBottom()));
            // Clickable keeps its current value when the style does not set it.
            layout.setClickable(clickableArray.getBoolean(0, layout.isClickable()));
            if (visibilityArray.hasValue(0)) {
                layout.setVisibility(VISIBILITY_FLAGS[visibilityArray.getInt(0, 0)]);
            }
        } catch (Exception e) {
            // Steps after a failing one are skipped, so the layout keeps only the settings applied
            // before the exception.
            Logger.error("initLayoutFromStyle()", e);
        } finally {
            // Each array is recycled in its own try, so a failure in one does not stop the rest.
            // Arrays that were never obtained are still null and are skipped.
            if (backgroundArray != null) {
                try {
                    backgroundArray.recycle();
                } catch (Exception ignore) {
                }
            }
            if (gravityArray != null) {
                try {
                    gravityArray.recycle();
                } catch (Exception ignore) {
                }
            }
            if (orientationArray != null) {
                try {
                    orientationArray.recycle();
                } catch (Exception ignore) {
                }
            }
            if (paddingArray != null) {
                try {
                    paddingArray.recycle();
                } catch (Exception ignore) {
                }
            }
            if (paddingBottomArray != null) {
                try {
                    paddingBottomArray.recycle();
                } catch (Exception ignore) {
                }
            }
            if (paddingLeftArray != null) {
                try {
                    paddingLeftArray.recycle();
                } catch (Exception ignore) {
                }
            }
            if (paddingRightArray != null) {
                try {
                    paddingRightArray.recycle();
                } catch (Exception ignore) {
                }
            }
            if (paddingTopArray != null) {
                try {
                    paddingTopArray.recycle();
                } catch (Exception ignore) {
                }
            }
            if (visibilityArray != null) {
                try {
                    visibilityArray.recycle();
                } catch (Exception ignore) {
                }
            }
            if (clickableArray != null) {
                try {
                    clickableArray.recycle();
                } catch (Exception ignore) {
                }
            }
        }
    }
}
