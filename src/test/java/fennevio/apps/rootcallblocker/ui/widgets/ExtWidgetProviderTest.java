/*
 * Creates an extended widget with three saved log entries and checks its header counts. It builds
 * ExtWidgetService's RemoteViewsFactory and shows its rows in the widget's ListView through
 * HostAdapter, standing in for a launcher. The test checks one row per number, newest first, with
 * readable badges, and that tapping a row opens SpecificLogActivity for that number. A new call
 * updates the counts and, after onDataSetChanged, the factory's row count; a tap on the header
 * opens WidgetDialog.
 */
package fennevio.apps.rootcallblocker.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.db.objects.LogEntry;
import fennevio.apps.rootcallblocker.ui.SpecificLogActivity;
import fennevio.apps.rootcallblocker.ui.WidgetDialog;
import fennevio.apps.rootcallblocker.ui.appwidget.ExtWidgetService;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import fennevio.apps.rootcallblocker.utils.AppUtils;
import fennevio.apps.rootcallblocker.utils.CallLogHelper;
import tiny.lib.phone.events.PhoneEvent;
import tiny.lib.phone.types.Direction;
import tiny.lib.phone.types.EventType;

@RunWith(RobolectricTestRunner.class)
public class ExtWidgetProviderTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void listsGroupedLogRowsARowOpensThatLogTheHeaderWidgetDialog() throws Exception {
		AppConfig.setRootMode(false);
		log("+15551230001", 0, 1000);
		log("+15551230001", 1, 2000);
		log("+15551230002", 0, 3000);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(ExtWidgetProvider.class, R.layout.extended_widget_layout);
		View view = widgets.getViewFor(id);
		// Two type 0 entries and one type 1 entry give the counts "2" and "1"; the new call below
		// raises the first to "3".
		assertEquals(app.getString(R.string.widget_event_counts, "2", "1"), text(view, R.id.tvEventCount));

		// the rows ExtWidgetService gives the widget's list: one per number, newest first
		Intent adapterIntent = new Intent(app, ExtWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(ExtWidgetService.class, adapterIntent)
				.create().get().onGetViewFactory(adapterIntent);
		rows.onCreate();
		ListView list = view.findViewById(R.id.list);
		list.setAdapter(new HostAdapter(rows));
		// Measuring and laying out at 480×800 makes the ListView create its child views; without
		// this, getChildCount stays 0.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		assertEquals(2, list.getChildCount());
		// The second number's entry (time 3000) is the newest, so its row comes first with a badge
		// of 1, and the first number's row follows with 2.
		assertEquals(AppUtils.formatNumber("+15551230002"), text(list.getChildAt(0), R.id.tvName));
		assertEquals("1", text(list.getChildAt(0), R.id.tvNew));
		assertEquals(AppUtils.formatNumber("+15551230001"), text(list.getChildAt(1), R.id.tvName));
		assertEquals("2", text(list.getChildAt(1), R.id.tvNew));
		// each count, new in black or total in silver, reads on its badge
		for (int row = 0; row < 2; row++) {
			TextView count = list.getChildAt(row).findViewById(R.id.tvNew);
			// The badge's text colour and background colour must have a contrast ratio of at least
			// 3.
			assertTrue(ColorUtils.calculateContrast(count.getCurrentTextColor(), ((ColorDrawable) count.getBackground()).getColor()) >= 3);
		}

		// Position 1 is the first number's row, so the opened log is keyed by that number.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(SpecificLogActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("+15551230001", opened.getStringExtra("mGroupKey"));

		// a new blocked call: the counts follow, and the list has a new row
		CallLogHelper.logCallForEntry(PhoneEvent.create(EventType.Call, Direction.Incoming, "+15551230003", null, true, 4000), null);
		RCBWidgetProviderTest.await(() -> app.getString(R.string.widget_event_counts, "3", "1").equals(text(view, R.id.tvEventCount)));
		// The factory sees the new number's entry only after onDataSetChanged, which gives three
		// rows, one per number.
		rows.onDataSetChanged();
		assertEquals(3, rows.getCount());

		view.findViewById(R.id.header).performClick();
		assertEquals(WidgetDialog.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** The launcher's part: it shows the factory's rows as list items of the widget. */
	private final class HostAdapter extends BaseAdapter {
		/**
		 * The factory whose rows this adapter returns; it is created and loaded by the test before
		 * use.
		 */
		private final RemoteViewsService.RemoteViewsFactory rows;

		HostAdapter(RemoteViewsService.RemoteViewsFactory rows) {
			this.rows = rows;
		}

		@Override
		public int getCount() {
			return rows.getCount();
		}

		@Override
		public Object getItem(int position) {
			// No item object is needed; the list's click path here uses only the position and the
			// view.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return rows.getItemId(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RemoteViews row = rows.getViewAt(position);
			try {
				// FLAG_WIDGET_IS_COLLECTION_CHILD (hidden), which the host's list adapter sets
				RemoteViews.class.getMethod("addFlags", int.class).invoke(row, 2);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
			// The flag is added by reflection before apply, and a reflection failure fails the
			// test; apply then inflates the row inside the given parent.
			return row.apply(app, parent);
		}
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void log(String number, int type, long time) {
		// Saves one log entry with only number, type and time set; the other fields keep their
		// defaults.
		LogEntry entry = new LogEntry();
		entry.number = number;
		entry.type = type;
		entry.time = time;
		entry.save();
	}
}
