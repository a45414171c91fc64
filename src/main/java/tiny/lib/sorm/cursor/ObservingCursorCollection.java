/*
 * Cursor-backed collection that stays current with its data. A content observer on the current
 * cursor hears each change, gets a fresh cursor from the binding on its background handler and
 * hands it to swapCursor. swapCursor puts the cursor in place on the main thread, moves the
 * observer over, tells every DataListener whether the data is open, and then closes the old
 * cursor. isOpen tracks whether the current cursor is usable, and size reports 0 while it is not.
 */
package tiny.lib.sorm.cursor;

import android.database.ContentObserver;
import android.database.Cursor;

import tiny.lib.log.Logger;
import tiny.lib.misc.Strings;
import tiny.lib.misc.utils.BackgroundExecutor;
import tiny.lib.misc.collect.Profiler;

public class ObservingCursorCollection<E> extends CursorBackedCollection<E>
        implements ObservableCollection<E> {

    private final ObserverList<DataListener> listeners = new ObserverList<DataListener>();
    private final ChangeObserver changeObserver = new ChangeObserver();
    /**
     * True only while the current cursor is non-null and not closed.
     */
    private boolean isOpen;

    final class ChangeObserver extends ContentObserver {

        public ChangeObserver() {
            // Built on a handler from BackgroundExecutor, so onChange and the new query it starts
            // run on that handler's thread rather than the main thread.
            super(BackgroundExecutor.createHandler(
                    "ExObservingCursorCollection.ChangeObserver",
                    null));
        }

        @Override
        public void onChange(boolean self) {
            Logger.debug("ExObservingCursorCollection.ChangeObserver", "onChange(): self: %s", self);
            Profiler.start();
            // A fresh cursor comes from the binding. swapCursor closes the old one after
            // listeners run.
            swapCursor(binding.newCursor());
            Profiler.stop("ExObservingCursorCollection.ChangeObserver: onChange()");
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Changes flagged as self-caused also trigger a requery.
            return true;
        }

    }

    public ObservingCursorCollection(CursorBinding<E> binding) {
        super(binding);
        // An absent or closed initial cursor leaves the collection closed with no observer
        // registered.
        isOpen = (cursor != null) && !cursor.isClosed();
        if(isOpen)
            cursor.registerContentObserver(changeObserver);
    }

    @Override
    public void addListener(DataListener listener) {
        listeners.register(listener);
    }

    @Override
    public void removeListener(DataListener listener) {
        listeners.unregister(listener);
    }
    
    @Override
    public void dispatch(Broadcast.Callback<DataListener> callback) {
        listeners.dispatch(callback);
    }
    
    @Override
    public int size() {
        return isOpen ? super.size() : 0;
    }
    
    @Override
    public void close() {
        // Marked closed first, so size reports 0 from now on.
        isOpen = false;
        if(cursor != null)
            cursor.unregisterContentObserver(changeObserver);
        super.close();
    }
    
    protected final synchronized void swapCursor(final Cursor newCursor) {
        // The new cursor is opened off the main thread, but it is put in place on the main
        // thread, where lists read the size: a list must not see the new count before it is told.
        if (!Strings.isMainThread()) {
            Strings.post(new Runnable() {
                @Override
                public void run() {
                    // The items read so far stay until here, so rows a list shows meanwhile are
                    // still there. Closed meanwhile: the new cursor is not wanted any more.
                    if (isClosed()) {
                        if (newCursor != null)
                            newCursor.close();
                        return;
                    }
                    invalidate();
                    swapCursor(newCursor);
                }
            });
            return;
        }
        Logger.debug("ExObservingCursorCollection", "swapCursor(): new: %s", newCursor);
        // A null or closed new cursor makes size 0 and sends onClosed to listeners.
        isOpen = (newCursor != null) && !newCursor.isClosed();
        final Cursor old = cursor;            
        // The observer moves to the new cursor, so only it triggers the next requery.
        if (old != null) 
            old.unregisterContentObserver(changeObserver);        
        cursor = newCursor;        
        if (newCursor != null) 
            newCursor.registerContentObserver(changeObserver);
        synchronized (lock) {
        }
        // Each listener gets onOpened or onClosed from the isOpen just computed; the old cursor
        // closes only after all of them have run.
        Runnable task = new Runnable() {
            
            @Override
            public void run() {
                listeners.dispatch(new Broadcast.Callback<DataListener>() {
                    @Override
                    public void invoke(DataListener listener) {
                        if (isOpen)
                            listener.onOpened();
                        else
                            listener.onClosed();
                    }
                });
                if (old != null) 
                    old.close();
            }
        };
        if(Strings.isMainThread())
            task.run();
        else
            Strings.post(task);
    }

}
