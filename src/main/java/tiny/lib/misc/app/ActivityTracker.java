package tiny.lib.misc.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a record of every live activity of the app, in creation order. It listens through
 * Application.ActivityLifecycleCallbacks, registered by the first LibActivity created.
 */
public final class ActivityTracker {

    public static final class ActivityRecord {
        /**
         * True for the library's own activities (LibActivity and subclasses).
         */
        public final boolean own;
        public final WeakReference<Activity> reference;
        final int taskId;

        ActivityRecord(Activity activity) {
            own = activity instanceof LibActivity;
            reference = new WeakReference<Activity>(activity);
            taskId = activity.getTaskId();
        }

        /**
         * The activity, or null once it has been garbage collected.
         */
        public Activity getActivity() {
            return reference.get();
        }

        @Override
        public String toString() {
            return "ActivityRecord{" + reference.get() + ", task " + taskId + "}";
        }
    }

    private static final List<ActivityRecord> records = new ArrayList<ActivityRecord>();
    private static Application registeredWith;
    private static WeakReference<Activity> current = new WeakReference<Activity>(null);

    private static final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            synchronized (records) {
                records.add(new ActivityRecord(activity));
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            current = new WeakReference<Activity>(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (records) {
                for (int i = records.size() - 1; i >= 0; i--) {
                    final Activity a = records.get(i).getActivity();
                    if (a == null || a == activity) {
                        records.remove(i);
                    }
                }
            }
            if (current.get() == activity) {
                current = new WeakReference<Activity>(null);
            }
        }
    };

    private ActivityTracker() {
    }

    /**
     * Starts tracking; later calls with the same application do nothing.
     */
    static synchronized void register(Application application) {
        if (application != null && registeredWith != application) {
            application.registerActivityLifecycleCallbacks(callbacks);
            registeredWith = application;
        }
    }

    /**
     * A snapshot of the records of all live activities.
     */
    public static List<ActivityRecord> getActivities() {
        synchronized (records) {
            return new ArrayList<ActivityRecord>(records);
        }
    }

    /**
     * The most recently resumed activity that is still alive and not finishing, or null.
     */
    public static Activity getCurrent() {
        final Activity activity = current.get();
        return activity != null && !activity.isFinishing() ? activity : null;
    }

    /**
     * The records of the task that holds the most recently resumed activity, or of the newest
     * activity's task when none has been resumed yet.
     */
    public static List<ActivityRecord> getCurrentTask() {
        final List<ActivityRecord> all = getActivities();
        final List<ActivityRecord> task = new ArrayList<ActivityRecord>();
        final Activity top = current.get();
        if (top == null && all.isEmpty()) {
            return task;
        }
        final int taskId = top != null ? top.getTaskId() : all.get(all.size() - 1).taskId;
        for (ActivityRecord record : all) {
            if (record.taskId == taskId) {
                task.add(record);
            }
        }
        return task;
    }

    /**
     * Finishes every activity of the given records that is still alive.
     */
    public static void finishAll(Iterable<ActivityRecord> activities) {
        for (ActivityRecord record : activities) {
            final Activity activity = record.getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
