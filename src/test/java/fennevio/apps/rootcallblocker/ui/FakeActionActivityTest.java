/*
 * Posts the notification for an incoming call and runs its first three actions through
 * FakeActionActivity, each built from the intent saved in the action's PendingIntent. Each run
 * must finish at once and start its target with FLAG_ACTIVITY_NEW_TASK, and after the three runs
 * the notification is gone. The targets, in order, dial the number, text it, and open the entry
 * editor on an entry holding it.
 */
package fennevio.apps.rootcallblocker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.notifications.Notifications;
import tiny.lib.phone.events.PhoneEvent;
import tiny.lib.phone.types.Direction;
import tiny.lib.phone.types.EventType;

@RunWith(RobolectricTestRunner.class)
public class FakeActionActivityTest {

	@Test
	public void notificationActionsStartTheirTargetInNewTaskAndFinish() throws Exception {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notifications.getInstance().notifyFromEvent(PhoneEvent.create(EventType.Call, Direction.Incoming, "+15550007777", "", true, 1L), null);
		// Notification 0 is the one posted for this event; the loop below uses its first three
		// actions.
		Notification.Action[] actions = shadowOf(manager).getNotification(0).actions;

		Intent[] started = new Intent[3];
		for (int i = 0; i < 3; i++) {
			FakeActionActivity activity = Robolectric.buildActivity(FakeActionActivity.class,
					shadowOf(actions[i].actionIntent).getSavedIntent()).create().get();
			assertTrue(activity.isFinishing());
			started[i] = shadowOf(activity).getNextStartedActivity();
			assertTrue((started[i].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		}
		assertNull(shadowOf(manager).getNotification(0));
		assertEquals(Intent.ACTION_DIAL, started[0].getAction());
		// The number is compared in Uri-encoded form, so its + appears as %2B in the data.
		assertEquals(Uri.parse("tel:" + Uri.encode("+15550007777")), started[0].getData());
		assertEquals(Intent.ACTION_SENDTO, started[1].getAction());
		assertEquals(Uri.parse("smsto:" + Uri.encode("+15550007777")), started[1].getData());
		assertEquals(EntryEditorActivity.class.getName(), started[2].getComponent().getClassName());
		// The editor receives the entry as a bundle under the key entry.
		Entry entry = (Entry) new Entry().readFromBundle(started[2].getBundleExtra("entry"), "entry");
		assertEquals("+15550007777", entry.entryNumber);
	}
}
