/*
 * A frame layout that hosts the wizard: a view pager of WizardPageModel fragments, a progress bar,
 * back and next buttons, and a status line. Pages are registered with addPage, which also hands
 * each page this pager, and the adapter attaches the pager again whenever it instantiates a page.
 * currentIndex is the shared cursor. The button handlers move it forward or back, skipping pages
 * whose shouldSkip is true, and onPageSelected sets it to the page actually shown. Stepping past
 * the last page reports onWizardFinished, and stepping back from the first page reports
 * onWizardCancelled, to an optional listener.
 */
package fennevio.apps.rootcallblocker.ui.wizard;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fennevio.apps.rootcallblocker.AppResources;

import java.util.ArrayList;
import java.util.List;

import tiny.lib.misc.app.PagerAdapterBase;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.utils.StringUtils;

public class WizardPager extends FrameLayout {

    public interface WizardListener {
        void onWizardFinished();

        void onWizardCancelled();
    }

    public final class PageAdapter extends PagerAdapterBase {

        public PageAdapter(FragmentActivity activity, ViewPager pager) {
            super(activity, pager);
        }

        // update the wizard
        @Override
        public final Object instantiateItem(ViewGroup viewgroup, int position) {
            Object o = super.instantiateItem(viewgroup, position);
            if (o instanceof WizardPageModel)
                ((WizardPageModel) o).setWizard(WizardPager.this);
            return o;
        }

        @Override
        public final void onPageSelected(int position) {
            super.onPageSelected(position);
            // Keeps the cursor in step with swipes as well as button moves. The button labels are
            // reset before the page's onShow, so a page can override them there.
            WizardPager.this.currentIndex = position;
            progressBar.setProgress(position);
            nextButton.setText(AppResources.string.next);
            backButton.setText(position <= 0 ? AppResources.string.exit : AppResources.string.back);
            // Assumes that adapter positions follow the order in which pages were added.
            pages.get(position).onShow();
        }
    }

    public WizardPager(Context context) {
        super(context);
        this.init();
    }

    public WizardPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public WizardPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    private void init() {
        this.pages = new ArrayList();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child views exist only after this inflation, so the button and status setters work
        // only once onFinishInflate has run.
        LayoutInflater.from(this.getContext()).inflate(AppResources.layout.wizard_pager_main, this, true);
        this.viewPager = (WizardViewPager) this.findViewById(AppResources.id.wizardViewPager);
        this.progressBar = (ProgressBar) this.findViewById(AppResources.id.wizardProgressBar);
        this.backButton = (Button) this.findViewById(AppResources.id.wizardButtonBack);
        this.nextButton = (Button) this.findViewById(AppResources.id.wizardButtonNext);
        this.statusText = (TextView) this.findViewById(AppResources.id.wizardButtonStatusText);
        this.statusText.setVisibility(View.GONE);
        // With currentIndex at its initial 0, this shows the exit label.
        this.backButton.setText(this.getStep() == 0 ? AppResources.string.exit : AppResources.string.back);
        this.backButton.setOnClickListener(new OnClickListener() {
            public final void onClick(View v) {
                if (!WizardPager.this.getCurrentPage().onBackClicked())
                    WizardPager.this.goToPreviousPage();
            }
        });
        this.nextButton.setOnClickListener(new OnClickListener() {
            public final void onClick(View v) {
                // Example: on page 1 of 4 with page 2 skippable, the loop moves the cursor to 2,
                // skips it, then shows page 3. From the last page, or when every later page is
                // skipped, the loop breaks and the listener is told the wizard finished.
                if (!WizardPager.this.getCurrentPage().onNextClicked()) {
                    do {
                        if (WizardPager.this.currentIndex >= WizardPager.this.pages.size() - 1)
                            break;
                        ++WizardPager.this.currentIndex;
                        if (WizardPager.this.pages.get(WizardPager.this.currentIndex).shouldSkip())
                            continue;
                        WizardPager.this.showPage(WizardPager.this.currentIndex);
                        return;
                    } while (true);
                    if (WizardPager.this.wizardListener != null)
                        WizardPager.this.wizardListener.onWizardFinished();
                }
            }
        });
    }

    private WizardPageModel getCurrentPage() {
        return this.pages.get(this.currentIndex);
    }

    /**
     * Lets code outside the layout trigger the same behavior as the back button.
     */
    public final void goBack() {
        if (!this.getCurrentPage().onBackClicked())
            this.goToPreviousPage();
    }

    private int getStep() {
        return this.currentIndex;
    }

    private void goToPreviousPage() {
        // Mirrors the next loop. If every earlier page is skippable, the cursor ends at 0 and the
        // wizard is reported cancelled without the view moving.
        while (this.currentIndex > 0) {
            --this.currentIndex;
            if (this.pages.get(this.currentIndex).shouldSkip())
                continue;
            this.showPage(this.currentIndex);
            return;
        }
        if (this.wizardListener != null)
            this.wizardListener.onWizardCancelled();
    }

    public void setBackButonEnabled(boolean enabled) {
        this.backButton.setEnabled(enabled);
    }

    public void setNextButtonEnabled(boolean enabled) {
        this.nextButton.setEnabled(enabled);
    }

    public final void addPage(WizardPageModel paramWizardPageModel) {
        paramWizardPageModel.setWizard(this);
        this.pages.add(paramWizardPageModel);
    }

    public void setStatusText(String text) {
        // Null or empty text hides the status line instead of showing a blank row.
        if (StringUtils.isEmpty(text)) {
            this.statusText.setVisibility(View.GONE);
            return;
        }
        this.statusText.setVisibility(View.VISIBLE);
        this.statusText.setText(text);
    }

    public void setStatusText(int res) {
        String text = null;
        if (res != 0)
            text = AppContext.context.getString(res);
        this.setStatusText(text);
    }

    public final void showPage(int paramInt) {
        // Every page change clears the status line; a page that needs one sets it again, for
        // example in onShow.
        setStatusText((String) null);
        this.viewPager.setCurrentItem(paramInt, true);
    }

    public void setNextButtonText(CharSequence paramCharSequence) {
        this.nextButton.setText(paramCharSequence);
    }

    public void setBackButtonText(CharSequence paramCharSequence) {
        this.backButton.setText(paramCharSequence);
    }

    public void setWizardListener(WizardListener paramWizardListener) {
        this.wizardListener = paramWizardListener;
    }

    /**
     * Written by the button loops before the view pager settles, and by onPageSelected afterwards.
     */
    public int currentIndex;
    public WizardViewPager viewPager;

    public ProgressBar progressBar;
    Button backButton;
    private Button nextButton;
    public List<WizardPageModel> pages;
    public PageAdapter pagerAdapter;
    private WizardListener wizardListener;
    private TextView statusText;
}
