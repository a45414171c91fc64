/*
 * Wizard screen for trying out the in-call widget. While the activity is started it shows the
 * InCallPopup with a callback, and it hides the popup on stop. The callback saves drag positions
 * into AppConfig, shows the popup again after each swipe, and reports mode changes, which
 * updateSwipeText turns into a TextSwitcher message. The Next button closes the screen.
 */
package fennevio.apps.rootcallblocker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.ui.base.BaseActivity;
import fennevio.apps.rootcallblocker.ui.widgets.InCallPopup;
import fennevio.apps.rootcallblocker.ui.widgets.RootSwipeWidget;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import fennevio.apps.rootcallblocker.utils.incall.InCallWidgetCallback;

import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.annotations.ViewId;
import tiny.lib.misc.utils.IntentUtils;

@LayoutId(value = "R.layout.in_call_wizard")
public class InCallWidgetSetupActivity extends BaseActivity {

	/**
	 * Mode whose message the switcher now shows; updateSwipeText compares it with the new mode to
	 * choose between an instant change and an animated one.
	 */
	private RootSwipeWidget.Mode swipeMode = RootSwipeWidget.Mode.None;

	@ViewId(id = "R.id.wizardTextSwitcher")
	TextSwitcher wizardTextSwitcher;

	@ViewId(id = "R.id.wizardPageTitle")
	TextView wizardPageTitle;

	@ViewId(id = "R.id.wizardPageMainContent")
	ScrollView wizardPageMainContent;

	@ViewId(id = "R.id.wizardButtonBar")
	RelativeLayout wizardButtonBar;

	@ViewId(id = "R.id.wizardButtonNext", clickListener = true)
	Button wizardButtonNext;

	public static Intent createIntent() {
		return IntentUtils.forActivity(InCallWidgetSetupActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wizardTextSwitcher.setCurrentText(getString(AppResources.StringIds.inCallWizardModeNone));
	}

	@Override
	public void onStart() {
		super.onStart();
		registerListener();
	}

	private void registerListener() {
		// Called on every start and again after each swipe ends, so the popup comes back for
		// another try.
		InCallPopup.InstanceHolder.instance.showWithDelay(inCallListener, Boolean.FALSE);
	}

	@Override
	public void onStop() {
		// Hiding the popup and resetting the text to None brings the screen back to the state
		// onCreate set up.
		InCallPopup.InstanceHolder.instance.hide();
		updateSwipeText(0, RootSwipeWidget.Mode.None);
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		if (wizardButtonNext == v) {
			finish();
			return;
		}
		super.onClick(v);
	}

	private final InCallWidgetCallback inCallListener = new InCallWidgetCallback.CallbackStub() {
		@Override
		public void onDragEnd(int side, int y_ratio) {
			// Only sides -1 and 1 save a Y ratio. Any other side value is dropped. Saved where
			// InCallPopup.showWithDelay reads it back: side 1 at the right Y, -1 at the left Y,
			// both at the right Y when the widgets move together.
			switch (AppConfig.isInCallMoveTogether() ? 1 : side) {
				case -1:
					AppConfig.setInCallLeftY(y_ratio);
					break;
				case 1:
					AppConfig.setInCallRightY(y_ratio);
					break;
			}
		}

		@Override
		public void onSwipeEnd(int side) {
			// Views and the popup are only touched through runOnUiThread, which runs the work at
			// once on the UI thread and queues it otherwise.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					registerListener();
				}
			});
		}

		@Override
		public void onModeChanged(final int state, final String swipe) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// valueOf needs swipe to be the exact name of a Mode constant; any other
					// string throws IllegalArgumentException.
					updateSwipeText(state, RootSwipeWidget.Mode.valueOf(swipe));
				}
			});
		}

		@Override
		public void onSwipeStateChanged(int state, String value) {
		}
	};

	private void updateSwipeText(int swipeState, RootSwipeWidget.Mode swipeMode) {

		String text = null;
		// An unlisted mode falls through to None, and the parameter is reset so that None is what
		// the field stores.
		switch (swipeMode) {
			case Drag:
				text = getString(AppResources.StringIds.inCallWizardModeDrag);
				break;
			case Swipe:
				// state 1 means the widget was swiped to the left
				if (1 == swipeState)
					text = getString(AppResources.StringIds.inCallWizardModeSwipeStateLeft);
				else
					text = getString(AppResources.StringIds.inCallWizardModeSwipeStateRight);
				break;
			default:
			case None:
				swipeMode = RootSwipeWidget.Mode.None;
				text = getString(AppResources.StringIds.inCallWizardModeNone);
				break;
		}

		if (null != text) {
			// The parameter shadows the field. With the same mode, the text is swapped without the
			// switcher's animation, so Swipe state 0 then 1 changes silently. A new mode, such as
			// Drag after None, animates in through setText.
			if (this.swipeMode == swipeMode)
				wizardTextSwitcher.setCurrentText(text);
			else
				wizardTextSwitcher.setText(text);
			this.swipeMode = swipeMode;
		}
	}

}
