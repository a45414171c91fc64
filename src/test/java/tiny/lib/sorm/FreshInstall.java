package tiny.lib.sorm;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

import tiny.lib.misc.Strings;
import tiny.lib.phone.mms.providers.MmsSmsDatabaseHelper;
import tiny.lib.sorm.cursor.ObjectCache;

/**
 * Test helper. Robolectric keeps the app's statics from one test to the next while each test gets
 * an empty data folder, so the database handle, the SMS/MMS store helper and the object caches
 * still hold the last test's files and rows. start() drops them and runs the Application's
 * onCreate again: the app then starts on this test's folder as on a fresh install.
 */
public final class FreshInstall {

	private FreshInstall() {
	}

	public static void start() throws Exception {
		Database.close();
		Field helper = MmsSmsDatabaseHelper.class.getDeclaredField("instance");
		helper.setAccessible(true);
		if (helper.get(null) != null) {
			((MmsSmsDatabaseHelper) helper.get(null)).close();
			helper.set(null, null);
		}
		for (Class<?> table : Strings.getService(DbSchema.class).getTableClasses()) {
			ObjectCache.clear(table);
		}
		RuntimeEnvironment.getApplication().onCreate();
	}
}
