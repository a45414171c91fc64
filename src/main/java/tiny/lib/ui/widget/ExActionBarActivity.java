package tiny.lib.ui.widget;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import tiny.lib.misc.annotations.Injector;

/**
 * An activity with an ExActionBar above its content. The content is the layout named by the
 * subclass's @LayoutId; its @ViewId fields are injected, and clickable ones report to onClick.
 */
public class ExActionBarActivity extends FragmentActivity implements View.OnClickListener {

    protected ExActionBar actionBar;

    protected ViewGroup contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        actionBar = new ExActionBar(this);
        root.addView(actionBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView = new FrameLayout(this);
        root.addView(contentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        int layoutId = Injector.getLayoutId(this, getClass());
        if (layoutId != 0) {
            getLayoutInflater().inflate(layoutId, contentView, true);
        }
        setContentView(root);
        Injector.inject(this, root, this);
    }

    @Override
    public void onClick(View v) {
    }
}
