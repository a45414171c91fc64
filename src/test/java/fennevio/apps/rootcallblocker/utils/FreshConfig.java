package fennevio.apps.rootcallblocker.utils;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * AppConfig binds its store to the Application it first meets and keeps it in a static field;
 * Robolectric makes a new Application (with empty preferences) for every test in the same class
 * loader. Tests that read or write settings or start a screen behind the password call reset() first, so they start from the
 * defaults the way a fresh install does instead of from an earlier test's settings.
 */
public final class FreshConfig {

	private FreshConfig() {
	}

	public static void reset() throws Exception {
		Field instance = AppConfig.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, new AppConfig(RuntimeEnvironment.getApplication()));
		// the session start is kept in a static too, on a clock that starts again with every test
		SessionManager.SingletonHolder.instance = new SessionManager();
	}
}
