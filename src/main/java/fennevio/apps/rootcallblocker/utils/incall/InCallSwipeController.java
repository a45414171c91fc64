/*
 * Owns the two swipe widgets shown during a call and relays their events to a remote
 * InCallWidgetCallback. createWidgets builds a forward widget, reported as index 1, and a backward
 * widget, index -1, as the alignments ask. It links the two when both exist and registers itself
 * for their swipe and drag events. Each event handler maps the widget to its index by identity and
 * forwards the event through a dispatch helper, which skips dead callbacks and logs
 * RemoteException rather than throwing. releaseWidgets or a Done swipe clears the widget fields,
 * so the next createWidgets builds new ones.
 */
package fennevio.apps.rootcallblocker.utils.incall;

import android.content.Context;
import android.os.RemoteException;

import fennevio.apps.rootcallblocker.ui.widgets.RootSwipeWidget;
import tiny.lib.log.Logger;

public final class InCallSwipeController implements RootSwipeWidget.OnDragListener, RootSwipeWidget.SwipeCallback {

    /**
     * Replaced on every createWidgets call, so events from widgets that already existed go to the
     * most recent callback.
     */
    private InCallWidgetCallback callback;

    /**
     * Null until created, and null again after a Done swipe or releaseWidgets; the event handlers
     * compare the reporting widget against these fields by identity.
     */
    public RootSwipeWidget forwardWidget;
    public RootSwipeWidget backwardWidget;

    public final void createWidgets(Context context, int windowType, int rootAlignment, int leafAlignment, int rootMaxSize, int leafMaxSize, boolean enableBock, InCallWidgetCallback callback) {

        this.callback = callback;

        // An alignment of 0 means no widget on that side. An existing widget is kept as is, so a
        // repeat call creates no duplicate and does not apply a new alignment or size to it.
        if (rootAlignment != 0 && forwardWidget == null) {
            // The fourth argument is 1 here and -1 for the backward widget, the same values later
            // sent to the callback as the widget index.
            forwardWidget = RootSwipeWidget.createSwipeWidget(context, windowType, rootAlignment, 1, enableBock, rootMaxSize);
            forwardWidget.setSwipeCallback(this);
            forwardWidget.setDragListener(this);
        }

        if (leafAlignment != 0 && backwardWidget == null) {
            backwardWidget = RootSwipeWidget.createSwipeWidget(context, windowType, leafAlignment, -1, enableBock, leafMaxSize);
            backwardWidget.setSwipeCallback(this);
            backwardWidget.setDragListener(this);
        }

        // Links only when both sides exist, each pointing at the other.
        if (forwardWidget != null && backwardWidget != null) {
            forwardWidget.setLinkedWidget(backwardWidget);
            backwardWidget.setLinkedWidget(forwardWidget);
        }
    }

    // /////////////////////////////////////////////////
    // SwipeCallback
    // /////////////////////////////////////////////////

    @Override
    public final void onSwipeCompleted(RootSwipeWidget widget, RootSwipeWidget.SweepState sweepState) {
        // Only Done ends the swipe. After it is reported, both fields are cleared so the next
        // createWidgets creates fresh widgets.
        if (RootSwipeWidget.SweepState.Done == sweepState) {
            if (widget == forwardWidget) {
                dispatchSwipeEnd(callback, 1);
            } else if (widget == backwardWidget) {
                dispatchSwipeEnd(callback, -1);
            }
            forwardWidget = null;
            backwardWidget = null;
        }
    }

    private static void dispatchSwipeEnd(InCallWidgetCallback callback, int index) {
        // Skips the call when the callback is null, its binder has died, or it does not answer a
        // ping; the other dispatch helpers use the same check.
        if (callback != null && callback.asBinder().isBinderAlive() && callback.asBinder().pingBinder()) {
            try {
                callback.onSwipeEnd(index);
            } catch (RemoteException e) {
                Logger.error("RootSwipeWidgetImpl", "dispatchSwipeEnd()", e);
            }
        }
    }

    @Override
    public final void onSweepStateChanged(RootSwipeWidget widget, RootSwipeWidget.SweepState sweepState) {
        if (widget == forwardWidget) {
            dispatchSwipeStateChanged(callback, 1, sweepState);
        } else if (widget == backwardWidget) {
            dispatchSwipeStateChanged(callback, -1, sweepState);
        }
    }

    private static void dispatchSwipeStateChanged(InCallWidgetCallback callback, int index, RootSwipeWidget.SweepState sweepState) {
        if (callback != null && callback.asBinder().isBinderAlive() && callback.asBinder().pingBinder()) {
            try {
                // The state enum crosses the binder as its toString name.
                callback.onSwipeStateChanged(index, sweepState.toString());
            } catch (RemoteException e) {
                Logger.error("RootSwipeWidgetImpl", "dispatchSwipeStateChanged()", e);
            }
        }
    }

    @Override
    public final void onModeChanged(RootSwipeWidget widget, RootSwipeWidget.Mode sweepState) {
        if (widget == forwardWidget) {
            dispatchModeChanged(callback, 1, sweepState);
        } else if (widget == backwardWidget) {
            dispatchModeChanged(callback, -1, sweepState);
        }
    }

    private static void dispatchModeChanged(InCallWidgetCallback callback, int index, RootSwipeWidget.Mode sweepState) {
        if (callback != null && callback.asBinder().isBinderAlive() && callback.asBinder().pingBinder()) {
            try {
                callback.onModeChanged(index, sweepState.toString());
            } catch (RemoteException e) {
                Logger.error("RootSwipeWidgetImpl", "dispatchModeChanged()", e);
            }
        }
    }

    @Override
    public final void onDragReleased(RootSwipeWidget widget, int state) {
        if (widget == forwardWidget) {
            dispatchDragEnd(callback, 1, state);
        } else if (widget == backwardWidget) {
            dispatchDragEnd(callback, -1, state);
        }
    }

    private static void dispatchDragEnd(InCallWidgetCallback callback, int index, int state) {
        if (callback != null && callback.asBinder().isBinderAlive() && callback.asBinder().pingBinder()) {
            try {
                callback.onDragEnd(index, state);
            } catch (RemoteException e) {
                Logger.error("RootSwipeWidgetImpl", "dispatchDragEnd()", e);
            }
        }
    }

    public final void releaseWidgets() {
        // Fields are copied and cleared before removal, so any event fired during removeFromWindow
        // fails the identity checks and is not forwarded.
        final RootSwipeWidget forwardWidget = this.forwardWidget;
        final RootSwipeWidget backwardWidget = this.backwardWidget;

        this.forwardWidget = null;
        this.backwardWidget = null;

        if (forwardWidget != null) {
            forwardWidget.removeFromWindow(false);
        }

        if (backwardWidget != null) {
            backwardWidget.removeFromWindow(false);
        }
    }
}
