package fennevio.apps.rootcallblocker.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.ui.wizard.WebViewPage;
import fennevio.apps.rootcallblocker.utils.PreloadHelper;

import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.utils.IntentUtils;
import tiny.lib.ui.widget.ExActionBarActivity;

/**
 * Help screen whose action bar icon closes it. The WebViewPage of its layout shows the help page
 * that the intent's help:// uri names. Every lifecycle callback is passed on to PreloadHelper.
 */
@LayoutId(value = "R.layout.help_activity")
public class HelpActivity extends ExActionBarActivity {

	/**
	 * The page to show travels as the intent's data, a uri like help://topic#anchor.
	 */
	public static Intent createIntent(Uri uri) {
		return IntentUtils.forActivity(HelpActivity.class).setData(uri);
	}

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

		((WebViewPage) getSupportFragmentManager().findFragmentById(R.id.help_page))
				.setContentUrl(getIntent().getDataString());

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
