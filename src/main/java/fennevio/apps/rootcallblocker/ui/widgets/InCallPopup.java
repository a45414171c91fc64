/*
 * Shows and hides a pair of in-call swipe widgets and turns a finished swipe into an action on the
 * current call. When DeviceCaps reports that root widgets are needed, showing and hiding go to
 * InCallWidgetClient. Otherwise a main-looper Handler runs a small message loop: message 1 creates
 * the widgets and schedules message 3, message 3 re-creates them every two seconds until either
 * widget is touched, and message 2 removes them. Widget Y positions are read from AppConfig and
 * written back on drag end, so the next show starts where the user left them.
 */
package fennevio.apps.rootcallblocker.ui.widgets;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.ui.EntryEditorActivity;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import fennevio.apps.rootcallblocker.utils.DeviceCaps;
import fennevio.apps.rootcallblocker.utils.incall.InCallSwipeController;
import fennevio.apps.rootcallblocker.utils.incall.InCallWidgetCallback;
import fennevio.apps.rootcallblocker.utils.incall.InCallWidgetClient;

import tiny.lib.log.Logger;
import tiny.lib.misc.Strings;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.utils.BackgroundExecutor;
import tiny.lib.phone.call.CallAction;
import tiny.lib.phone.events.PhoneEvent;

public final class InCallPopup {
	
	/**
	 * Holds the one shared popup, built when this holder class is first used; the private
	 * constructor leaves no other way to create one.
	 */
	public static final class InstanceHolder {
		public static InCallPopup instance = new InCallPopup();
		private InstanceHolder() {}
	}

	private InCallPopup() {}
	
	/**
	 * Controller for the widgets now on screen. It is null until the first non-root show and is
	 * replaced by a fresh controller on each re-display in message 3.
	 */
	InCallSwipeController widget;
	
	/**
	 * Every message carries the right Y in arg1, the left Y in arg2 and the InCallWidgetCallback
	 * in obj. copyFrom passes all three on to each follow-up message 3.
	 */
	Handler handler = new Handler(Strings.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch ( msg.what ) {
				default:
					break;
				case 1: {
					Logger.log("RootInCallPopup", "MESSAGE_SHOW_WIDGET");

					// Cancels any pending re-display, so a repeated show does not start a second
					// loop.
					handler.removeMessages(3);
					
					createWidgets(msg);

					Message m = Message.obtain();
					m.copyFrom(msg);
					m.what = 3;
					handler.sendMessageDelayed(m, 2000);
					
					break;
				}
				case 2: {
					Logger.log("RootInCallPopup", "MESSAGE_HIDE_WIDGET");
					
					// Removing message 3 first stops the re-display loop, which could otherwise
					// bring the widgets back after they are released.
					handler.removeMessages(3);
					widget.releaseWidgets();
					
					break;
				}
				case 3: {
					Logger.log("RootInCallPopup", "MESSAGE_POP_WIDGET");
					
					// Once either widget has been touched, no further message 3 is sent and the
					// loop ends. Until then, the widgets are built again in a new controller and
					// the old pair is released 500 ms later, so the new pair is already up when
					// the old one goes.
					if ( !widget.forwardWidget.touched && !widget.backwardWidget.touched ) {
						Logger.log("RootInCallPopup", "pop  not touched, re display");
						
						final InCallSwipeController oldController = widget;
						
						widget = new InCallSwipeController();
						createWidgets(msg);
						
						handler.postDelayed(new Runnable() { public void run() { oldController.releaseWidgets(); }}, 500);
						
						Message m = Message.obtain();
						m.copyFrom(msg);
						m.what = 3;
						handler.sendMessageDelayed(m, 2000);
					}
					
					break;
				}
			}
			
			return true;
		}
	});
	
	/**
	 * Creates the widgets at the message's positions with its callback. Any failure with the
	 * system alert type is retried as an application overlay.
	 */
	private void createWidgets(Message msg) {
		try {
			widget.createWidgets(AppContext.context, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, AppResources.LayoutRes.in_call_widget_root_reject, AppResources.LayoutRes.in_call_widget_root_ignore, msg.arg1, msg.arg2, AppConfig.isInCallMoveTogether(), (InCallWidgetCallback) msg.obj);
		} catch (Throwable t) {
			widget.createWidgets(AppContext.context, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, AppResources.LayoutRes.in_call_widget_root_reject, AppResources.LayoutRes.in_call_widget_root_ignore, msg.arg1, msg.arg2, AppConfig.isInCallMoveTogether(), (InCallWidgetCallback) msg.obj);
		}
	}

	private void show(InCallWidgetCallback cb) {
		showWithDelay(cb, true);
	}

	public void showWithDelay(final InCallWidgetCallback cb, Boolean withDelay) {
		Logger.log("RootInCallPopup", "show with delay()");
		
		int rightY = AppConfig.getInCallRightY();
		int leftY;
		if ( AppConfig.isInCallMoveTogether() )
			leftY = rightY;
		else
			leftY = AppConfig.getInCallLeftY();
		
		// A value of -1 means no position was saved, and the widget then defaults to three
		// quarters of the screen height, for example 1440 px on a 1920 px display.
		if ( rightY == -1 )
			rightY = Math.round(AppContext.context.getResources().getDisplayMetrics().heightPixels * 3f / 4f);
		if ( leftY == -1 )
			leftY = Math.round(AppContext.context.getResources().getDisplayMetrics().heightPixels * 3f / 4f);
		
		if ( DeviceCaps.isRootInCallWidgetsNeeded() ) {
			final int ry = rightY;
			final int ly = leftY;
			BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					InCallWidgetClient.InstanceHolder.instance.showWidget(AppResources.LayoutRes.in_call_widget_root_reject, AppResources.LayoutRes.in_call_widget_root_ignore, ry, ly, AppConfig.isInCallMoveTogether(), cb);
				}
			});

		} else {
			
			if ( widget == null )
				widget = new InCallSwipeController();
			
			// A pending show is replaced, not queued, so repeated calls within the delay give one
			// show with the latest values. The configured delay is in seconds: 2 becomes 2000 ms.
			handler.removeMessages(1);

			if ( withDelay )
				handler.sendMessageDelayed(Message.obtain(handler, 1, rightY, leftY, cb), AppConfig.getInCallWidgetDelay() * 1000);
			else
				handler.sendMessage(Message.obtain(handler, 1, rightY, leftY, cb));
		}
	}

	public void showWithSwipeCallback(final PhoneEvent listener) {
        if ( !AppConfig.isInCallWidgetEnabled() ) {
            Logger.log("RootInCallPopup", "show(): widget disabled");
            return;
        }

        // password type 2: protection on the dialer
        if ( AppConfig.isPasswordEnabled() && AppConfig.getPasswordType() == 2 ) {
        	Logger.log("RootInCallPopup", "show(): dialer protection enabled");
        	return;
        }

        show(new InCallWidgetCallback.CallbackStub() {
			@Override public void onSwipeStateChanged(int which, String number) {
			}
			@Override
			public void onSwipeEnd(int which) {
				Logger.log("RootInCallPopup", "onSwipeDone()");
				
				try {
					if ( listener != null ) {
				
						// A value of -1 ignores the call. A value of 1 first opens the entry
						// editor in a new task, prefilled with the caller's number when one is
						// known, and then hangs up. Other values do nothing, and exceptions are
						// only logged.
						if ( which == -1 )
							listener.performAction(CallAction.IgnoreActive);
						else if ( which == 1 ) {
							
							final String number = listener.number;
							if ( number != null ) {
								Entry e = new Entry();
								e.entryNumber = number;
								final Intent i = EntryEditorActivity.createEditIntent(e);
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								AppContext.context.startActivity(i);
							}
							
							listener.performAction(CallAction.Hangup);
						}
					}
				} catch (Exception e) {
					Logger.log("RootInCallPopup", "onSwipeDone()", e);
				}
			}
			@Override
			public void onDragEnd(int which, int y) {
				Logger.log("RootInCallPopup", "onPositionChanged()");
				
				// Saved where showWithDelay reads it back: widget 1 is shown at the right Y, -1 at
				// the left Y, and both at the right Y when they move together.
				if ( which == 1 || AppConfig.isInCallMoveTogether() )
					AppConfig.setInCallRightY(y);
				else if ( which == -1 )
					AppConfig.setInCallLeftY(y);
			}
			@Override
			public void onModeChanged(int which, String number) {}
		});
	}

	
	public void hide() {
		Logger.log("RootInCallPopup", "hide()");

		if ( DeviceCaps.isRootInCallWidgetsNeeded() ) {
			InCallWidgetClient.InstanceHolder.instance.hideWidget();
		} else {
			// If widget is null, nothing was shown on this path, so no hide is sent. Pending shows
			// and hides are removed before the new hide is queued.
			if ( widget != null ) {
				handler.removeMessages(1);
				handler.removeMessages(2);
				Message.obtain(handler, 2).sendToTarget();
			}
		}
	}
}
