/*
 * Tests ExFragment field injection inside the real entry editor. An unsaved Entry is opened, its
 * name and number are read back from the injected text views, and then the help and browse buttons
 * are clicked. That checks that clicks on views marked clickable reach the fragment, which starts
 * the wildcard help page and the contacts browser.
 */
package tiny.lib.misc.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.ui.ContactsBrowser;
import fennevio.apps.rootcallblocker.ui.EntryEditorActivity;
import fennevio.apps.rootcallblocker.ui.HelpActivity;
import fennevio.apps.rootcallblocker.utils.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class ExFragmentTest {

	/**
	 * The entry editor's main page (an ExFragment) gets its @ViewId fields from "R.id.x" names:
	 * it shows the entry through them, and its clickable help and browse views reach its onClick.
	 */
	@Test
	public void injectedFieldsAndClickableViewsOfAnAppFragment() throws Exception {
		Entry entry = new Entry();
		entry.entryName = "Pizza";
		entry.entryNumber = "5551234";
		// Puts the entry in the active list.
		entry.listId = AppConfig.getActiveListId();
		EntryEditorActivity editor = Robolectric.buildActivity(EntryEditorActivity.class, EntryEditorActivity.createIntent(entry, false)).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("Pizza", ((TextView) editor.findViewById(R.id.nameText)).getText().toString());
		assertEquals("5551234", ((TextView) editor.findViewById(R.id.numberText)).getText().toString());

		Application app = RuntimeEnvironment.getApplication();
		editor.findViewById(R.id.wcHelpButton).performClick();
		Intent help = shadowOf(app).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		assertEquals("help://wildcards", help.getDataString());
		editor.findViewById(R.id.browseButton).performClick();
		assertEquals(ContactsBrowser.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
