/*
 * Runs each start request of the service on one background HandlerThread, giving the intents to
 * the subclass's handleIntent one at a time in arrival order. onCreate starts the thread and
 * builds a ServiceHandler on its looper. onStartCommand passes each intent to onStart, which wraps
 * it in a Message, and handleMessage later delivers it on the worker thread. onDestroy quits that
 * looper.
 */
package fennevio.apps.rootcallblocker.phone;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import tiny.lib.log.Logger;

public abstract class IntentQueueService extends Service {
    private String name;
    private int startMode;
    /**
     * When true, a Throwable from handleIntent is logged and swallowed, so later intents still
     * run; when false, it is rethrown wrapped in a RuntimeException.
     */
    private boolean logExceptions;
    private boolean redeliver;
    /**
     * Both are set in onCreate and dereferenced by onStart and onDestroy, so those calls assume
     * onCreate has already run.
     */
    private volatile ServiceHandler serviceHandler;
    private volatile Looper looper;

    /** Handles one queued intent on the worker thread. */
    protected abstract void handleIntent(Intent intent);

    public IntentQueueService(String name) {
        this.name = name;
        startMode = START_STICKY;
        logExceptions = true;
        redeliver = false;
    }

    /**
     * The system creates services through a no-argument constructor; this one uses the subclass's
     * simple name for the thread and log tag.
     */
    public IntentQueueService() {
        name = getClass().getSimpleName();
        startMode = START_STICKY;
        logExceptions = true;
        redeliver = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("ExFgIntentService[" + name + "]");
        thread.start();
        // getLooper waits until the started thread has prepared its looper, so the handler can be
        // built on it right away.
        looper = thread.getLooper();
        serviceHandler = new ServiceHandler(looper);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // arg1 carries the startId, but handleMessage reads only obj.
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        serviceHandler.sendMessage(msg);
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // Both constructors set redeliver to false and startMode to START_STICKY, so START_STICKY
        // is what gets returned.
        if (redeliver) {
            return START_REDELIVER_INTENT;
        } else {
            return startMode;
        }
    }

    @Override
    public void onDestroy() {
        // quit ends the loop without processing messages still queued, so intents not yet handled
        // are dropped.
        looper.quit();
    }

    final class ServiceHandler extends Handler {
        public ServiceHandler(@NonNull Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(@NonNull Message msg) {
            try {
                // Under START_STICKY the system may restart the service with a null intent, and
                // that null reaches handleIntent through this cast.
                IntentQueueService.this.handleIntent((Intent) msg.obj);
            } catch (Throwable e) {
                String errMsg = "Uncaught exception in " + IntentQueueService.this.name + "!";
                if (IntentQueueService.this.logExceptions) {
                    Logger.error(IntentQueueService.this.name, errMsg, e);
                } else {
                    // The rethrow is uncaught on the worker thread, which ends that thread's loop.
                    throw new RuntimeException(errMsg, e);
                }
            }
        }
    }
}
