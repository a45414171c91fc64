/*
 * Tracks one time-limited session. It is valid only when a start time is set, sessions are
 * enabled, and less than the configured length has passed.
 */
package fennevio.apps.rootcallblocker.utils;

import android.os.SystemClock;

import tiny.lib.log.Logger;

public final class SessionManager
{
	public long sessionStartTime = 0L;

	public final boolean isSessionValid()
	{
		String tag = "SessionManager";

		Logger.debug(tag, "isSessionValid()");

		if (sessionStartTime == 0L)
		{
			Logger.debug(tag, "isSessionValid(): false(time)");
			return false;
		}

		if (!AppConfig.isSessionsEnabled())
		{
			Logger.debug(tag, "isSessionValid(): false(disabled)");
			return false;
		}

		// Elapsed time uses elapsedRealtime milliseconds. Example: start 10000, now 70000, length
		// 60000 is invalid, since 60000 < 60000 fails.
		final boolean ok = (SystemClock.elapsedRealtime() - sessionStartTime) < AppConfig.getSessionLength();
		Logger.debug(tag, "isSessionValid(): %s", ok);

		return ok;
	}

	/**
	 * Lazy initializing singleton
	 */
	public static final class SingletonHolder
	{
		public static SessionManager instance = new SessionManager();

		private SingletonHolder() {}
	}
}
