/*
 * Checks and requests runtime permissions and reduces the outcome to one boolean callback. Both
 * requestPermissions overloads build a PermissionCallback and subscribe it to an RxPermissions
 * request on the main thread. A grant reports true to the listener. A denial or error first shows
 * a dialog, so the listener hears nothing until the user picks Retry, which repeats the request,
 * or Cancel, which reports false.
 */
package fennevio.apps.rootcallblocker.utils;

import io.reactivex.Observer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.tbruyelle.rxpermissions2.RxPermissions;

import fennevio.apps.rootcallblocker.AppResources;
import tiny.lib.misc.app.Dialogs;

public final class PermissionHelper
{
	public static String writeSmsPermission = Manifest.permission.WRITE_SMS;

	public static boolean hasPermissions(Context context, String... permissions)
	{
		// Below API 23 permissions are granted at install time, so this returns true without
		// checking. An empty permission list also returns true.
		if (Build.VERSION.SDK_INT >= 23)
		{
			for (String permission : permissions)
			{
				if (context.checkSelfPermission(permission)
						!= PackageManager.PERMISSION_GRANTED)
				{
					return false;
				}
			}
		}
		return true;
	}

	public static void requestPermissions(Fragment fragment, final PermissionResultListener listener,
			final String... permissions)
	{
		PermissionCallback callback = new PermissionCallback(fragment.getContext())
		{
			@Override
			protected void onDenied()
			{
				listener.onResult(false);
			}

			@Override
			protected void onRetry()
			{
				// Retry starts a fresh request with the same arguments, so the user can cycle
				// through denial and retry any number of times.
				requestPermissions(fragment, listener, permissions);
			}

			@Override
			protected void onGranted()
			{
				listener.onResult(true);
			}
		};
		new RxPermissions(fragment)
				.request(permissions)
				.subscribeOn(AndroidSchedulers.mainThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(callback);
	}

	public static void requestPermissions(FragmentActivity activity, final PermissionResultListener listener,
			final String... permissions)
	{
		PermissionCallback callback = new PermissionCallback(activity)
		{
			@Override
			protected void onDenied()
			{
				listener.onResult(false);
			}

			@Override
			protected void onRetry()
			{
				requestPermissions(activity, listener, permissions);
			}

			@Override
			protected void onGranted()
			{
				listener.onResult(true);
			}
		};
		new RxPermissions(activity)
				.request(permissions)
				.subscribeOn(AndroidSchedulers.mainThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(callback);
	}

	abstract static class PermissionCallback implements Observer {

		private final Context context;

		/**
		 * The context is used only to load the dialog strings and build the dialog.
		 */
		public PermissionCallback(Context context) {
			this.context = context;
		}

		@Override
		public final void onSubscribe(Disposable d) {
		}

		@Override
		public final void onNext(Object result) {
			// RxPermissions.request emits true only when every requested permission is granted;
			// anything else goes to the dialog.
			if (((Boolean) result)) {
				onGranted();
			} else {
				showPermissionDialog();
			}
		}

		@Override
		public final void onError(Throwable e) {
			showPermissionDialog();
		}

		@Override
		public final void onComplete() {
		}

		protected abstract void onDenied();

		protected abstract void onRetry();

		protected abstract void onGranted();

		private void showPermissionDialog() {
			Dialogs.create(context.getString(AppResources.string.app_name),
					context.getString(AppResources.string.message_failed_obtain_permissions), false, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the positive button retries. The negative button, or any other
							// button code, reports denial.
							if (which == DialogInterface.BUTTON_POSITIVE) {
								onRetry();
							} else {
								onDenied();
							}
						}
					}, new int[]{AppResources.string.retry, AppResources.string.cancel}
			).show();
		}
	}

	public interface PermissionResultListener
	{
		void onResult(boolean isGranted);
	}
}
