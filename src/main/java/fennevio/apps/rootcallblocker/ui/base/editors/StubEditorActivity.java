/*
 * Editor activity that builds its page area by inflating a ViewStub found in the layout with the
 * layout id the subclass returns. When inflation finishes, onInflated runs first, then every page
 * is passed to addPage in list order. This ties page registration to the end of onCreate.
 */
package fennevio.apps.rootcallblocker.ui.base.editors;

import android.view.View;
import android.view.ViewStub;

import tiny.lib.misc.annotations.ViewId;

public abstract class StubEditorActivity<V> extends AbsEditorActivity<V> {

    @ViewId("R.id.viewStub")
    protected ViewStub viewStub;

    @Override
    protected final void initViews() {
        // The layout must contain a ViewStub with id viewStub; otherwise the editor fails here
        // instead of showing an empty screen.
        if (viewStub == null)
            throw new IllegalStateException("No ViewStub is found on current layout, please add it with id 'viewStub'!");

        viewStub.setLayoutResource(getLayoutId());
        // The listener is set before inflate(), so onInflated and the page adds run as part of
        // this call.
        viewStub.setOnInflateListener(inflateListener);
        viewStub.inflate();
    }

    protected abstract int getLayoutId();

    protected void onInflated(View root) {
    }

    protected abstract void addPage(EditorPage<V> editorPage);

    private final ViewStub.OnInflateListener inflateListener = new ViewStub.OnInflateListener() {
        @Override
        public void onInflate(ViewStub stub, View root) {
            // Views are found first, then pages are added in list order, so addPage can use what
            // onInflated set up.
            onInflated(root);
            for (int i = 0, sz = getPageCount(); i < sz; ++i)
                addPage(getPage(i));
        }
    };
}
