/*
 * Base editor activity that works on a subject object across a list of editor pages. onCreate
 * loads the subject from the launch extras and finishes at once if it is null. It then collects
 * the pages from the subclass and only afterwards calls initViews, so layout setup can rely on the
 * page list. validateAndFinish walks the pages twice: first to require visits and completeness,
 * then to check validity. It calls trySave only when both passes get through. Change checks and
 * saveAll only touch pages whose fragments are currently added.
 */
package fennevio.apps.rootcallblocker.ui.base.editors;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.List;

import fennevio.apps.rootcallblocker.ui.base.BaseThemedActivity;

import tiny.lib.log.Logger;
import tiny.lib.misc.collect.fluent.FluentArrayList;
import tiny.lib.misc.collect.fluent.FluentList;

public abstract class AbsEditorActivity<V> extends BaseThemedActivity implements EditorHost<V> {
    private FluentList<EditorPage<V>> pages = new FluentArrayList<EditorPage<V>>();
    protected V subject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar(savedInstanceState);

        // Parse args; the saved state holds none of them, so the launch extras are read on
        // recreation too.
        subject = loadSubject(getIntent().getExtras());
        if (subject == null) {
            Logger.error("AbsEditorActivity", "onCreate(): subject == null!");
            finish();
            return;
        }

        // Initialize pages
        FluentArrayList<EditorPage<V>> pages = new FluentArrayList<EditorPage<V>>();
        // Pages are built into a local list and then copied, so the stored list is filled in one
        // step before initViews runs.
        addPages(pages);
        this.pages.addAll(pages);

        // Runs last because the view setup in subclasses adds every page and picks a layout from
        // the page count.
        initViews();
    }

    protected abstract void initViews();

    protected void setupActionBar(Bundle savedInstanceState) {
    }

    protected abstract void addPages(List<EditorPage<V>> pages);

    protected abstract V loadSubject(Bundle args);

    @Override
    public final V getSubject() {
        return subject;
    }

    protected final EditorPage<V> getPage(int position) {
        return pages.get(position);
    }

    protected final int getPageCount() {
        return pages.size();
    }

    protected void showPage(int position) {
        EditorPage<V> page = getPage(position);
        // Showing a page counts as visiting it, so a required page that stopped validation passes
        // the visit check on the next attempt.
        page.markVisited();
    }

    public final void validateAndFinish() {
        boolean completed = true;
        for (int i = 0, sz = getPageCount(); i < sz; ++i) {
            EditorPage<V> page = getPage(i);
            final boolean added = ((Fragment) page).isAdded();
            // First pass: stop at the first required page that is not added or not yet visited, or
            // at the first added page that is incomplete. For example, if page 0 is required and
            // was never visited, it is shown and marked visited, and the loop ends.
            if (page.isRequired() && (!added || !page.isVisited())) {
                showPage(i);
                completed = false;
                break;

            } else if (added && !page.isComplete()) {
                showPage(i);
                completed = false;
                break;
            }
        }

        boolean valid = false;
        if (completed) {
            valid = true;
            for (int i = 0, sz = getPageCount(); i < sz; ++i) {
                EditorPage<V> page = getPage(i);
                // Second pass, only when all pages got through the first: jump to the first added
                // page that reports invalid input.
                if (((Fragment) page).isAdded() && !page.isValid()) {
                    goToPage(i);
                    valid = false;
                    break;
                }
            }
        }

        // Finishes only if the data is valid and the subclass's save reports success; a failed
        // save leaves the editor open.
        if (valid && trySave())
            finish();
    }

    public final void cancelEditing() {
        for (int i = 0, sz = getPageCount(); i < sz; ++i) {
            final Fragment pageFragment = (Fragment) getPage(i);
            if (pageFragment.isAdded()) {

            }
        }

        // The subclass decides whether cancelling may close the editor.
        if (canFinish())
            finish();
    }

    @Override
    public final void saveAll() {
        for (int i = 0, sz = getPageCount(); i < sz; ++i) {
            EditorPage<V> page = getPage(i);
            // Pages whose fragments are not added are skipped and keep their state unsaved.
            if (((Fragment) page).isAdded())
                page.save();
        }
    }

    public boolean hasChanges() {
        for (int i = 0, sz = getPageCount(); i < sz; ++i) {
            EditorPage<V> page = getPage(i);
            // Only added pages are asked, so changes are judged by the pages currently attached.
            if (((Fragment) page).isAdded() && page.isModified())
                return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed whenever canGoBack returns false.
        if (canGoBack())
            super.onBackPressed();
    }

    protected boolean canGoBack() {
        return true;
    }

    protected abstract boolean trySave();

    protected abstract boolean canFinish();

    protected abstract void goToPage(int position);
}
