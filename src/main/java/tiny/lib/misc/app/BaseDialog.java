package tiny.lib.misc.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import tiny.lib.misc.annotations.Injector;

/**
 * Dialog showing the layout named by its @LayoutId. The @ViewId fields are injected in onCreate,
 * with this dialog as the click listener.
 */
public class BaseDialog extends Dialog implements View.OnClickListener {

    public BaseDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int layoutId = Injector.getLayoutId(getContext(), getClass());
        if (layoutId != 0) {
            setContentView(layoutId);
            Injector.inject(this, getWindow().getDecorView(), this);
        }
    }

    @Override
    public void onClick(View v) {
    }
}
