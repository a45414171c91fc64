/*
 * Shows PatternDialog in confirm mode over HelpActivity, lays its window out by hand and drags
 * across LockPatternView with synthetic touch events. It follows the prompt through the first
 * drawing, a wrong second drawing with its one-second lockout, and a matching drawing that reaches
 * the listener and closes the dialog. Time moves only when the test idles the main looper by a
 * given amount.
 */
package tiny.lib.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.ui.HelpActivity;
import fennevio.apps.rootcallblocker.ui.PatternDialog;

@RunWith(RobolectricTestRunner.class)
public class LockPatternViewTest {

	/**
	 * In the confirm dialog a drag over the grid gives its cells in order (a dot passed on the way
	 * counts), a second drawing that differs is refused and the grid is locked for a second, and
	 * the first drawing again hands the dialog's listener PatternUtils' text of it.
	 */
	@Test
	public void drawnPatternIsCheckedAgainstTheFirstDrawing() {
		Activity host = Robolectric.buildActivity(HelpActivity.class, HelpActivity.createIntent(Uri.parse("help://wizard"))).setup().get();
		PatternDialog dialog = new PatternDialog(host);
		dialog.mode = PatternDialog.PatternStage.Confirm;
		dialog.startPrompt = "draw";
		dialog.defaultPrompt = "again";
		dialog.errorPrompt = "wrong";
		final List<String> entered = new ArrayList<String>();
		dialog.resultListener = new PatternDialog.PatternListener() {
			@Override
			public void onPatternEntered(String pattern) {
				entered.add(pattern);
			}
		};
		dialog.show();
		View window = dialog.getWindow().getDecorView();
		// The window is measured at 480 pixels wide and laid out so the grid has a real size,
		// which drag needs to work out its coordinates.
		window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
		LockPatternView grid = dialog.findViewById(R.id.lockView);
		TextView prompt = dialog.findViewById(R.id.promptText);
		assertEquals("draw", prompt.getText().toString());

		// Dragging from dot 0 to dot 8 crosses dot 4, so the first drawing is 0, 4, 8.
		drag(grid, 0, 8);
		assertEquals("again", prompt.getText().toString());
		// 0, 3, 6 differs from the first drawing, so the dialog shows the error prompt and
		// disables the grid.
		drag(grid, 0, 3, 6);
		assertEquals("wrong", prompt.getText().toString());
		assertFalse(grid.isEnabled());
		// Advancing the looper by one second ends the lockout and restores the default prompt.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(grid.isEnabled());
		assertEquals("again", prompt.getText().toString());

		drag(grid, 0, 4, 8);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		// Dots 0, 4, 8 reach the listener as the text "159" once the looper has run 500 ms, and
		// the dialog then closes.
		assertEquals("[159]", entered.toString());
		assertFalse(dialog.isShowing());
	}

	/**
	 * Drags a finger in small steps from dot to dot, the dots numbered 0 to 8 row by row.
	 */
	private static void drag(LockPatternView grid, int... dots) {
		// The grid is a square whose side is the smaller of the padded width and height, centred
		// in the view. For example, with side 300 and no padding, dot 5 (column 2, row 1) is at x
		// = 250, y = 150.
		float side = Math.min(grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight(),
				grid.getHeight() - grid.getPaddingTop() - grid.getPaddingBottom());
		float left = grid.getPaddingLeft() + (grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight() - side) / 2;
		float top = grid.getPaddingTop() + (grid.getHeight() - grid.getPaddingTop() - grid.getPaddingBottom() - side) / 2;
		// All events share one timestamp.
		long now = SystemClock.uptimeMillis();
		float x = 0;
		float y = 0;
		for (int i = 0; i < dots.length; i++) {
			float toX = left + side / 3 * (dots[i] % 3 + 0.5f);
			float toY = top + side / 3 * (dots[i] / 3 + 0.5f);
			// The first dot gets a single ACTION_DOWN at its centre, since step starts at 8. Each
			// later dot is reached by 8 ACTION_MOVE steps along the straight line, so any dots in
			// between are crossed.
			for (int step = i == 0 ? 8 : 1; step <= 8; step++) {
				float px = i == 0 ? toX : x + (toX - x) * step / 8;
				float py = i == 0 ? toY : y + (toY - y) * step / 8;
				grid.dispatchTouchEvent(MotionEvent.obtain(now, now, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, px, py, 0));
			}
			x = toX;
			y = toY;
		}
		// ACTION_UP at the last dot ends the drawing.
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}
}
