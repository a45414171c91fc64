/*
 * A single shared instance maps each event name to a list of registrations. register adds a
 * listener to each named event, pruning cleared weak references on the way, and post copies the
 * list under the same lock before calling listeners outside it. Each registration's mainThread
 * flag decides whether a call from a background thread is delivered directly or posted to the main
 * thread through Strings.post.
 */
package tiny.lib.misc.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import tiny.lib.misc.Strings;

/**
 * Process-wide bus of named events. Listeners are held weakly, since nothing unregisters them:
 * a listener lives as long as its owner keeps it. A listener is registered at most once per
 * event.
 */
public final class EventBus {

    public interface Listener {
        void onEvent(String event, Object... params);
    }

    /**
     * Pairs the weak listener reference with the delivery-thread choice made at registration.
     */
    private static final class Registration {
        final WeakReference<Listener> listener;
        final boolean mainThread;

        Registration(Listener listener, boolean mainThread) {
            this.listener = new WeakReference<Listener>(listener);
            this.mainThread = mainThread;
        }
    }

    private static final EventBus instance = new EventBus();

    /**
     * Guarded by its own monitor in both register and post; lists are created on first
     * registration and never removed.
     */
    private final HashMap<String, ArrayList<Registration>> registrations = new HashMap<String, ArrayList<Registration>>();

    private EventBus() {
    }

    public static EventBus getInstance() {
        return instance;
    }

    /**
     * With mainThread set, events posted from another thread reach the listener on the main
     * thread; otherwise it is called on the posting thread.
     */
    public void register(Listener listener, boolean mainThread, String... events) {
        synchronized (registrations) {
            for (String event : events) {
                ArrayList<Registration> list = registrations.get(event);
                if (list == null) {
                    list = new ArrayList<Registration>();
                    registrations.put(event, list);
                }
                boolean found = false;
                for (Iterator<Registration> it = list.iterator(); it.hasNext(); ) {
                    Listener registered = it.next().listener.get();
                    if (registered == null) {
                        // Cleared entries are pruned only here, during a register for the same
                        // event; post merely skips them.
                        it.remove();
                    } else if (registered == listener) {
                        // A duplicate keeps its first mainThread flag, so registering again with a
                        // different flag changes nothing.
                        found = true;
                    }
                }
                if (!found) {
                    list.add(new Registration(listener, mainThread));
                }
            }
        }
    }

    /**
     * Static shortcut that always asks for main-thread delivery.
     */
    public static void register(Listener listener, String... events) {
        instance.register(listener, true, events);
    }

    public static void subscribe(Listener listener, String event) {
        instance.register(listener, true, event);
    }

    public static void post(final String event, final Object... params) {
        ArrayList<Registration> targets;
        synchronized (instance.registrations) {
            ArrayList<Registration> list = instance.registrations.get(event);
            if (list == null) {
                return;
            }
            // A copy is iterated so listeners can register during delivery and the lock is not
            // held while listeners run.
            targets = new ArrayList<Registration>(list);
        }
        // Checked once per post; it decides between direct and posted delivery for every listener.
        boolean onMainThread = Strings.isMainThread();
        for (Registration registration : targets) {
            final Listener listener = registration.listener.get();
            if (listener == null) {
                continue;
            }
            if (registration.mainThread && !onMainThread) {
                // The posted Runnable keeps a strong reference to the listener, so it cannot be
                // collected before the event arrives.
                Strings.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onEvent(event, params);
                    }
                });
            } else {
                // A direct call runs on the posting thread, so an exception from one listener
                // reaches the caller and skips the listeners after it.
                listener.onEvent(event, params);
            }
        }
    }

    public static void postValue(String event, Object value) {
        // value is passed as one element, so even an array arrives as a single parameter instead
        // of being spread.
        post(event, value);
    }
}
