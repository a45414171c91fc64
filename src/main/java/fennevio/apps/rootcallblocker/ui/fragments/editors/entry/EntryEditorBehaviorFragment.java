/*
 * Editor page for an entry's blocking behaviour that hosts one of two inner pages and forwards its
 * state queries to it. showEditor looks up the entry's list: lists of type 0 get
 * EntryEditorOverrideFragment, any other or missing list gets EntryEditorNonOverrideFragment. The
 * chosen page replaces the R.id.content container. showEditor runs once the view exists and again
 * after every save.
 */
package fennevio.apps.rootcallblocker.ui.fragments.editors.entry;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.ui.base.editors.EditorFragment;
import fennevio.apps.rootcallblocker.ui.base.editors.EditorHost;
import fennevio.apps.rootcallblocker.ui.base.editors.EditorPage;

import tiny.lib.misc.annotations.LayoutId;

@LayoutId( value = "R.layout.entry_editor_behavior_fragment" )
public class EntryEditorBehaviorFragment extends EditorFragment<Entry> {

    public EntryEditorBehaviorFragment() {

    }

    public EntryEditorBehaviorFragment( final EditorHost<Entry> editorHost, final String number ) {
        super( editorHost, number );
    }

    /**
     * Inner page currently chosen. It stays null until onViewCreated, and each call to showEditor
     * replaces it.
     */
    private EditorPage<Entry> editor;

    @Override
    public final void save() {

        super.save();
        
        // Rebuilds the inner page from the saved subject, so the choice between the override and
        // non-override pages is made again.
        showEditor( subject.getSubject() );
    }

    @Override
    public void onAttach( final Activity activity ) {

        super.onAttach( activity );
    }

    @Override
    public void onViewCreated( final View view, final Bundle savedInstanceState ) {

        super.onViewCreated( view, savedInstanceState );

        showEditor( subject.getSubject() );
    }

    private void showEditor( final Entry entry ) {

        if ( isOverrideEntry( entry ) ) {

            editor = new EntryEditorOverrideFragment( subject );

        } else {

            editor = new EntryEditorNonOverrideFragment( subject );
        }
        
        // The new page is assigned to editor before the commit. If the commit throws, for example
        // after the activity has saved its state, editor points to a page that was never attached.
        try {

            getActivity().getSupportFragmentManager().beginTransaction().

                    replace( R.id.content, (Fragment) editor ).

                    commit();
        } catch (IllegalStateException e) {
            // the transaction can't be committed in the current state; ignore
        }
    }

    @Override
    public final boolean isModified() {

        // Each query below returns false, and markVisited does nothing, while no inner page has
        // been chosen yet.
        return ( editor != null ) && editor.isModified();
    }

    @Override
    public final boolean isVisited() {

        return ( editor != null ) && editor.isVisited();
    }

    @Override
    public final boolean isRequired() {

        return ( editor != null ) && editor.isRequired();
    }

    @Override
    public final boolean isValid() {

        return ( editor != null ) && editor.isValid();
    }

    @Override
    public final boolean isComplete() {

        return ( editor != null ) && editor.isComplete();
    }

    @Override
    public final void markVisited() {

        if ( editor != null ) {

            editor.markVisited();
        }
    }

    private static boolean isOverrideEntry( final Entry entry ) {

        // An id with no stored list gives null, which counts as a non-override entry.
        final EntryList entryList = DataFactory.Holder.instance.entryListStore.get( entry.listId );

        return ( entryList != null ) && ( entryList.listType == 0 );
    }
}
