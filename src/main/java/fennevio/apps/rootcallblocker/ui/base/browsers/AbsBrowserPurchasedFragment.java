/*
 * Adds a purchase gate on top of the entry browser. A "not purchased" overlay is shown or hidden
 * from AppConfig.isLicensed2() when the view is created and again on every
 * "purchase_state_changed" event from the EventBus. Select-all only works while licensed, and the
 * buy button starts a purchase through AppConfig.
 */
package fennevio.apps.rootcallblocker.ui.base.browsers;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import fennevio.apps.rootcallblocker.utils.AppConfig;

import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.annotations.ViewId;
import tiny.lib.misc.utils.EventBus;

@LayoutId("R.layout.browser_purchased_fragment")
public abstract class AbsBrowserPurchasedFragment extends AbsBrowserFragment implements EventBus.Listener {
    @ViewId("R.id.flNotPurchased")
    FrameLayout flNotPurchased;

    @ViewId(value = "R.id.btnBuy", clickable = true)
    Button btnBuy;

    /* Constructors */
    public AbsBrowserPurchasedFragment() {
    }

    public AbsBrowserPurchasedFragment(Bundle args) {
        super(args);
    }

    protected void setPurchasedViews(boolean purchased) {
        flNotPurchased.setVisibility(purchased ? View.GONE : View.VISIBLE);
    }

    /* Overrides */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Subscribes before setting the overlay, so later purchase changes update the views
        // without recreating the fragment.
        EventBus.subscribe(this, "purchase_state_changed");
        setPurchasedViews(AppConfig.isLicensed2());
    }

    @Override
    public void toggleSelectAll() {
        // Without a licence select-all does nothing; single row clicks still go through the base
        // class.
        if (AppConfig.isLicensed2())
            super.toggleSelectAll();
    }

    @Override
    public void onClick(View v) {
        // The buy button has its own action; every other click falls through to the base handler.
        if (v == btnBuy)
            AppConfig.requestPurchase2();
        else
            super.onClick(v);
    }

    @Override
    public void onEvent(String event, Object... params) {
        // Other event names are ignored; only the purchase state refreshes the overlay.
        if ("purchase_state_changed".equals(event))
            setPurchasedViews(AppConfig.isLicensed2());
    }
}
