package fennevio.apps.rootcallblocker.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import fennevio.apps.rootcallblocker.utils.AppConfig;

import tiny.lib.log.Logger;

/**
 * Receives Locale/Tasker's FIRE_SETTING and applies the setting SelectingListActivity saved in
 * Locale edit mode: -10 turns blocking off, -11 turns it on, any other id makes that list the
 * active one.
 */
public class LocaleFireReceiver extends BroadcastReceiver {

	private static final String TAG = "LocaleFireReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		String value = bundle != null ? bundle.getString("com.yourcompany.yourapp.extra.STRING_MESSAGE") : null;
		if (value == null) {
			Logger.error(TAG, "onReceive(): no list id in %s", bundle);
			return;
		}

		int listId = Integer.parseInt(value);
		Logger.debug(TAG, "onReceive(): %s", listId);
		if (listId == -10) {
			AppConfig.setDaemonServiceEnabled(false);
		} else if (listId == -11) {
			AppConfig.setDaemonServiceEnabled(true);
		} else {
			AppConfig.setActiveListIdAsDefault(listId);
		}
	}
}
