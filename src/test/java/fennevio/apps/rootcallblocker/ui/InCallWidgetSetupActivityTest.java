/*
 * Runs the in-call widget setup screen with root granted and drives the two swipe widgets it shows
 * through the window manager. `await` polls a condition while idling the main looper. `widgets`
 * waits until exactly two measured widgets exist, and `touch` runs each event on the widget's own
 * thread and waits for it. The test drags a widget to a new height and checks that a short
 * sideways pull slides back. It also checks that after stop and start the widgets come back at the
 * dragged height.
 */
package fennevio.apps.rootcallblocker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import fennevio.apps.rootcallblocker.ui.widgets.RootSwipeWidget;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import tiny.lib.misc.root.host.RootHost;

@RunWith(RobolectricTestRunner.class)
public class InCallWidgetSetupActivityTest {

	private static void await(Callable<Boolean> done) throws Exception {
		boolean met = done.call();
		// Up to 250 polls 20 ms apart, about five seconds, idling the main looper between them;
		// the condition is also checked once before the first wait.
		for (int i = 0; i < 250 && !met; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
			met = done.call();
		}
		assertTrue(met);
	}

	/** The widgets the in-call service shows, once laid out. */
	private static List<RootSwipeWidget> widgets() throws Exception {
		List<RootSwipeWidget> widgets = new ArrayList<>();
		await(() -> {
			widgets.clear();
			for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
				// Only measured widgets count, so a view that is added but not yet laid out is
				// skipped; the list is rebuilt on each poll.
				if (view instanceof RootSwipeWidget && view.getMeasuredWidth() > 0) {
					widgets.add((RootSwipeWidget) view);
				}
			}
			return widgets.size() == 2;
		});
		return widgets;
	}

	private static int y(RootSwipeWidget widget) {
		return ((WindowManager.LayoutParams) widget.getLayoutParams()).y;
	}

	/** A finger on the widget, on the thread that shows it (the root process). */
	private static void touch(RootSwipeWidget widget, int action, int x, int y) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// Posted to the widget's handler so onTouchEvent runs where the view lives; the latch
		// blocks the test until it has run and fails after five seconds.
		widget.post(() -> {
			MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
			widget.onTouchEvent(event);
			event.recycle();
			done.countDown();
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void draggedPositionIsKeptLetGoButtonSlidesBackAndHintFollowsMode() throws Exception {
		// Set before setup so the screen starts with root mode on, root requested and root
		// granted.
		System.setProperty(RootHost.PROPERTY_ROOT, "grant");
		AppConfig.setRootMode(true);
		AppConfig.setRootRequested(true);
		ActivityController<InCallWidgetSetupActivity> controller = Robolectric.buildActivity(InCallWidgetSetupActivity.class).setup();
		InCallWidgetSetupActivity setup = controller.get();

		RootSwipeWidget widget = widgets().get(0);
		int y = y(widget);
		touch(widget, MotionEvent.ACTION_DOWN, 0, y);
		// Holding past the long-press timeout switches the widget to drag mode, which the wizard
		// text must then show.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
		await(() -> setup.getString(fennevio.apps.rootcallblocker.R.string.inCallWizardModeDrag)
				.equals(((TextView) setup.wizardTextSwitcher.getCurrentView()).getText().toString()));
		// Moving 40 px down and lifting leaves the widget at y + 40, the height checked at the
		// end.
		touch(widget, MotionEvent.ACTION_MOVE, 0, y + 40);
		touch(widget, MotionEvent.ACTION_UP, 0, y + 40);

		// pulled out a little and let go, the button slides back
		int hidden = ((WindowManager.LayoutParams) widget.getLayoutParams()).x;
		touch(widget, MotionEvent.ACTION_DOWN, 0, y + 40);
		// Pulling 60 px sideways moves the window out while the finger is down.
		touch(widget, MotionEvent.ACTION_MOVE, 60, y + 40);
		assertTrue(((WindowManager.LayoutParams) widget.getLayoutParams()).x > hidden);
		touch(widget, MotionEvent.ACTION_UP, 60, y + 40);
		// After release, waits up to 50 steps of 20 ms for x to return to the resting value.
		for (int i = 0; i < 50 && ((WindowManager.LayoutParams) widget.getLayoutParams()).x != hidden; i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		assertEquals(hidden, ((WindowManager.LayoutParams) widget.getLayoutParams()).x);

		// Stopping must remove every widget window; starting again must show each widget at the
		// dragged height, so the position survives a restart.
		controller.stop();
		await(() -> {
			for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
				if (view instanceof RootSwipeWidget) {
					return false;
				}
			}
			return true;
		});
		controller.start();
		for (RootSwipeWidget shown : widgets()) {
			assertEquals(y + 40, y(shown));
		}
	}
}
