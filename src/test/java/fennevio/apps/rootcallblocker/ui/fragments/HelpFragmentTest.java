package fennevio.apps.rootcallblocker.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.ui.HelpActivity;
import fennevio.apps.rootcallblocker.ui.RcbMainActivity;

@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {

	/**
	 * Page 5 lists the help topics; a topic opens its raw page, a link in a page opens the next
	 * one, and an unknown topic shows the not-found page.
	 */
	@Test
	public void opensHelpPagesFromTheListAndFromLinks() {
		FragmentActivity main = Robolectric.buildActivity(RcbMainActivity.class, RcbMainActivity.intentForPage(5)).setup().get();
		ShadowLooper.idleMainLooper();
		HelpFragment help = null;
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof HelpFragment) {
				help = (HelpFragment) fragment;
			}
		}
		assertNotNull("page 5 is the help page", help);
		ListView list = help.getListView();
		String[] titles = main.getResources().getStringArray(R.array.help_items_title);
		// Header rows are left out, so the rows must match the titles one to one.
		assertEquals(titles.length, list.getAdapter().getCount() - list.getHeaderViewsCount());

		// row 1, "Lists and entries", links to the raw page "lists"
		int row = list.getHeaderViewsCount() + 1;
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		Intent lists = shadowOf(main).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), lists.getComponent().getClassName());
		assertEquals(Uri.parse("help://lists"), lists.getData());

		WebView page = open(lists);
		assertTrue(shown(page).contains("href=\"help://wildcards\""));
		// the head script that scrolls to the uri's anchor is added
		assertTrue(shown(page).contains("goto_anchor"));

		// The page's WebViewClient gets the link as if it were tapped, and starts a new
		// HelpActivity from the WebView's context.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "help://wildcards");
		Intent wildcards = shadowOf((Activity) page.getContext()).getNextStartedActivity();
		assertEquals(Uri.parse("help://wildcards"), wildcards.getData());
		// Only the title is compared, since the loaded page has the head script added.
		assertTrue(shown(open(wildcards)).contains(titleOf(raw("wildcards"))));

		// the settings' about link; the about page is a body fragment and gets wrapped into a document
		FragmentActivity settings = Robolectric.buildActivity(RcbMainActivity.class, RcbMainActivity.intentForPage(3)).setup().get();
		ShadowLooper.idleMainLooper();
		assertTrue(((ViewGroup) settings.findViewById(R.id.prefAbout)).getChildAt(0).performClick());
		Intent aboutIntent = shadowOf(settings).getNextStartedActivity();
		assertEquals(Uri.parse("help://about"), aboutIntent.getData());
		String about = shown(open(aboutIntent));
		// The about resource is wrapped into a document starting with <html>, so only its first
		// raw line is looked for inside it.
		assertTrue(about.startsWith("<html>") && about.contains(raw("about").split("\n")[0]));
		// An unknown topic still opens and shows the not-found page.
		assertTrue(shown(open(HelpActivity.createIntent(Uri.parse("help://noSuchTopic")))).contains(titleOf(raw("help_not_found"))));
	}

	private static WebView open(Intent intent) {
		HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return (WebView) activity.findViewById(R.id.webview);
	}

	private static String shown(WebView page) {
		return shadowOf(page).getLastLoadDataWithBaseURL().data;
	}

	private static String raw(String name) {
		try {
			// Looks up a raw resource by name. An unknown name gives id 0, openRawResource throws,
			// and the error becomes an AssertionError.
			int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "raw",
					RuntimeEnvironment.getApplication().getPackageName());
			return new String(RuntimeEnvironment.getApplication().getResources().openRawResource(id).readAllBytes(), "UTF-8");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static String titleOf(String html) {
		// Keeps the opening tag but not the closing one, so "<title>X</title>" gives "<title>X".
		// If either tag is missing, indexOf returns -1 and substring throws.
		return html.substring(html.indexOf("<title>"), html.indexOf("</title>"));
	}
}
