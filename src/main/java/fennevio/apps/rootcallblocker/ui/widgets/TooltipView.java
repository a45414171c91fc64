/*
 * Shows a rotating tip made of a title and a description. The tips come from a string resource
 * array of alternating title and description entries and are shuffled once per load. The Next
 * button steps through them and starts over after the last one. Clicking the title or expanded
 * frame shows or hides the description, and the first such click turns off the title marker
 * animation. Visibility comes from the show-tooltips setting, the suppressed flag, window focus
 * and an event-bus message whose first argument is a Boolean.
 */
package fennevio.apps.rootcallblocker.ui.widgets;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import tiny.lib.misc.utils.EventBus;

public class TooltipView extends LinearLayout implements View.OnClickListener, EventBus.Listener {

    private TextView titleView;
    private TextView descriptionView;
    private Button nextButton;
    private View titleFrame;
    private View expandedFrame;
    private TextView expandTextView;
    private boolean suppressed;
    private boolean expandedByUser;

    /**
     * Holds the title and description pairs in shuffled order. The iterator walks this list and is
     * restarted when it runs out.
     */
    private final List<Pair<String, String>> tooltips = new LinkedList<Pair<String, String>>();
    private Iterator<Pair<String, String>> tooltipIterator;

    public TooltipView(Context context) {
        super(context);
        init(context);

    }

    public TooltipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // onEvent is the handler for this identifier and reads args[0] as the visible flag.
        EventBus.getInstance().register(this, true, "TooltipView.VISIBILITY_CHANGED");

        loadTooltips(context.getResources().getStringArray(AppResources.ArrayRes.logs_tooltips), null);

        setOrientation(VERTICAL);

        // The views must exist before showNextTooltip, which writes into titleView and
        // descriptionView.
        initViews();

        // Now show the tip
        showNextTooltip();

    }

    private void loadTooltips(String[] aTooltips, String[] notRunningTooltips) {
        tooltips.clear();
        int i = 0;

        // Title and text pairs
        while (i < aTooltips.length) {
            // Arguments are evaluated left to right, so the even index is the title and the odd
            // index is the description. For example, {"A","a","B","b"} gives (A,a) and (B,b). The
            // array needs an even length.
            tooltips.add(new Pair<String, String>(aTooltips[i++], aTooltips[i++]));
        }
        Collections.shuffle(tooltips);

        // Extra tip is always shown after the shuffled ones
        if (notRunningTooltips != null) {
            // Only the first two entries are used. They are appended after the shuffle, so this
            // tip always comes last in each round.
            tooltips.add(new Pair<String, String>(notRunningTooltips[0], notRunningTooltips[1]));
        }

        // A fresh iterator is needed because the list was just changed. An iterator made before
        // the change would throw ConcurrentModificationException.
        tooltipIterator = tooltips.iterator();
    }

    public void setTooltips(String[] aTooltips) {
        updateTooltips(aTooltips, null);
    }

    public final void updateTooltips(String[] aTooltips, String[] notRunningTooltips) {
        loadTooltips(aTooltips, notRunningTooltips);
        showNextTooltip();

        // Unlike onEvent, this path respects the setting and the suppressed flag. It also keeps
        // the marker still once the user has expanded the tooltip.
        final boolean visible = AppConfig.isShowTooltips() && !suppressed;
        setVisibility(visible ? View.VISIBLE : View.GONE);
        animateTitleImage(visible && !expandedByUser);
    }

    /**
     * Initializes the views.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(AppResources.LayoutRes.tooltip_layout, this, true);

        titleFrame = findViewById(AppResources.IdRes.title_frame);
        expandedFrame = findViewById(AppResources.IdRes.tooltip_expanded_frame);
        titleView = (TextView) findViewById(AppResources.IdRes.title);
        descriptionView = (TextView) findViewById(AppResources.IdRes.description);
        nextButton = (Button) findViewById(AppResources.IdRes.btn_next);
        expandTextView = (TextView) findViewById(AppResources.IdRes.tv_expand);

        titleFrame.setOnClickListener(this);
        expandedFrame.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    private void animateTitleImage(boolean animate) {
        final ImageView marker = ((ImageView) findViewById(AppResources.IdRes.title_image));
        // The title image's drawable must be an AnimationDrawable, or this cast fails. Nothing
        // stops the animation: switching to one-shot lets a running animation end after its
        // current pass.
        final AnimationDrawable drawable = (AnimationDrawable) marker.getDrawable();
        if (animate) {
            drawable.setOneShot(false);
            drawable.start();
        } else {
            drawable.setOneShot(true);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean isFocused) {
        super.onWindowFocusChanged(isFocused);

        final boolean visible = isFocused && AppConfig.isShowTooltips() && !suppressed;
        // Losing focus leaves the visibility unchanged but still turns the marker animation off,
        // because visible is false.
        if (isFocused)
            setVisibility(visible ? View.VISIBLE : View.GONE);
        animateTitleImage(visible && !expandedByUser);

    }

    /**
     * Shows the next tooltip.
     */
    private void showNextTooltip() {

        if (!tooltips.isEmpty()) {
            // With three tips the order is 1, 2, 3, 1, 2 and so on. The list is not reshuffled on
            // restart, and an empty list shows nothing.
            if (tooltipIterator.hasNext()) {
                showTooltip(tooltipIterator.next());
            } else {
                // Reset iterator
                tooltipIterator = tooltips.iterator();
                showTooltip(tooltipIterator.next());
            }
        }

        // A single tip gets no Next button because stepping would show the same text again.
        showNextButton(tooltips.size() > 1);
    }

    /**
     * Shows the specified tooltip.
     *
     * @param tooltip The tooltip to show.
     */
    private void showTooltip(Pair<String, String> tooltip) {
        titleView.setText(tooltip.first);
        descriptionView.setText(tooltip.second);
    }

    /**
     * Shows or hides the Next Tooltip button.
     *
     * @param visible Whether to show the button or hide it.
     */
    private void showNextButton(boolean visible) {
        nextButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Expands or collapses the tooltip.
     */
    private void setExpanded(boolean expanded) {
        // The expanded frame and the expand hint are never visible together.
        expandedFrame.setVisibility(expanded ? View.VISIBLE : View.GONE);
        expandTextView.setVisibility(expanded ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (view == titleFrame || view == expandedFrame) {
            // Click -> toggle view
            expandedByUser = true;
            animateTitleImage(false);
            // Toggles based on the frame's current visibility, so each click flips it.
            setExpanded(!(expandedFrame.getVisibility() == View.VISIBLE));
        } else if (view == nextButton) {
            // Show next
            showNextTooltip();
        }

    }

    @Override
    public void onEvent(String identifier, Object... args) {

        // The identifier is not checked. This ignores the setting, the suppressed flag and
        // expandedByUser, and it fails if args[0] is not a Boolean.
        boolean visible = (Boolean) args[0];
        setVisibility(visible ? View.VISIBLE : View.GONE);
        animateTitleImage(visible);

    }


}
