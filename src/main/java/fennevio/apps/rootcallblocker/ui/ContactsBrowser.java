/*
 * Shows a swipeable set of pages for picking entries and returns the picked entries to the caller.
 * Pages are chosen by a bitmask extra and by granted permissions. onCreate first requests call
 * log, contacts and SMS permissions; the listener then reads the launch extras, builds the pages,
 * picks the starting page and sets up the action bar. Pages report selection counts through
 * reportSelection. deliverSelection hands this activity, as the Browser, to the current page's
 * deliverResult on a background thread. deliverEntries packs entries into Bundles and finishes
 * with RESULT_OK. Callers build launch intents with the static create methods and decode the
 * result with parseResult.
 */
package fennevio.apps.rootcallblocker.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;

import fennevio.apps.rootcallblocker.AppResources.ArrayIds;
import fennevio.apps.rootcallblocker.AppResources.DrawableRes;
import fennevio.apps.rootcallblocker.AppResources.IdRes;
import fennevio.apps.rootcallblocker.AppResources.MenuIds;
import fennevio.apps.rootcallblocker.AppResources.StringIds;
import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.ui.base.ActivityActions;
import fennevio.apps.rootcallblocker.ui.base.BaseThemedActivity;
import fennevio.apps.rootcallblocker.ui.base.browsers.Browser;
import fennevio.apps.rootcallblocker.ui.base.browsers.Selectable;
import fennevio.apps.rootcallblocker.ui.fragments.browsers.contacts.BrowseAppLogsFragment;
import fennevio.apps.rootcallblocker.ui.fragments.browsers.contacts.BrowseContactFragment;
import fennevio.apps.rootcallblocker.ui.fragments.browsers.contacts.BrowseGroupsFragment;
import fennevio.apps.rootcallblocker.ui.fragments.browsers.contacts.BrowseLogsFragment;
import fennevio.apps.rootcallblocker.ui.fragments.browsers.contacts.BrowseVarsFragment;
import fennevio.apps.rootcallblocker.ui.widgets.TooltipView;
import fennevio.apps.rootcallblocker.utils.PermissionHelper;
import fennevio.apps.rootcallblocker.utils.PreloadHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tiny.lib.log.Logger;
import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.annotations.ViewId;
import tiny.lib.misc.app.PagerFragmentAdapter;
import tiny.lib.misc.app.view.ViewPagerHeader;
import tiny.lib.misc.menu.MenuItemViewCallbacks;
import tiny.lib.misc.collections.lists.FragmentList;
import tiny.lib.misc.utils.BackgroundExecutor;
import tiny.lib.misc.utils.BackgroundTask;
import tiny.lib.misc.utils.IntentUtils;

@LayoutId(value = "R.layout.import_contact_activity")
public class ContactsBrowser extends BaseThemedActivity implements ViewPager.OnPageChangeListener, Browser<Entry>, MenuItemViewCallbacks {


    /**
     * True when there are no extras or "multi_select" is absent or true. When true, the action bar
     * icon is a done button; otherwise the first nonzero selection is delivered at once.
     */
    private boolean                       multiSelect;
    private PagerFragmentAdapter          pageAdapter;
    @ViewId(value = "R.id.pagerHeader")
    ViewPagerHeader                       pagerHeader;
    @ViewId(value = "R.id.import_contact_pager")
    ViewPager                             viewPager;
    /**
     * Kept in the same order as the pager's pages, so a pager position indexes this list directly.
     */
    private FragmentList<Selectable<Entry>> fragments;
    @ViewId(value = "R.id.tooltip_view")
    private TooltipView    mTooltip;
    /**
     * Taken from the "list_id" extra, default 0. It is passed to every page and written into each
     * delivered entry.
     */
    private int listId;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityActions.applyHeaderColors(this, pagerHeader);
        // The result stays cancelled unless deliverEntries later sets RESULT_OK, so leaving by
        // back returns a cancel.
        setResult(RESULT_CANCELED);
        // The listener ignores the granted flag: each permission-dependent page checks its own
        // permissions below. fragments and pageAdapter are assigned only inside this listener.
        PermissionHelper.requestPermissions(this, new PermissionHelper.PermissionResultListener() {
            @Override
            public final void onResult(final boolean granted) {
                // The launch extras are read on every creation, including recreation.
                final Bundle args = getLaunchExtras();
                final Map<Integer, Integer> pageMap = new HashMap<Integer, Integer>();
                multiSelect = args == null || args.getBoolean("multi_select", true);
                final int initialPage = args != null ? args.getInt("page_num", -1) : -1;
                listId = args != null ? args.getInt("list_id", 0) : 0;
                // The default of -1 has every bit set, so all pages are candidates when the extra
                // is missing.
                final int displayedPages = args != null ? args.getInt("displayed_pages", -1) : -1;
                pageAdapter = new PagerFragmentAdapter(ContactsBrowser.this, viewPager, pagerHeader);
                pageAdapter.pageChangeListener = ContactsBrowser.this;
                fragments = new FragmentList<Selectable<Entry>>();
                final String[] titles = getResources().getStringArray(ArrayIds.importFragmentsTitles);
                final Bundle fragmentArgs = new Bundle();
                fragmentArgs.putInt("list_id", listId);
                // Each bit of displayedPages enables one page; pageMap maps that bit to the page position
                if ((displayedPages & 1) != 0) {
                    fragments.add(new BrowseVarsFragment(fragmentArgs));
                    pageAdapter.addPage((Fragment) fragments.last(), titles[0]);
                    pageMap.put(1, fragments.size() - 1);
                }
                // Without READ_CONTACTS this page is skipped and bit 2 gets no entry in pageMap.
                if ((displayedPages & 2) != 0 && PermissionHelper.hasPermissions(ContactsBrowser.this, Manifest.permission.READ_CONTACTS)) {
                    fragments.add(new BrowseContactFragment(fragmentArgs));
                    pageAdapter.addPage((Fragment) fragments.last(), titles[1]);
                    pageMap.put(2, fragments.size() - 1);
                }
                if ((displayedPages & 4) != 0 && PermissionHelper.hasPermissions(ContactsBrowser.this,
                        new String[] {Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG})) {
                    fragments.add(new BrowseLogsFragment(fragmentArgs));
                    pageAdapter.addPage((Fragment) fragments.last(), titles[2]);
                    pageMap.put(4, fragments.size() - 1);
                }
                // Bit 16 is tested before bit 8, so the app-log page comes before the groups page
                // in pager order. Its title is the app name, not an entry of titles.
                if ((displayedPages & 16) != 0) {
                    fragments.add(new BrowseAppLogsFragment(fragmentArgs));
                    pageAdapter.addPage((Fragment) fragments.last(), getString(StringIds.rcb_app_name));
                    pageMap.put(16, fragments.size() - 1);
                }
                if ((displayedPages & 8) != 0 && PermissionHelper.hasPermissions(ContactsBrowser.this, Manifest.permission.READ_CONTACTS)) {
                    fragments.add(new BrowseGroupsFragment(fragmentArgs));
                    pageAdapter.addPage((Fragment) fragments.last(), titles[3]);
                    pageMap.put(8, fragments.size() - 1);
                }
                viewPager.setAdapter(pageAdapter);

                // pageNum is a page bit, not a position, and -1 selects the logs page (bit 4).
                // With all pages and permissions, the positions are vars 0, contacts 1, logs 2,
                // app logs 3, groups 4, so bit 4 maps to position 2. If logs are skipped for lack
                // of SMS permission, bit 4 is missing, so the code falls back to contacts: min(3,
                // 1) gives position 1.
                final int pageNum = initialPage == -1 ? 4 : initialPage;
                final int currentPage = pageMap.containsKey(pageNum) ? pageMap.get(pageNum) : Math.min(fragments.size() - 1,
                        pageMap.get(2) == null ? fragments.size() - 1 : pageMap.get(2));
                viewPager.setCurrentItem(currentPage);

                // In multi-select mode the icon acts as an "add" button, which reportSelection
                // relabels with the count, and the menu offers select-all. In single mode the icon
                // is a plain logo.
                if (actionBar != null) {
                    if (multiSelect) {
                        actionBar.setIcon(DrawableRes.btn_ab_select_done);
                        actionBar.setIconClickable(true);
                        actionBar.setTitleVisible(false);
                        actionBar.setIconText(StringIds.btn_add_text);
                        actionBar.setOnIconClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(final View v) {
                                deliverSelection();
                            }
                        });
                        actionBar.setMenu(MenuIds.contacts_browser);
                        actionBar.setOnActionClickListener(ContactsBrowser.this);
                    }
                    else {
                        actionBar.setIcon(DrawableRes.ic_action_bar_logo_text);
                        actionBar.setIconClickable(false);
                        actionBar.setTitleVisible(false);
                    }
                }
            }
        }, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS);
        
        // This runs right after the permission request is issued, outside the listener.
        mTooltip.updateTooltips(getResources().getStringArray(ArrayIds.contacts_browser_tooltips), 
                getResources().getStringArray(ArrayIds.last_tip));
        // Every lifecycle method of this activity forwards to PreloadHelper. Pause and save are
        // called around super as shown.
        PreloadHelper.onActivityCreate();
    }
    
    @Override
    public void onPause() {
        PreloadHelper.onActivityPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        PreloadHelper.onActivityResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        PreloadHelper.onActivitySaveState();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        PreloadHelper.onActivityRestoreState();
    }

    /**
     * Reports from pages other than the visible one are ignored. In multi-select mode a count of 3
     * sets the label to btn_add_text_many formatted with "3", and 0 restores the plain label. In
     * single mode any nonzero count delivers immediately.
     */
    @Override
    public final void reportSelection(final Selectable<Entry> browser, final int numItems) {
        if (getCurrentBrowser() == browser) {
            if (multiSelect && actionBar != null) {
                if (numItems != 0) {
                    actionBar.setIconText(getString(StringIds.btn_add_text_many, String.valueOf(numItems)));
                }
                else {
                    actionBar.setIconText(StringIds.btn_add_text);
                }
            }
            else {
                if (numItems != 0) {
                    deliverSelection();
                }
            }
        }
    }

    /**
     * The page's deliverResult runs off the UI thread; it receives this activity, whose
     * deliverEntries finishes the hand-back.
     */
    final void deliverSelection() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public final void run() {
                getCurrentBrowser().deliverResult(ContactsBrowser.this);
            }
        });
    }

    /**
     * This works because pages were added to the adapter and to fragments in the same order.
     */
    private Selectable<Entry> getCurrentBrowser() {
        return fragments.get(viewPager.getCurrentItem());
    }

    @Override
    public void onClick(final View view) {
        super.onClick(view);
    }

    /**
     * Only the select-all item is handled; other menu items do nothing here.
     */
    @Override
    public void onClick(final MenuItem item) {
        if (item.getItemId() == IdRes.menu_select_all) {
            getCurrentBrowser().toggleSelectAll();
        }
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    /**
     * The shown page gets onSelected and every other page clears its selection, so a selection
     * never spans pages. The isAdded checks skip fragments not yet attached.
     */
    @Override
    public void onPageSelected(final int position) {
        if (((Fragment) fragments.get(position)).isAdded()) {
            fragments.get(position).onSelected();
        }
        final int size = fragments.size();
        for (int i = 0; i < size; ++i) {
            if (position != i && ((Fragment) fragments.get(i)).isAdded()) {
                fragments.get(i).clearSelection();
            }
        }
    }

    /**
     * The entries are bundled on a background thread. Then, on the UI thread, the code sets
     * RESULT_OK with a "result" Bundle array and an "item_body" string, which is null when no
     * entry carried a body, and finishes.
     */
    @Override
    public final void deliverEntries(final Collection<Entry> entries) {
        BackgroundExecutor.execute(new BackgroundTask() {

            @Override
            public final void run() {
                final Bundle[] result = new Bundle[entries.size()];
                int i = 0;
                String body = null;
                for (Entry e : entries) {
                    // The passed entries are modified in place, and their own list id is
                    // overwritten.
                    e.listId = listId;
                    // The first entry carrying a message body returns that body separately and is replaced by a plain copy
                    if (e instanceof BrowseLogsFragment.BodyContainedEntry && body == null) {
                        body = ((BrowseLogsFragment.BodyContainedEntry) e).body;
                        // The copy is a plain Entry with the same values, so the bundle holds a
                        // plain Entry rather than the body-carrying subtype.
                        final Entry plain = new Entry();
                        plain.setValues(e.getValues());
                        e = plain;
                    }
                    final Bundle bundle = new Bundle();
                    e.writeToBundle(bundle, "item");
                    result[i++] = bundle;
                }
                
                // This is an effectively final copy, so the UI-thread Runnable can capture it.
                final String itemBody = body;
                onUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        final Intent data = new Intent();
                        data.putExtra("result", result);
                        data.putExtra("item_body", itemBody);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Reads only the "result" array; non-Bundle items are skipped and "item_body" is not read. Any
     * exception, such as from an Intent without extras, is logged, and whatever was parsed so far
     * is returned.
     */
    public static List<Entry> parseResult(final Intent data) {
        final List<Entry> result = new ArrayList<Entry>();
        try {
            final Parcelable[] parcelables = data.getExtras().getParcelableArray("result");
            if (parcelables != null) {
                for (final Parcelable item : parcelables) {
                    if (item instanceof Bundle) {
                        final Entry e = new Entry();
                        e.readFromBundle((Bundle) item, "item");
                        result.add(e);
                    }
                }
            }
        }
        catch (final Exception e2) {
            Logger.d("ContactsBrowser", "getResult()", e2, new Object[0]);
        }
        return result;
    }

    /**
     * page is a page bit from pagesMask, not a position. For example, page 2 with mask 2|8 shows
     * contacts and groups and opens on contacts.
     */
    public static Intent createPageIntent(final int page, final boolean multiselect, final int listId, final int pagesMask) {
        return createBaseIntent(multiselect).putExtra("page_num", page).putExtra("list_id", listId).putExtra("displayed_pages", pagesMask);
    }

    /**
     * No "displayed_pages" extra is set, so every page is a candidate; the mode is single-select
     * and the start page is the logs page.
     */
    public static Intent createListIntent(final int listId) {
        return createBaseIntent(false).putExtra("page_num", -1).putExtra("list_id", listId);
    }

    private static Intent createBaseIntent(final boolean multiselect) {
        return IntentUtils.forClass(ContactsBrowser.class).putExtra("multi_select", multiselect);
    }
}
