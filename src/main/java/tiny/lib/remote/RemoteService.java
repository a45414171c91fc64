package tiny.lib.remote;

import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A service living in a root process that RemoteServiceRunner started, outside any app: it is
 * made directly on the given context, and its work is posted to the thread that made it.
 */
public abstract class RemoteService extends Service {

    protected final int version;

    private final Handler handler = new Handler(Looper.myLooper());

    public RemoteService(Context context, int version) {
        attachBaseContext(context);
        this.version = version;
    }

    public final void post(Runnable r) {
        handler.post(r);
    }
}
