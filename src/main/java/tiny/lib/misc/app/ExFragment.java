package tiny.lib.misc.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tiny.lib.misc.annotations.Injector;

/**
 * Fragment whose view is the layout named by its @LayoutId. The @ViewId fields are injected in
 * onViewCreated, with this fragment as the click listener of the views marked clickable.
 */
public class ExFragment extends Fragment implements View.OnClickListener {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ExFragment() {
    }

    public ExFragment(Bundle args) {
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
     * Looks the id up in this fragment's view; null before the view exists.
     */
    public View findViewByIdEx(int id) {
        final View view = getView();
        return view != null ? view.findViewById(id) : null;
    }

    /**
     * Runs r on the main thread.
     */
    public void post(Runnable r) {
        mainHandler.post(r);
    }

    /**
     * Runs r on the main thread after delayMs.
     */
    public void postDelayed(Runnable r, long delayMs) {
        mainHandler.postDelayed(r, delayMs);
    }

    /**
     * Receives clicks of the @ViewId views marked clickable. Subclasses call super.onClick.
     */
    @Override
    public void onClick(View v) {
    }
}
