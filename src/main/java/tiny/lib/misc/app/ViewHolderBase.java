package tiny.lib.misc.app;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tiny.lib.misc.annotations.Injector;

/**
 * Holds the views of one row. The constructors inflate the subclass's @LayoutId layout (or the
 * given layout), inject the @ViewId fields and store the holder in the root view's tag, where
 * fromView finds it again. A subclass that is a View.OnClickListener receives the clicks of the
 * views marked clickable.
 */
public class ViewHolderBase {
    /**
     * The row's root view, under each of the names the code uses for it.
     */
    public View rootView;
    public View view;
    public View itemView;
    public View root;
    public Context context;

    public ViewHolderBase(AdapterHost host, ViewGroup parent) {
        this(host, parent, 0);
    }

    /**
     * layoutId 0 means the layout of the class's @LayoutId.
     */
    public ViewHolderBase(AdapterHost host, ViewGroup parent, int layoutId) {
        init(host.getInflater(parent).inflate(layoutId != 0 ? layoutId : Injector.getLayoutId(host.getContext(), getClass()),
                parent, false));
    }

    public ViewHolderBase(Context context, ViewGroup parent) {
        init(LayoutInflater.from(context).inflate(Injector.getLayoutId(context, getClass()), parent, false));
    }

    /**
     * Wraps a view that already exists.
     */
    public ViewHolderBase(View v) {
        init(v);
    }

    private void init(View v) {
        rootView = v;
        view = v;
        itemView = v;
        root = v;
        context = v.getContext();
        v.setTag(this);
        Injector.inject(this, v, this instanceof View.OnClickListener ? (View.OnClickListener) this : null);
    }

    /**
     * The holder stored in the view's tag by the constructor.
     */
    public static <H extends ViewHolderBase> H fromView(View v) {
        return (H) v.getTag();
    }

    public static <H extends ViewHolderBase> H getHolder(View v) {
        return fromView(v);
    }

    /**
     * Sets the text and hides the view while the text is empty.
     */
    public static void setText(TextView tv, CharSequence text) {
        tv.setText(text);
        tv.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public static void setVisibility(View v, boolean visible) {
        v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static void setVisible(View v, boolean visible) {
        setVisibility(v, visible);
    }

    public Resources getResources() {
        return context.getResources();
    }

    public String getString(int resId, Object... args) {
        return context.getString(resId, args);
    }
}
