/*
 * Turns touch events on a ListView into swipe callbacks for the item under the finger. ACTION_DOWN
 * hit-tests the list's children, records the start point and starts a VelocityTracker. ACTION_MOVE
 * declares a swipe once horizontal travel passes the touch slop while vertical travel stays under
 * it, cancels the list's own touch and reports progress. ACTION_UP reports the end with release
 * velocities and resets the state. The SwipeListener can veto a gesture in onDown or onSwipeStart,
 * and SwipeDirection drops moves that go the other way.
 */
package fennevio.apps.rootcallblocker.ui.widgets;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A {@link View.OnTouchListener} that detects horizontal swipes on the list items of a
 * {@link ListView} and reports them to a {@link SwipeListener}.
 */
public final class SwipeTouchListener implements View.OnTouchListener {

    /**
     * Enumeration describing the direction in which list items can be swiped
     */
	public enum SwipeDirection {
        /**
         * Swipe left
         */
        Left,
        /**
         * Swipe right
         */
        Right,
        /**
         * Swipe in any direction
         */
        All
    }

    private int viewWidth = 1;

    // Cached ViewConfiguration and system-wide constant values
    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;


    /**
     * This stays INVALID_POSITION within this class, so the move check below skips gestures whose
     * down item had no valid position.
     */
    private int lastPosition = ListView.INVALID_POSITION;
    
    private float startX;
    private float startY;
    private VelocityTracker velocityTracker;
    private View downView;
    private int downPosition;

    /**
     * This is set once a move passes the slop test. Until then, an up only discards the tracker
     * and onSwipeEnd is not sent.
     */
    private boolean swiping;

    private ListView listView;
    private SwipeListener swipeListener;
    private boolean paused = false;
    private SwipeDirection direction;

    /**
     * Constructs a new swipe touch listener for the given list view.
     *
     * @param listView The list view whose items can be swiped.
     * @param direction The direction in which items can be swiped.
     * @param swipeListener The listener informed about touches and swipes.
     */
    public SwipeTouchListener(ListView listView, SwipeDirection direction, SwipeListener swipeListener) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        this.listView = listView;
        this.direction = direction;
        this.swipeListener = swipeListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (viewWidth < 2) {
            viewWidth = listView.getWidth();
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // The listener can refuse the gesture before anything is recorded, and returning
                // false leaves the touch unhandled here.
                if ( this.swipeListener != null ) {
                	if ( !this.swipeListener.onDown(this.listView, event) )
                		return false;
                }

                if (paused) {
                    return false;
                }

                // find the child view that was touched (perform a hit test)
                Rect rect = new Rect();
                int childCount = listView.getChildCount();
                int[] listViewCoordinates = new int[2];
                listView.getLocationOnScreen(listViewCoordinates);
                // Raw screen coordinates minus the list's screen origin give a point in the list's
                // own coordinates, the space that getHitRect uses for children.
                int x = (int) event.getRawX() - listViewCoordinates[0];
                int y = (int) event.getRawY() - listViewCoordinates[1];
                View child;
                downView = null;
                for (int i = 0; i < childCount; i++) {
                    child = listView.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        downView = child;
                        break;
                    }
                }

                if (downView != null) {
                    try {
                        startX = event.getRawX();
                        startY = event.getRawY();
                        downPosition = listView.getPositionForView(downView);

                        if (swipeListener != null) {
                            // Start progress is x over the item width, capped at 1: a touch at x
                            // 150 on a 600 px item gives 0.25.
                            if ( !swipeListener.onSwipeStart(listView, downPosition, downView, x, y, Math.min(1f, ((float)x) / ((float)downView.getWidth()))) )
                            	return false;
                        }

                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(event);
                    } catch (Exception e) {
                        downView = null;
                        return true;
                    }
                }
                // Forwards the down to the view itself so normal handling still runs; returning
                // true keeps this gesture's later events coming here.
                view.onTouchEvent(event);
                return true;
            }

            case MotionEvent.ACTION_UP: {
                // A tap, or a drag that never became a swipe, ends here: the tracker is released
                // and nothing is reported.
                if (velocityTracker == null || !swiping) {
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    break;
                }

                float dx = event.getRawX();
                float dy = event.getRawY();
                
                float deltaX = dx - startX;
                velocityTracker.addMovement(event);
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = Math.abs(velocityTracker.getXVelocity());
                float velocityY = Math.abs(velocityTracker.getYVelocity());

                View downView = this.downView;
                int downPosition = this.downPosition;

                if (swipeListener != null) {
                    // End progress is horizontal distance over the start raw X, capped at 1:
                    // starting at 200 and ending at 300 gives 0.5. Velocities are absolute pixels
                    // per second.
                    swipeListener.onSwipeEnd(listView, downPosition, downView, dx, dy, velocityX, velocityY, Math.min(1f, Math.abs(deltaX) / startX));
                }
                
                velocityTracker.recycle();
                velocityTracker = null;
                startX = 0;
                startY = 0;
                this.downView = null;
                this.downPosition = ListView.INVALID_POSITION;
                swiping = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null || paused || lastPosition == downPosition) {
                    break;
                }

                float deltaX = event.getRawX() - startX;
                float deltaY = event.getRawY() - startY;

                // A move against the allowed direction is not added to the tracker and returns
                // false, so that event neither starts nor reports a swipe. All accepts both
                // directions.
                if ( direction == SwipeDirection.Left ) {
                	if ( deltaX > 0 )
                		return false;
                } else if ( direction == SwipeDirection.Right ) {
                	if ( deltaX < 0 )
                		return false;
                }
                
                velocityTracker.addMovement(event);
                // Only mostly-horizontal moves count. With a 16 px slop, dx 30 with dy 5 starts a
                // swipe, but dx 30 with dy 20 does not.
                if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < touchSlop) {
                    swiping = true;
                    // From here on the list may not intercept the gesture for scrolling. The
                    // synthetic cancel, which keeps the pointer index, ends the list's own
                    // handling of the press.
                    listView.requestDisallowInterceptTouchEvent(true);

                    // Cancel ListView's touch (un-highlighting the item)
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                // Once swiping has begun, every later move in this direction is consumed and
                // reported, even if it would no longer pass the slop test.
                if (swiping) {
                    if (swipeListener != null)
                        swipeListener.onSwipe(listView, downPosition, downView, event.getRawX(), event.getRawY(), Math.min(1f, Math.abs(deltaX) / startX));
                    return true;
                }
                break;
            }
        }
        return false;
    }
}
