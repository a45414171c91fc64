/*
 * Shared static logic behind the app's base activities: screen on/off tracking, session timing,
 * theme header colors, fullscreen flags, and an access gate that asks for a text password or lock
 * pattern, or sends the user to the dialer, before content can be used. All state is static and
 * shared by every activity in the process. checkAccessWithPrompt (reached from onCreate) sets
 * sessionLocked, and its success callback clears the lock and stamps the session start time.
 * processOnStart registers the screen receiver and refreshes the session time only while unlocked.
 * handleStop decides whether the receiver stays registered and whether the task is finished.
 */
package fennevio.apps.rootcallblocker.ui.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.ui.widgets.SecureView;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import fennevio.apps.rootcallblocker.utils.SessionManager;

import java.util.List;

import tiny.lib.log.Logger;
import tiny.lib.misc.Strings;
import tiny.lib.misc.app.ActivityTracker;
import tiny.lib.misc.app.view.ViewPagerHeader;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.utils.Handlers;
import tiny.lib.misc.utils.IntentUtils.ScreenStateReceiver;
import tiny.lib.misc.utils.IntentUtils.ScreenStateReceiver.ScreenStateListener;
import tiny.lib.misc.utils.LibHandler;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.misc.collect.fluent.FluentArrayList;
import tiny.lib.misc.collect.fluent.FluentFunctions;
import tiny.lib.misc.widget.Layouts;
import tiny.lib.ui.widget.LockPatternView;
import tiny.lib.ui.widget.PatternUtils;
import tiny.lib.ui.widget.StyleLayouts;

public final class ActivityActions {
    /**
     * Created on first use by getHandler and then reused for the life of the process.
     */
    private static LibHandler mainHandler;

    /**
     * Each listener here gets every SCREEN_OFF intent before the lock check, so listeners run even
     * while a prompt is pending.
     */
    private static final FluentArrayList<ScreenStateListener> screenOffListeners = new FluentArrayList<>();

    /**
     * Null means not registered; processOnStart registers only when this is null, so at most one
     * receiver exists until unregisterScreenReceiver clears it.
     */
    private static ScreenStateReceiver screenReceiver;
    /**
     * Starts true and is set false on SCREEN_ON and true on SCREEN_OFF while unlocked;
     * finishTaskRunnable finishes the task only while it is true.
     */
    private static boolean screenWasOff = true;

    /**
     * True from the start of checkAccessWithPrompt until its success callback runs. While true,
     * processOnStart leaves the session time alone, SCREEN_OFF does not finish the task, and
     * handleStop unregisters the receiver.
     */
    private static boolean sessionLocked = false;

    public static void processOnStart() {
        if (screenReceiver == null) {
            screenReceiver = ScreenStateReceiver.register(screenStateReceiver, Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF);
        }

        SessionManager sessionManager = SessionManager.SingletonHolder.instance;
        Logger.debug("SessionManager", "updateSession()");
        // While a prompt is pending, the session time is stamped only by the success callback in
        // checkAccessWithPrompt, not by every start.
        if (!sessionLocked) {
            sessionManager.sessionStartTime = SystemClock.elapsedRealtime();
        }

        Logger.debug("ActivityActions", "processOnStart()");
    }

    /**
     * Every destroy unregisters the shared receiver, even if other activities are still alive; the
     * next processOnStart registers it again.
     */
    public static void processOnDestroy() {
        unregisterScreenReceiver();
        Logger.debug("ActivityActions", "processOnDestroy()");
    }

    public static void processOnStop() {
        handleStop(false);
        Logger.debug("ActivityActions", "processOnStop()");
    }


    private static void unregisterScreenReceiver() {
        // Errors are logged and not rethrown, so a failing unregister cannot break the lifecycle
        // callback that called it. The field is cleared only when unregister returns normally.
        try {
            if (screenReceiver != null) {
                screenReceiver.unregister();
            }
            screenReceiver = null;
        } catch (Exception e) {
            Logger.error("ActivityActions", "unregisterScreenReceiver()", e);
        }
    }

    // Only ever removed from the handler when the screen turns back on.
    private static final Runnable finishTaskRunnable = new Runnable() {

        @Override
        public final void run() {
            try {
                // Both checks run when the runnable executes, not when it is queued, so a screen
                // that came back on in the meantime or a setting turned off makes it do nothing.
                if (screenWasOff && AppConfig.isCloseOnScreenOff()) {
                    ActivityTracker.finishAll(ActivityTracker.getCurrentTask());
                }
            } catch (Exception ex) {
                Logger.error("ActivityActions", "Error", ex);
            }
        }
    };

    private static final ScreenStateListener screenStateReceiver = new ScreenStateListener() {

        @Override
        public final void onReceive(final ScreenStateReceiver receiver, final Context context, final Intent intent) {
            Logger.debug("ActivityActions", "onReceive(): intent: %s", intent);

            if (intent != null) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    // The lock state is read before the listeners run, so the decision below uses
                    // the value as it was when the intent arrived, whatever a listener does.
                    final boolean sessionWasLocked = sessionLocked;
                    screenOffListeners.forEach(new FluentFunctions.Consumer() {

                        @Override
                        public final void accept(Object listener) {
                            ((ScreenStateListener) listener).onReceive(receiver, context, intent);
                        }
                    });

                    // While locked, screenWasOff is left as it is and the task is not finished.
                    if (sessionWasLocked)
                        return;

                    screenWasOff = true;
                    if (AppConfig.isCloseOnScreenOff()) {
                        ActivityTracker.finishAll(ActivityTracker.getCurrentTask());
                    }
                } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    // Clearing the flag makes finishTaskRunnable do nothing even if it runs later.
                    screenWasOff = false;
                    getHandler().removeCallbacks(finishTaskRunnable);
                }
            }
        }
    };

    /**
     * Synchronized so that concurrent first calls still create a single handler.
     */
    protected static synchronized Handler getHandler() {
        if (mainHandler == null) {
            mainHandler = Handlers.newHandler();
        }
        return mainHandler;
    }

    public static void applyHeaderColors(Context ctx, ViewPagerHeader header) {
        Resources res = ctx.getResources();

        // Each text or background color is resolved from a theme attribute through StyleLayouts,
        // with a color resource passed alongside. The tab color is a fixed resource that does not
        // depend on the theme.
        int mainBgColor = res.getColor(StyleLayouts.resolveThemeAttribute(ctx, R.attr.mainBackgroundColor,
                R.color.main_bg));
        int inActiveColor = res.getColor(StyleLayouts.resolveThemeAttribute(ctx, android.R.attr.textColorHint,
                R.color.silver));

        int activeColor = res.getColor(StyleLayouts.resolveThemeAttribute(ctx, android.R.attr.textColorPrimary,
                R.color.white));
        int tabColor = res.getColor(R.color.actionbar);

        header.setActiveTextColor(activeColor);
        header.setInActiveTextColor(inActiveColor);
        header.setTopShadowVisible(false);
        header.setBackgroundColor(mainBgColor);
        // The fading edge uses the background color so that it blends into the header.
        header.setFadingEdgeColor(mainBgColor);
        header.setTabColor(tabColor);
        header.setBottomBarVisible(true);
        header.setTabVisible(true);
    }

    public static void applyWindowFlags(Activity a) {
        if (AppConfig.isFullScreen()) {
            // The mask limits the change to FLAG_FULLSCREEN and leaves other window flags
            // untouched. When fullscreen is off, nothing is set or cleared.
            a.getWindow().setFlags(AppConfig.isFullScreen() ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void checkAccess(Activity activity, Bundle savedState, ViewGroup container) {
        checkAccess(activity, savedState, container, null);
    }

    public static void checkAccess(Activity activity, Bundle savedState, ViewGroup container, Runnable onSuccess) {
        checkAccessWithPrompt(activity, savedState, container, onSuccess, false);
    }

    /**
     * Checks run in a fixed order, and the first one that passes runs onSuccess at once: password
     * disabled, a valid session, then a "password" value in savedState accepted by
     * AppConfig.isPasswordMatch. Otherwise a prompt is added according to the password type. When
     * hideOnSuccess is true, the prompt view is left in place after success; otherwise it is set
     * to GONE.
     */
    public static void checkAccessWithPrompt(final Activity activity, final Bundle savedState, final ViewGroup container,
            final Runnable onAccess, final boolean hideOnSuccess) {
        // The session is locked until this start is let through; only then does it start anew.
        sessionLocked = true;
        // The wrapper clears the lock and restarts the session clock before the caller's callback
        // runs, so onAccess already sees a fresh session.
        final Runnable onSuccess = new Runnable() {

            @Override
            public final void run() {
                sessionLocked = false;
                SessionManager.SingletonHolder.instance.sessionStartTime = SystemClock.elapsedRealtime();
                if (onAccess != null)
                    onAccess.run();
            }
        };

        if (!AppConfig.isPasswordEnabled()) {
            if (onSuccess != null) {
                onSuccess.run();
            }
            return;
        } else if (SessionManager.SingletonHolder.instance.isSessionValid()) {
            if (onSuccess != null) {
                onSuccess.run();
            }
            return;
        }

        // SecureLauncherActivity puts the password hash under this same key in the intent it sends
        // on, and the base activities pass intent extras here when there is no saved state.
        final String extraPassword = (savedState != null ? savedState.getString("password") : null);

        if (AppConfig.isPasswordMatch(extraPassword)) {
            if (onSuccess != null) {
                onSuccess.run();
            }
            return;
        }

        switch (AppConfig.getPasswordType()) {
            case 0: // text password
                SecureView secureView = SecureView.inflate(activity);
                secureView.setOnPasswordCheckListener(new SecureView.PasswordChecker() {

                    @Override
                    public final boolean checkPassword(SecureView secureView, EditText editText, final String password) {
                        // Returning true tells SecureView that the entry was accepted; false
                        // leaves the prompt up for another try.
                        if (AppConfig.checkPassword(password)) {
                            if (!hideOnSuccess) {
                                secureView.setVisibility(View.GONE);
                            }

                            InputMethodManager imm = (InputMethodManager) AppContext.context.getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            // The keyboard is closed through the edit text's window token before
                            // success runs.
                            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                            if (onSuccess != null)
                                onSuccess.run();

                            return true;
                        } else
                            return false;
                    }

                });
                addSecureView(activity, container, secureView);
                InputMethodManager imm = (InputMethodManager) AppContext.context.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // The keyboard is requested right after the prompt is added, so the user can type
                // at once.
                imm.showSoftInput(secureView, 0);
                break;

            case 1: // lock pattern

                LayoutInflater inflater = LayoutInflater.from(activity);
                // Inflated without a parent; addSecureView supplies full-size layout params.
                final View patternView = inflater.inflate(R.layout.secure_pattern_view, null);
                final LockPatternView view = (LockPatternView) patternView.findViewById(R.id.lockView);

                final Resources resources = activity.getResources();

                // All colors are white except the last, which is red. On a match the third is
                // changed to green.
                view.setColors(
                        resources.getColor(R.color.white),
                        resources.getColor(R.color.white),
                        resources.getColor(R.color.white),
                        resources.getColor(R.color.holo_red_dark)
                        );
                view.setPatternPaintColor(resources.getColor(R.color.white));

                // The hash is read once when the prompt is built, so a later change to the stored
                // pattern does not affect this prompt.
                final String patternHash = AppConfig.getPatternHash();
                view.setOnPatternListener(new LockPatternView.OnPatternListener() {

                    @Override
                    public final void onPatternDetected(List<LockPatternView.Cell> pattern) {
                        // Input is disabled for the whole check, including the 500 ms and 1000 ms
                        // delays, so a second pattern cannot start meanwhile.
                        view.setEnabled(false);

                        // The drawn pattern is turned into a string and hashed, then compared with
                        // the stored hash; the raw pattern is never compared.
                        final String dataString = StringUtils.hash(PatternUtils.patternToString(pattern));

                        if (dataString.equals(patternHash)) {
                            view.setColors(resources.getColor(R.color.white), resources.getColor(R.color.white),
                                    resources.getColor(R.color.holo_green_light),
                                    resources.getColor(R.color.holo_red_dark));

                            // The 500 ms delay lets the green success colors show before the view
                            // is hidden and success runs.
                            Strings.postDelayed(new Runnable() {

                                @Override
                                public final void run() {
                                    if (!hideOnSuccess) {
                                        patternView.setVisibility(View.GONE);
                                    }

                                    if (onSuccess != null)
                                        onSuccess.run();
                                }
                            }, 500);
                        } else {
                            // A wrong pattern stays shown for 1000 ms, then the view is cleared
                            // and enabled again for another attempt.
                            view.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                            Strings.postDelayed(new Runnable() {

                                @Override
                                public final void run() {
                                    view.setEnabled(true);
                                    view.clearPattern();
                                }
                            }, 1000);
                        }
                    }
                });
                addSecureView(activity, container, patternView);
                break;

            case 2: // access only through the dialer
                // The dialer is opened and this activity finished; onSuccess never runs, so
                // sessionLocked stays true.
                Intent dialerIntent = new Intent(Intent.ACTION_DIAL);
                activity.startActivity(dialerIntent);
                activity.finish();
                break;

            default:
                // Any other password type is let through.
                if (onSuccess != null)
                    onSuccess.run();
        }
    }

    private static void addSecureView(Activity activity, ViewGroup container, View view) {

        // With no container, the prompt is added on top of the window's content; otherwise it is
        // appended as the container's last child. Either way it fills the full size.
        if (container == null) {
            activity.getWindow().addContentView(view, new WindowManager.LayoutParams(Layouts.FULL_SIZE, Layouts.FULL_SIZE));
        } else {
            container.addView(view, new ViewGroup.LayoutParams(Layouts.FULL_SIZE, Layouts.FULL_SIZE));
        }
    }

    /**
     * fromAlias is true only from SecureLauncherActivity, which skips finishing the task. When
     * close-on-screen-off is enabled and the session is unlocked, the receiver stays registered
     * after stop, so a later SCREEN_OFF can still finish the task.
     */
    public static void handleStop(boolean fromAlias) {
        if (!AppConfig.isCloseOnScreenOff() || sessionLocked)
            unregisterScreenReceiver();

        if (!fromAlias) {
            // Leaving the app with a password set finishes the task, so the next launch creates
            // activities again and their onCreate runs the access check.
            if (AppConfig.isPasswordEnabled() && !AppConfig.isAppRunningInForeground()) {
                Logger.debug("ActivityActions", "processOnStop(): finishing task");
                ActivityTracker.finishAll(ActivityTracker.getCurrentTask());
            }
        }
        Logger.debug("ActivityActions", "processOnStop()");
    }

}
