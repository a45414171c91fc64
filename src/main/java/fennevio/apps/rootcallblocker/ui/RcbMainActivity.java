/*
 * Hosts the main screen: a ViewPager whose pages are added lazily through FragmentAdapter, with a
 * SlidingMenu holding MainMenuFragment as the page picker. Page switches made in code go through
 * onCountChanged, which grows the page list with ensureFragmentCount, moves the pager, closes the
 * menu and updates the menu's highlighted row. updateFragmentActivation tells each Activatable
 * page whether it is the visible one; while the menu is open this is put off until onClosed.
 * Lifecycle callbacks are passed on to PreloadHelper, and onCreate also runs startup checks and,
 * outside root mode, asks for runtime permissions.
 */
package fennevio.apps.rootcallblocker.ui;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.slidingmenu.lib.SlidingMenu;

import java.util.Arrays;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.listeners.CountListener;
import fennevio.apps.rootcallblocker.notifications.Notifications;
import fennevio.apps.rootcallblocker.phone.PhoneManager;
import fennevio.apps.rootcallblocker.ui.base.ActivityActions;
import fennevio.apps.rootcallblocker.ui.base.BackPressHandler;
import fennevio.apps.rootcallblocker.ui.base.BaseThemedActivity;
import fennevio.apps.rootcallblocker.ui.base.ExMultiSelectFragment;
import fennevio.apps.rootcallblocker.ui.base.MenuPressHandler;
import fennevio.apps.rootcallblocker.ui.base.kolhoz.Activatable;
import fennevio.apps.rootcallblocker.ui.fragments.BackupFragment;
import fennevio.apps.rootcallblocker.ui.fragments.HelpFragment;
import fennevio.apps.rootcallblocker.ui.fragments.ListsFragment;
import fennevio.apps.rootcallblocker.ui.fragments.LogsFragment;
import fennevio.apps.rootcallblocker.ui.fragments.MainMenuFragment;
import fennevio.apps.rootcallblocker.ui.fragments.SchedulesFragment;
import fennevio.apps.rootcallblocker.ui.fragments.SettingsFragment;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import fennevio.apps.rootcallblocker.utils.PermissionHelper;
import fennevio.apps.rootcallblocker.utils.PreloadHelper;

import tiny.lib.log.Logger;
import tiny.lib.misc.Strings;
import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.annotations.ViewId;
import tiny.lib.misc.collections.lists.FragmentList;
import tiny.lib.misc.utils.DimensionUtils;
import tiny.lib.misc.utils.IntentUtils;
import tiny.lib.phone.utils.Telephony;

@LayoutId(value = "R.layout.main_activity_2")
public class RcbMainActivity extends BaseThemedActivity implements ViewPager.OnPageChangeListener, SlidingMenu.OnClosedListener, SlidingMenu.OnOpenedListener, CountListener
{	
	public SlidingMenu menu;

	@ViewId(value = "R.id.viewPager")
	ViewPager pager;

	/**
	 * Pages are only ever appended, and always in the same order: logs, lists, schedules,
	 * settings, backup, help. A page's index is therefore fixed, 0 for logs through 5 for help.
	 */
	private FragmentAdapter pagerAdapter;
	private MainMenuFragment mainMenuFragment;

	/**
	 * The set_page extra is read by onCreate and onNewIntent to choose the page to show.
	 */
	public static Intent intentForPage(int pageIdx)
	{
		return IntentUtils.intentFor(RcbMainActivity.class).putExtra("set_page", pageIdx);
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		PreloadHelper.onActivityCreate();
		
		startService(PhoneManager.createIntent("ACTION_CONFIG_CHANGED"));
		
		// Saved state wins over the intent, so checkAccess gets the saved bundle when the activity
		// is recreated and the launch extras on a fresh start.
		Bundle data = (savedInstanceState != null ? savedInstanceState : getIntent().getExtras());
		
		ActivityActions.checkAccess(this, data, (ViewGroup) contentView);

		pagerAdapter = new FragmentAdapter(this);
		pagerAdapter.addFragment(new LogsFragment()); // always one

		// Kept at 1 while only a few pages exist. onOpened() raises it to the full page count once every
		// page is loaded.
		pager.setOffscreenPageLimit(1);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		menu = new SlidingMenu(this);
		menu.setBehindScrollScale(0);
		menu.setShadowWidthRes(AppResources.DimenRes.main_menu_shadow_width);
		menu.setBehindOffset(AppResources.DimenRes.main_menu_offset);
		menu.setFadeDegree(0.35f);
		menu.setBehindWidth(getMenuWidth());
		menu.setTouchModeAbove(1);
		menu.setMenu(AppResources.LayoutRes.menu_frame);
		menu.attachToActivity(this, 1);

		mainMenuFragment = new MainMenuFragment();
		getSupportFragmentManager().beginTransaction().replace(AppResources.IdRes.menu_frame, mainMenuFragment).commit();

		menu.setOnClosedListener(this);
		menu.setOnOpenedListener(this);

		// The start page comes from saved state if there is any, else from the launch extras; with
		// neither, or with no set_page key, it is 0. For example, set_page 3 makes onCountChanged
		// add lists, schedules and settings before moving to page 3.
		int pageIdx = 0;
		Bundle initialData = savedInstanceState;
		if (null == initialData)
			initialData = getLaunchExtras();
		if (initialData != null)
			pageIdx = initialData.getInt("set_page", 0);

		onCountChanged(pageIdx);  // creates additional fragments if required
		// For start page 0, onCountChanged leaves the pager alone and no onPageSelected arrives,
		// so this call is what activates the logs page.
		updateFragmentActivation();

		Notifications.getInstance().clearAll();
		
		if (AppConfig.hasConflictingApps())
			AppConfig.showConflictDialog();
		
		if (!AppConfig.isLicensed2())
			AppConfig.onLicenseCheckFailed();
		
		Telephony.register(this);
		
		PreloadHelper.onActivityReady();
		
		AppConfig.ensureNoDialerPassword();
		
		if (!AppConfig.isRootMode())
		{
			// The outgoing-calls permission is asked for only after the first request has
			// returned, and only when the password type is 2.
			PermissionHelper.requestPermissions(this, new PermissionHelper.PermissionResultListener()
			{
				@Override
				public final void onResult(boolean granted)
				{
					if (AppConfig.getPasswordType() == 2)
					{
						PermissionHelper.requestPermissions(RcbMainActivity.this, new PermissionHelper.PermissionResultListener()
						{
							@Override
							public final void onResult(boolean granted)
							{
							}
						}, Manifest.permission.PROCESS_OUTGOING_CALLS);
					}
				}				
			},
			// with the phone state: the auto-reply's SMS, ending calls (Android 8+) and the notifications
			// (Android 13+); a phone older than a permission doesn't know it and is not asked for it
			Arrays.copyOf(new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS,
					Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.POST_NOTIFICATIONS},
					Build.VERSION.SDK_INT >= 33 ? 4 : Build.VERSION.SDK_INT >= 26 ? 3 : 2));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		// The menu width is measured again because the label sizes and dimensions read in
		// getMenuWidth can differ under the new configuration.
		menu.setBehindWidth(getMenuWidth());
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		Bundle data = intent.getExtras();
		if (data != null)
		{
			// A notification tap first jumps to the logs page and clears the notifications.
			if (data.getBoolean("event_notification"))
			{
				if (pager.getCurrentItem() != 0)
					onCountChanged(0);
				Notifications.getInstance().clearAll();
			}
			// With no set_page extra this is onCountChanged(0), so any new intent that carries
			// extras ends on the logs page unless it names another page.
			onCountChanged(data.getInt("set_page", 0));
		}
		updateFragmentActivation();
	}

	@Override
	public void onDestroy()
	{
	    super.onDestroy();
	}

	@Override 
	public void onBackPressed()
	{
		// Back is used up in steps: the current page first leaves multi-select, then its own
		// BackPressHandler may take it. After that, on the logs page Back opens the menu, or exits
		// if the menu is already open; on any other page it closes the menu, or goes back to logs.
		Fragment fragment = pagerAdapter.getItem(pager.getCurrentItem());
		if (fragment != null)
		{
			if ((fragment instanceof ExMultiSelectFragment) && (ExMultiSelectFragment.SelectionMode.MultiSelect == ((ExMultiSelectFragment) fragment).getMode()))
			{
				((ExMultiSelectFragment) fragment).setMode(ExMultiSelectFragment.SelectionMode.Normal);
				return;
			}

			if ((fragment instanceof BackPressHandler) && ((BackPressHandler) fragment).onBackPressed())
				return;
		}
		
		if (pager.getCurrentItem() == 0)
		{
			if (menu.isMenuShowing())
			{
				// Only this branch really closes the activity, and PreloadHelper is told of the
				// exit first.
				PreloadHelper.onExit();
				super.onBackPressed();
			}
			else
				menu.showMenu();
		}
		else
		{
			if (menu.isMenuShowing())
				menu.showContent();
			else
				onCountChanged(0);
		}
	}

	/**
	 * Appends the pages up to and including fragmentId, checking the live count before each add so
	 * no page is added twice. For fragmentId 2 with only logs present, it adds lists and then
	 * schedules; ids above 5 stop at help.
	 */
	private void ensureFragmentCount(int fragmentId)
	{
		int fragmentCount = pagerAdapter.getCount();
		if (fragmentCount <= fragmentId)
		{
			// add only the pages that are still missing, in page order
			if (fragmentId > 0 && pagerAdapter.getCount() <= 1)
				pagerAdapter.addFragment(new ListsFragment());

			if (fragmentId >= 2 && pagerAdapter.getCount() <= 2)
				pagerAdapter.addFragment(new SchedulesFragment());

			if (fragmentId >= 3 && pagerAdapter.getCount() <= 3)
				pagerAdapter.addFragment(new SettingsFragment());

			if (fragmentId >= 4 && pagerAdapter.getCount() <= 4)
				pagerAdapter.addFragment(new BackupFragment());

			if (fragmentId >= 5 && pagerAdapter.getCount() <= 5)
				pagerAdapter.addFragment(new HelpFragment());
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
		if (super.onKeyDown(keyCode, event))
			return true;
		
        // The Menu key is passed to the current page only if it implements MenuPressHandler;
        // otherwise false is returned and the key is not used up.
        if (keyCode == KeyEvent.KEYCODE_MENU) 
        {
            Fragment fragment = pagerAdapter.getItem(pager.getCurrentItem());
            if (fragment instanceof MenuPressHandler)
            {
				((MenuPressHandler) fragment).onMenuPressed();
				return true;
            }
        }
		
		return false;
    } 
	
	@Override
	public final void onCountChanged(int fragmentId)
	{
		// The page list is grown first because the pager can only move to a page the adapter
		// already has. When the page is unchanged, the pager and menu are left as they are.
		if (fragmentId != pager.getCurrentItem())
		{
			ensureFragmentCount(fragmentId);
		    pager.setCurrentItem(fragmentId);
		    menu.showContent();
		    
		    // Only a switch to page 3, settings, notifies PreloadHelper.
		    if (3 == fragmentId)
		    	PreloadHelper.onScreenChange();
		}
		// The menu highlight is updated even when the page did not change.
		mainMenuFragment.selectedPosition = fragmentId;
        mainMenuFragment.refreshSelection();
	}

	@Override
	public final int getCurrentPage()
	{
		return pager.getCurrentItem();
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{}

	@Override
	public void onPageScrollStateChanged(int state)
	{}

	/**
	 * The result is the larger of the configured menu width and the widest main item label,
	 * measured in bold at the theme's medium inverse text size plus padding on both sides, plus
	 * DimensionUtils.toPixels(1). Example: configured 240, widest label 200, padding 24 gives
	 * max(240, 248) plus that one converted unit.
	 */
	private int getMenuWidth()
	{
		int textSize = 0;

		try 
		{ 
	    	String[] mainItemNames = getResources().getStringArray(AppResources.ArrayRes.main_items);

	    	TypedValue tv = new TypedValue();
	    	getTheme().resolveAttribute(android.R.attr.textAppearanceMediumInverse, tv, true); 

			final int[] ATTR = new int[] { android.R.attr.textSize };
			TypedArray arr = getTheme().obtainStyledAttributes(tv.data, ATTR);
			int itemTextSize = arr.getDimensionPixelSize(0, -1);
			arr.recycle();

			// -1 means the text size could not be resolved; then no label is measured, textSize
			// stays 0, and only the configured width or twice the padding can win.
			if (itemTextSize != -1)
			{
				Paint mPaint = new Paint();
		    	Rect bounds = new Rect();

	    	    mPaint.setTextSize(itemTextSize);
	    	    mPaint.setTypeface(Typeface.DEFAULT_BOLD);
	    	    mPaint.setAntiAlias(true);

	    	    for (String item : mainItemNames)
	    	    {
	    	    	mPaint.getTextBounds(item, 0, item.length(), bounds);
	    	    	// The label width is the span between the bounds' left and right edges, and
	    	    	// the widest label is kept.
	    	    	textSize = Math.max(textSize, bounds.right - bounds.left);
	    	    }
			}
		}
		catch (Exception e)
		{
			// On any failure the exception is logged and the width uses whatever label width was
			// found up to that point.
			Logger.logException("RcbMainActivity.getLargestTextSize()", e);
		}

		return Math.max(getResources().getDimensionPixelSize(AppResources.DimenRes.main_menu_width), (textSize + 2 * getResources().getDimensionPixelSize(AppResources.DimenRes.main_menu_item_padding))) + DimensionUtils.toPixels(1);
	}

	@Override
	public void onPageSelected(int position)
	{
		if (menu.isMenuShowing())
		{
			Logger.log("RcbMainActivity", "onPageSelected(): showing menu");
			// updateFragmentActivation() is called when menu is closed anyway
		}
		else
			updateFragmentActivation();
	}
	
	private void updateFragmentActivation()
	{
		// Only the pager's current page gets onActivated; every other Activatable page gets
		// onDeactivated. Calls are not filtered, so a page that is already active gets onActivated
		// again.
		int fragmentId = pager.getCurrentItem();

		for (int pageId = 0, numPages = pagerAdapter.getCount(); pageId < numPages; pageId++)
		{
			Fragment fragment = pagerAdapter.getItem(pageId);
			if (fragment instanceof Activatable)
			{
				if (fragmentId == pageId)
					((Activatable) fragment).onActivated();
				else
					((Activatable) fragment).onDeactivated();
			}
		}		
	}
	
	/**
	 * Pager adapter over an append-only list of page fragments. getItem returns the instance held
	 * in the list, so the activity's own getItem calls reach the same objects the adapter gives to
	 * the pager.
	 */
	final class FragmentAdapter extends FragmentStatePagerAdapter
	{
		private final FragmentActivity activity;
		private final FragmentList<Fragment> fragments = new FragmentList<Fragment>();
		
		public FragmentAdapter(FragmentActivity activity)
		{
			super(activity.getSupportFragmentManager());
			this.activity = activity;
		}

		@Override
		public final int getCount()
		{
			return fragments.size();
		}

		@Override
		public final Fragment getItem(int position)
		{
			return fragments.get(position);
		}

		/**
		 * Clears the fragment's arguments, appends it, and notifies the pager so getCount grows;
		 * it returns the fragment it was given.
		 */
		public final Fragment addFragment(Fragment fragment)
		{
	    	fragment.setArguments(null);
	    	fragments.add(fragment);
	    	notifyDataSetChanged();
	    	return fragment;
		}

		@Override
		public final void startUpdate(ViewGroup container)
		{   
			super.startUpdate(container);
		}
		
		@Override
		public final void finishUpdate(ViewGroup container)
		{
			super.finishUpdate(container);
		}
	}

	// sliding menu callback: loads the remaining pages after a short delay
	@Override
	public final void onOpened()
	{
	    Strings.postDelayed(new Runnable()
	    {		
			@Override
			public final void run()
			{
				// The posted task adds whichever pages are still missing, in page order, so that
				// afterwards indices 0 to 5 all exist.
				if (pagerAdapter.getCount() <= 1)
			    	pagerAdapter.addFragment(new ListsFragment());

				if (pagerAdapter.getCount() <= 2)
					pagerAdapter.addFragment(new SchedulesFragment());

    	    	if (pagerAdapter.getCount() <= 3)
    	        	pagerAdapter.addFragment(new SettingsFragment());

    	    	if (pagerAdapter.getCount() <= 4)
    	    		pagerAdapter.addFragment(new BackupFragment());

    	    	if (pagerAdapter.getCount() <= 5)
    	        	pagerAdapter.addFragment(new HelpFragment());
    	    	
    	    	// A limit equal to the page count keeps every page alive on both sides of any
    	    	// position, so pages are not torn down while swiping.
    	    	pager.setOffscreenPageLimit(pagerAdapter.getCount());
	    	}
		}, 200);

		mainMenuFragment.startAnimations();
	}

	// sliding menu callback
	@Override
	public final void onClosed()
	{
		// The activation skipped in onPageSelected while menu.isMenuShowing() held is applied here.
		updateFragmentActivation();
		mainMenuFragment.pauseAnimations();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// Menu animations run between onStart and onStop; onOpened and onClosed also start and
		// pause them while the activity is visible.
		mainMenuFragment.pauseAnimations();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		mainMenuFragment.startAnimations();
	}

	@Override
	public void onPause() 
	{
		// PreloadHelper is told before super.onPause runs, and in onResume only after
		// super.onResume has run.
		PreloadHelper.onActivityPause();
		
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		PreloadHelper.onActivityResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		PreloadHelper.onSaveState();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		PreloadHelper.onRestoreState();
	}

	@Override
	public void finish()
	{
		super.finish();
	}

	@Override
    public final boolean shouldSetupContent()
	{
		return false;
	}
}
