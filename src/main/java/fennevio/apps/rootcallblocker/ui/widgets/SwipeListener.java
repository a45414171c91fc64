package fennevio.apps.rootcallblocker.ui.widgets;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * The callback interface used by {@link fennevio.apps.rootcallblocker.ui.widgets.SwipeTouchListener} to inform its client
 * about a scrolled view and a swipe/touch event.
 */
public interface SwipeListener {
	/**
	 * Returning false drops the whole gesture.
	 */
	boolean onDown(ListView listView, MotionEvent event);
	/**
	 * Here x and y are list-local, but they are raw screen coordinates in onSwipe and onSwipeEnd.
	 */
	boolean onSwipeStart(ListView listView, int position, View view, float x, float y, float progress);
	void onSwipe(ListView listView, int position, View view, float x, float y, float progress);
    void onSwipeEnd(ListView listView, int position, View view, float x, float y, float xVel, float yVel, float progress);
}
