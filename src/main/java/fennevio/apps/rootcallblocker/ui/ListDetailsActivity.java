/*
 * Shows one entry list as a pager. The contacts page is always there, and a settings page with its
 * tab header is added unless the list is the exceptions list. The list id comes from the saved
 * state or the intent extra "list_id". Tab taps, pager callbacks and back presses move between
 * pages, and each move hands the shared action bar to the page that implements ActionBarHost.
 * Renames from the settings page update the title.
 */
package fennevio.apps.rootcallblocker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.notifications.Notifications;
import fennevio.apps.rootcallblocker.ui.appwidget.WidgetHelper;
import fennevio.apps.rootcallblocker.ui.base.BaseThemedActivity;
import fennevio.apps.rootcallblocker.ui.base.ExMultiSelectFragment;
import fennevio.apps.rootcallblocker.ui.fragments.ContactsFragment;
import fennevio.apps.rootcallblocker.ui.fragments.ListSettingsFragment;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import fennevio.apps.rootcallblocker.utils.PreloadHelper;

import tiny.lib.log.Logger;
import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.annotations.ViewId;
import tiny.lib.misc.app.PagerFragmentAdapter;
import com.nineoldandroids.view.ViewHelper;
import tiny.lib.misc.utils.EventBus;
import tiny.lib.misc.utils.IntentUtils;
import tiny.lib.ui.widget.ExActionBar;

@LayoutId(value = "R.layout.list_details")
public class ListDetailsActivity extends BaseThemedActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, UiMarker, ListSettingsFragment.ListNameListener, EventBus.Listener {

	/**
	 * Index of the page holding the action bar: 0 is contacts and 1 is settings.
	 */
	private int currentTab;

	@ViewId(id = "R.id.pager")
	ViewPager mViewPager;

	@ViewId(id = "R.id.btnContacts")
	RelativeLayout btnContacts;

	@ViewId(id = "R.id.btnSettings")
	RelativeLayout btnSettings;

	@ViewId(id = "R.id.tvContacts")
	TextView tvContacts;

	@ViewId(id = "R.id.tvSettings")
	TextView tvSettings;

	@ViewId(id = "R.id.flContactsActive")
	FrameLayout flContactsActive;

	@ViewId(id = "R.id.flSettingsActive")
	FrameLayout flSettingsActive;

	@ViewId(id = "R.id.actionBar")
	private ExActionBar actionBar;

	@ViewId(id = "R.id.actionBarsContainer")
	private ViewGroup actionBarsContainer;

	@ViewId(id = "R.id.llHeader")
	LinearLayout llHeader;

	@ViewId(id = "R.id.flNotPurchased")
	FrameLayout flNotPurchased;

	@ViewId(id = "R.id.btnBuy")
	Button btnBuy;

	PagerFragmentAdapter pagerAdapter;

	private int listId;

	/**
	 * Creates an intent for this activity, showing the specified list.
	 */
	public static Intent createIntent(int listid) {
		return IntentUtils.forActivity(ListDetailsActivity.class).putExtra("list_id", listid);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// The saved bundle is not passed to the base class; it is only read below. If the base
			// setup throws, the screen closes instead of showing.
			super.onCreate(null);
		} catch (Exception e) {
			Logger.d("ListDetailsActivity", "super.onCreate()", e);
			finish();
			return;
		}

		// Falls back to the launch extras. With neither, no list is named and the screen closes. A
		// bundle without the key still yields list id 0.
		if (savedInstanceState == null)
			savedInstanceState = getIntent().getExtras();

		if (savedInstanceState == null) {
			finish();
			return;
		}

		listId = savedInstanceState.getInt("list_id");

		pagerAdapter = new PagerFragmentAdapter(this, mViewPager, null);
		mViewPager.setAdapter(pagerAdapter);

		// Contacts is always page 0, which the cast in onBackPressed relies on.
		pagerAdapter.addPage(new ContactsFragment(savedInstanceState), getString(AppResources.StringIds.pager_tab_contacts));

		// The exceptions list gets only the contacts page: the tab header is hidden and no tab or
		// page listeners are set.
		if (DataFactory.Holder.dbHandlerFactory.EntryListStore.getById(listId).isExceptionList()) {
			llHeader.setVisibility(View.GONE);

			EventBus.register(this, "purchase_state_changed");

		} else {
			pagerAdapter.addPage(new ListSettingsFragment(savedInstanceState, this), getString(AppResources.StringIds.pager_tab_settings));

			btnContacts.setOnClickListener(this);
			btnSettings.setOnClickListener(this);
			mViewPager.setOnPageChangeListener(this);
		}

		// Starts on contacts, with offset 0 giving the contacts indicator alpha 1 and settings
		// alpha 0.
		mViewPager.setCurrentItem(0, true);
		currentTab = 0;
		activateTab(currentTab);
		setPageOffset(0f);

		final EntryList list = DataFactory.Holder.dbHandlerFactory.EntryListStore.getById(listId);
		actionBar.setTitle(list.isExceptionList() ? getString(AppResources.StringIds.exceptions_list) : list.listName);

        PreloadHelper.onActivityCreated();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
        PreloadHelper.onStateSaved();
		// Stored so that onCreate finds the same list after recreation.
		savedInstanceState.putInt("list_id", listId);
	}

	@Override
	public void onClick(View v) {
		if (v == btnContacts) {
			selectTab(0);
			return;
		}

		if (v == btnSettings) {
			selectTab(1);
			return;
		}

		if (v == btnBuy) {
			AppConfig.requestPurchase2();
			return;
		}
	}

	/**
	 * Does nothing for the current tab. Otherwise the old page gives back the action bar before
	 * the new one takes it.
	 */
	private void selectTab(int index) {
		if (index == currentTab)
			return;
		deactivateTab(currentTab);
		mViewPager.setCurrentItem(index, true);
		activateTab(index);
		currentTab = index;
	}

	private void deactivateTab(int index) {
		// Pages that don't implement ActionBarHost leave the action bar untouched.
		if (!ActionBarHost.class.isInstance(pagerAdapter.getItem(index)))
			return;

		((ActionBarHost) pagerAdapter.getItem(index)).restoreActionBarDefault();
	}

	private void activateTab(int index) {
		if (!ActionBarHost.class.isInstance(pagerAdapter.getItem(index)))
			return;

		((ActionBarHost) pagerAdapter.getItem(index)).initActionBar(actionBar, actionBarsContainer);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// With two pages, a swipe between them reports position 0 with an offset from 0 to 1.
		// Offset 0.25, for example, gives contacts alpha 0.75 and settings 0.25. Position 1
		// reports offset 0, which here would light contacts again.
		if (position == 0)
			setPageOffset(positionOffset);
	}

	private void setPageOffset(float offset) {
		ViewHelper.setAlpha(flContactsActive, 1f - offset);
		ViewHelper.setAlpha(flSettingsActive, offset);
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the action bar owner in step when the user swipes instead of tapping a tab.
		deactivateTab(currentTab);
		activateTab(position);
		currentTab = position;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onBackPressed() {
		// On contacts, back first leaves multi-select, then lets the fragment consume the press,
		// and only after that closes the screen.
		if (currentTab == 0) {
			final ContactsFragment currentFragment = (ContactsFragment) pagerAdapter.getItem(currentTab);

			if (currentFragment.getMode() == ExMultiSelectFragment.SelectionMode.MultiSelect) {
				currentFragment.setMode(ExMultiSelectFragment.SelectionMode.Normal);
				return;
			}

			if (currentFragment.onBackPressed())
				return;
		}

		super.onBackPressed();
	}

	@Override
	public void onEvent(String name, Object... param) {
	}

	@Override
	public final void onListNameChanged(String newName) {
		actionBar.setTitle(newName);
		// For the active list, the name also appears in widgets and the persistent notification,
		// so those are refreshed.
		if (listId == AppConfig.getActiveListId()) {
			WidgetHelper.updateActiveListWidgets();
			Notifications.getInstance().updatePersistent(false, null);
		}
	}

    @Override
    public void onPause() {
        // PreloadHelper hears of a pause before the base class and of a resume after it.
        PreloadHelper.onActivityPaused();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        PreloadHelper.onActivityResumed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        PreloadHelper.onStateRestored();
    }
}
