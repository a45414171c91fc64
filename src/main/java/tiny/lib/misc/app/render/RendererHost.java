package tiny.lib.misc.app.render;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tiny.lib.misc.app.AdapterHost;
import tiny.lib.misc.app.cache.Caches;
import tiny.lib.phone.contacts.Contact;

/**
 * Base for renderers that fill rows lazily: slow lookups are queued on one background thread,
 * which waits while rendering is paused (the list is flinging), and the rows are refreshed through
 * the list that shows them.
 */
public final class RendererHost {

    private RendererHost() {
    }

    /**
     * Settings handed to a renderer. Caches.RendererCache is the kind in use: a renderer given one
     * keeps its cached values there, so they outlive the renderer.
     */
    public static class Options {
    }

    /**
     * Implemented by the list that shows a renderer's rows.
     */
    public interface RendererListener {
        /**
         * 1 while the list scrolls, 2 for positions on or near the screen, 0 otherwise.
         */
        int getItemViewType(int position);

        /**
         * Redraws the rows if position (-1 for all) is on or near the screen and the list is
         * idle; returns as getItemViewType.
         */
        int refreshRange(int position);
    }

    public abstract static class Renderer<T> implements tiny.lib.misc.app.Renderer<T> {

        private static final Object pauseLock = new Object();
        private static boolean paused;
        private static final ExecutorService worker = Executors.newSingleThreadExecutor();
        private static final Handler mainHandler = new Handler(Looper.getMainLooper());

        /**
         * The list showing this renderer's rows; set by RenderingListView.
         */
        public RendererListener host;

        private final Caches.RendererCache cache;
        private final Map<Object, Contact> contacts = new HashMap<Object, Contact>();

        public Renderer() {
            this(null);
        }

        public Renderer(Options options) {
            cache = options instanceof Caches.RendererCache ? (Caches.RendererCache) options : new Caches.RendererCache();
        }

        /**
         * Holds queued tasks back until resume().
         */
        public static void pause() {
            synchronized (pauseLock) {
                paused = true;
            }
        }

        public static void resume() {
            synchronized (pauseLock) {
                paused = false;
                pauseLock.notifyAll();
            }
        }

        public abstract View newView(AdapterHost<T> host, T item, ViewGroup parent, int flags);

        @Override
        public View createView(AdapterHost<T> host, T item, ViewGroup parent, int flags) {
            return newView(host, item, parent, flags);
        }

        @Override
        public abstract void bindView(AdapterHost<T> host, T item, int position, View view, int itemFlags, int viewFlags);

        @Override
        public int getItemViewType(T item) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        // Value cache -----------------------------------------------------------------------------

        /**
         * True when a value, null included, is cached under the key.
         */
        protected boolean isCached(String key) {
            return cache.containsKey(key);
        }

        protected Object getCached(String key) {
            return cache.get(key);
        }

        protected void putCached(Object key, Object value) {
            cache.put(key, value);
        }

        /**
         * Queues a lookup that fills the cache, then redraws the rows on screen.
         */
        protected void requestName(final Runnable lookup) {
            queueTask(new Runnable() {
                @Override
                public void run() {
                    lookup.run();
                    refreshItem(-1, 0);
                }
            });
        }

        // Contact cache, per item -----------------------------------------------------------------

        protected Contact getCachedContact(Object item) {
            synchronized (contacts) {
                return contacts.get(item);
            }
        }

        protected boolean isContactCached(Object item) {
            synchronized (contacts) {
                return contacts.containsKey(item);
            }
        }

        protected void cacheContact(Object item, Contact contact) {
            synchronized (contacts) {
                contacts.put(item, contact);
            }
        }

        // Background work -------------------------------------------------------------------------

        /**
         * Runs the task on the renderers' background thread, once rendering is not paused.
         */
        protected void queueTask(final Runnable task) {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (pauseLock) {
                        while (paused) {
                            try {
                                pauseLock.wait();
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                    }
                    task.run();
                }
            });
        }

        /**
         * After delayMs, asks the list to redraw position (-1 for all rows).
         */
        protected void refreshItem(final int position, long delayMs) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (host != null) {
                        host.refreshRange(position);
                    }
                }
            }, delayMs);
        }
    }
}
