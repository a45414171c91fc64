package tiny.lib.misc.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tiny.lib.misc.annotations.Injector;

/**
 * ListFragment whose view is the layout named by its @LayoutId, which must hold a ListView with
 * id android.R.id.list. Without a @LayoutId the ListFragment's default view is used. The @ViewId
 * fields are injected in onViewCreated, with this fragment as the click listener.
 */
public class ExListFragment extends ListFragment implements View.OnClickListener {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ExListFragment() {
    }

    public ExListFragment(Bundle args) {
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int layoutId = Injector.getLayoutId(inflater.getContext(), getClass());
        if (layoutId == 0) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Injector.inject(this, view, this);
    }

    /**
     * Runs r on the main thread.
     */
    public void post(Runnable r) {
        mainHandler.post(r);
    }

    /**
     * Receives clicks of the @ViewId views marked clickable. Subclasses call super.onClick.
     */
    @Override
    public void onClick(View v) {
    }
}
