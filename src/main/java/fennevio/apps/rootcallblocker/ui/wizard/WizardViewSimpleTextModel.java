/*
 * A wizard page that shows a title and body text, hides the content layout's button, and makes the
 * back button read "back" when shown. Both texts are written to the saved state and read back in
 * onViewStateRestored. onCreated also calls onViewStateRestored before it sets the body text.
 */
package fennevio.apps.rootcallblocker.ui.wizard;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import fennevio.apps.rootcallblocker.AppResources;
import tiny.lib.misc.context.AppContext;

public class WizardViewSimpleTextModel extends WizardPageModel {

    public WizardViewSimpleTextModel() {

    }

    private CharSequence titleText;
    private CharSequence bodyText;

    @Override
    public void onShow() {
        super.onShow();
        WizardPager wiz = this.getWizard();
        // Overrides the exit label that onPageSelected sets at position 0, since onShow runs after
        // that label is set.
        wiz.setBackButtonText(AppContext.context.getString(AppResources.string.back));
    }

    @Override
    protected void onCreated(Bundle bundle) {
        super.onCreated(bundle);
        this.setContent(AppResources.layout.wizard_simple_text_content);
        this.setTitle(this.titleText);
        // The body text set below therefore comes from the restored bundle when the page is
        // recreated.
        if (bundle != null)
            this.onViewStateRestored(bundle);
        ((TextView) this.findViewByIdEx(AppResources.id.text)).setText(this.bodyText);
        ((TextView) this.findViewByIdEx(AppResources.id.button)).setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putCharSequence("title", this.titleText);
        state.putCharSequence("text", this.bodyText);
    }

    @Override
    public void onViewStateRestored(Bundle bundle) {
        super.onViewStateRestored(bundle);
        if (bundle != null) {
            this.titleText = bundle.getCharSequence("title");
            this.bodyText = bundle.getCharSequence("text");
        }
    }
}
