package fennevio.apps.rootcallblocker.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fennevio.apps.rootcallblocker.utils.AppConfig;

import tiny.lib.log.Logger;

/**
 * Passes system broadcasts on to PhoneManager: boot, package changes, an upgrade of this app,
 * and an outgoing call to the dialer code, which opens the app instead of calling.
 */
public class SystemEventsReceiver extends BroadcastReceiver {

	private static final String TAG = "SystemEventsReceiver";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		Logger.debug(TAG, "onReceive(): %s", action);

		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			context.startService(PhoneManager.createIntent("ACTION_BOOT_COMPLETED"));
		} else if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			context.startService(PhoneManager.createIntent("ACTION_PACKAGES_CHANGED"));
		} else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
			context.startService(PhoneManager.createIntent("ACTION_APPLICATION_UPGRADED"));
		} else if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
			// The dialer code is stored like a text password, as a hash, under password type 2.
			if (AppConfig.isPasswordEnabled() && AppConfig.getPasswordType() == 2 && AppConfig.checkPassword(getResultData())) {
				// No call is placed for the code.
				setResultData(null);
				context.startService(PhoneManager.createIntent("PROCESS_DIALER_CODE_MATCH")
						.putExtra("extra_extras", intent.getExtras()));
			}
		}
	}
}
