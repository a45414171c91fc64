/*
 * Tests Injector, which reads the layout and @ViewId annotations of a class and resolves their
 * "R.layout.x" and "R.id.x" names in the app package. Layout ids are checked for several app
 * classes: one has an inherited layout, and one has none, which gives 0. inject then fills a
 * holder's fields from an inflated view, walking superclass fields too. It keeps a field's old
 * value when the view is missing and wires the given click listener only to fields marked
 * clickable.
 */
package tiny.lib.misc.annotations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.ui.PatternDialog;
import fennevio.apps.rootcallblocker.ui.fragments.BackupFragment;
import fennevio.apps.rootcallblocker.ui.fragments.browsers.contacts.BrowseGroupsFragment;
import fennevio.apps.rootcallblocker.ui.fragments.editors.entry.EntryEditorMainFragment;

@RunWith(RobolectricTestRunner.class)
public class InjectorTest {

	/**
	 * Gives Holder an annotated field from its superclass, which inject must fill too.
	 */
	static class Base {
		@ViewId("R.id.lockView")
		View lock;
	}

	static final class Holder extends Base {
		/**
		 * Uses the id attribute form, and clickable asks inject to attach the passed listener to
		 * this view.
		 */
		@ViewId(id = "R.id.promptText", clickable = true)
		TextView prompt;

		/**
		 * pattern_dialog has no view with this id, so this field must keep whatever it held.
		 */
		@ViewId("R.id.wizardButtonNext")
		View absent;
	}

	/**
	 * "R.layout.x" and "R.id.x" names, in value or id, resolve in the app package; a layout is
	 * inherited from the nearest annotated superclass; a view the layout lacks leaves its field.
	 */
	@Test
	public void resolvesAppLayoutAndViewNames() {
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(R.layout.pattern_dialog, Injector.getLayoutId(app, PatternDialog.class));
		assertEquals(R.layout.entry_editor_main_fragment, Injector.getLayoutId(app, EntryEditorMainFragment.class));
		assertEquals(R.layout.import_contact_fragment, Injector.getLayoutId(app, BrowseGroupsFragment.class));
		// 0 means no annotated layout was found anywhere in the class chain.
		assertEquals(0, Injector.getLayoutId(app, BackupFragment.class));

		View root = LayoutInflater.from(app).inflate(Injector.getLayoutId(app, PatternDialog.class), null);
		final List<View> clicks = new ArrayList<View>();
		Holder holder = new Holder();
		// Preset here so the assert below can show that inject left the field alone rather than
		// nulling it.
		View kept = new View(app);
		holder.absent = kept;
		Injector.inject(holder, root, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clicks.add(v);
			}
		});
		assertSame(root.findViewById(R.id.lockView), holder.lock);
		assertSame(root.findViewById(R.id.promptText), holder.prompt);
		assertSame(kept, holder.absent);
		assertFalse(holder.lock.hasOnClickListeners());
		holder.prompt.performClick();
		assertEquals(1, clicks.size());
		assertSame(holder.prompt, clicks.get(0));

		Holder withoutListener = new Holder();
		// A null listener is allowed; fields are still filled, but nothing gets a click listener.
		Injector.inject(withoutListener, LayoutInflater.from(app).inflate(R.layout.pattern_dialog, null), null);
		assertTrue(withoutListener.prompt != null && !withoutListener.prompt.hasOnClickListeners());
	}
}
