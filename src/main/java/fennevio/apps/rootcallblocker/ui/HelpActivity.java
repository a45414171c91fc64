package fennevio.apps.rootcallblocker.ui;

import android.os.Bundle;
import android.view.View;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.utils.PreloadHelper;

import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.ui.widget.ExActionBarActivity;

/**
 * Help screen whose action bar icon closes it. Every lifecycle callback is passed on to
 * PreloadHelper.
 */
@LayoutId(value = "R.layout.help_activity")
public class HelpActivity extends ExActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		actionBar.setIcon(AppResources.DrawableRes.ic_action_bar_logo);
		actionBar.setBackButtonVisible(true);

		actionBar.setOnIconClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HelpActivity.this.finish();
			}
		});

        PreloadHelper.onActivityCreated();
	}

    @Override
    public void onPause() {
        // PreloadHelper hears of a pause before super.onPause() and of a resume only after
        // super.onResume(), so its notices bracket the platform's own work.
        PreloadHelper.onActivityPaused();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        PreloadHelper.onActivityResumed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        PreloadHelper.onStateSaved();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        PreloadHelper.onStateRestored();
    }
}
