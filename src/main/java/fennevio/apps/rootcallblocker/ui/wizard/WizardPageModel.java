/*
 * Base fragment for one wizard step. It owns a title view and a content container, lets subclasses
 * replace the container's single child, and offers the onCreated hook to build content once the
 * view exists. The pager reference is set by WizardPager when the page is added or instantiated,
 * or is looked up lazily from a hosting WizardActivity. The click, show and skip hooks do nothing
 * by default, so a page overrides only the ones it needs.
 */
package fennevio.apps.rootcallblocker.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fennevio.apps.rootcallblocker.ui.WizardActivity;

import tiny.lib.misc.annotations.ViewId;
import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.app.ExFragment;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.view.LayoutParamsBuilder;

@LayoutId("R.layout.wizard_page_item_ns")
public class WizardPageModel extends ExFragment {

    @ViewId("R.id.wizardPageTitle")
    private TextView wizardPageTitle;

    @ViewId("R.id.wizardPageMainContent")
    private ViewGroup wizardPageMainContent;

    private WizardPager mWizardPager;
    private boolean isCreated;

    public WizardPageModel() {
        super();
    }

    public WizardPageModel(Bundle arguments) {
        super(arguments);
    }

    /**
     * Caches the first non-null result. It returns null when setWizard was never called and the
     * host is not a WizardActivity.
     */
    protected WizardPager getWizard() {
        if (this.mWizardPager == null)
            if (this.getActivity() instanceof WizardActivity)
                this.mWizardPager = ((WizardActivity) this.getActivity()).wizard;
        return this.mWizardPager;
    }

    void setWizard(WizardPager paramWizardPager) {
        this.mWizardPager = paramWizardPager;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onCreated runs after the fragment's view exists, so subclasses can call setTitle and
        // setContent from it.
        this.onCreated(savedInstanceState);
    }

    protected void onCreated(Bundle bundle) {
    }

    protected void setTitle(CharSequence title) {
        this.wizardPageTitle.setText(title);
    }

    protected void setTitle(int resId) {
        String title = null;
        // Resource id 0 clears the title instead of looking up a string.
        if (resId != 0)
            title = AppContext.context.getString(resId);
        this.setTitle(title);
    }

    protected void setContent(View paramView) {
        // Removing first keeps at most one content view, so each call replaces the previous one.
        this.wizardPageMainContent.removeAllViews();
        this.wizardPageMainContent.addView(paramView, LayoutParamsBuilder.create(LayoutParamsBuilder.widthMode, LayoutParamsBuilder.heightMode).params);
    }

    protected void setContent(int paramInt) {
        // The layout is inflated against the container for its layout params but not attached;
        // setContent(View) attaches it.
        this.setContent(LayoutInflater.from(this.getActivity()).inflate(paramInt, this.wizardPageMainContent, false));
    }

    protected TextView getTitleView() {
        return this.wizardPageTitle;
    }

    /**
     * Returning true tells the pager the click was handled, so the pager does not move to another
     * page.
     */
    public boolean onBackClicked() {
        return false;
    }

    public boolean onNextClicked() {
        return false;
    }

    public void onShow() {
    }

    /**
     * When this returns true, the pager steps over the page in both directions.
     */
    public boolean shouldSkip() {
        return false;
    }
}
