package tiny.lib.misc.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import tiny.lib.misc.annotations.Injector;
import tiny.lib.misc.annotations.ViewId;
import tiny.lib.ui.widget.ExActionBar;

/**
 * Root of the library's activities. After super.onCreate it shows the layout named by the class's
 * @LayoutId and injects the @ViewId fields, with this activity as their click listener. Every
 * instance is tracked by ActivityTracker.
 */
public class LibActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * The layout's view with id actionBar, or null when the layout has none.
     */
    @ViewId("R.id.actionBar")
    public ExActionBar actionBar;

    /**
     * Root view of the @LayoutId layout; null when the class has no @LayoutId.
     */
    public View contentView;

    private boolean paused = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so that this activity's own creation is recorded.
        ActivityTracker.register(getApplication());
        super.onCreate(savedInstanceState);

        final int layoutId = Injector.getLayoutId(this, getClass());
        if (layoutId != 0) {
            setContentView(layoutId);
            contentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            Injector.inject(this, contentView, this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    /**
     * True from onPause until the next onResume, and before the first onResume.
     */
    public boolean isPaused() {
        return paused;
    }

    /**
     * Receives clicks of the @ViewId views marked clickable. Subclasses call super.onClick.
     */
    @Override
    public void onClick(View v) {
    }
}
