/*
 * Shows the log for one group key in a SpecificLogFragment placed in the content frame. Group key,
 * filter and title come from the launch extras or, on recreation, from saved state, which
 * onSaveInstanceState writes under the same keys so both paths read them the same way. Back and
 * Menu key handling is passed to the fragment, and lifecycle events are passed to PreloadHelper.
 */
package fennevio.apps.rootcallblocker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.ui.base.BaseThemedActivity;
import fennevio.apps.rootcallblocker.ui.base.ExMultiSelectFragment;
import fennevio.apps.rootcallblocker.ui.fragments.SpecificLogFragment;
import fennevio.apps.rootcallblocker.utils.PreloadHelper;

import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.utils.IntentUtils;

@LayoutId(value = "R.layout.specific_log_activity")
public class SpecificLogActivity extends BaseThemedActivity
{
	SpecificLogFragment logFragment;

	private String groupKey;
	private int filter;
	private String title;
	
	private static Intent createBaseIntent(String groupKey)
	{
		return IntentUtils.intentFor(SpecificLogActivity.class).putExtra("mGroupKey", groupKey);
	}

	/**
	 * The factories build on each other: this one adds mFilter to the titled intent, which adds
	 * mTitle to the base intent carrying mGroupKey.
	 */
	public static Intent createIntentWithFilter(String groupKey, String title, int filter)
	{
		return createIntentWithTitle(groupKey, title).putExtra("mFilter", filter);
	}
	
	public static Intent createIntentWithTitle(String groupKey, String title)
	{
		return createBaseIntent(groupKey).putExtra("mTitle", title);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle data = (savedInstanceState != null ? savedInstanceState : getIntent().getExtras());

		// Missing values get defaults: an empty group key, filter -1, and a title equal to the
		// group key, which may itself be empty.
		groupKey = data.getString("mGroupKey");
		if (groupKey == null)
			groupKey = "";

		filter = data.getInt("mFilter", -1);

		title = data.getString("mTitle");
		if (title == null)
			title = groupKey;

		// A new fragment is built from these values on every onCreate and replaces whatever is in
		// the content frame.
		logFragment = new SpecificLogFragment(groupKey, filter, title);
		getSupportFragmentManager().beginTransaction().replace(AppResources.IdRes.content, logFragment).commit();
		
		PreloadHelper.onActivityReady();
		PreloadHelper.onActivityCreate();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putString("mGroupKey", groupKey);
		outState.putInt("mFilter", filter);
		outState.putString("mTitle", title);
		
		PreloadHelper.onSaveState();
	}

    @Override 
    public void onBackPressed()
    {
        // Back first leaves multi-select, then lets the fragment use it. Only when neither happens
        // is the fragment told onExit before PreloadHelper is notified and the activity closes.
        if (logFragment != null)
        {
        	if (logFragment.getMode() == ExMultiSelectFragment.SelectionMode.MultiSelect)
        	{
        		logFragment.setMode(ExMultiSelectFragment.SelectionMode.Normal);
        		return;
        	}

        	if (logFragment.onBackPressed())
        		return;
        		
        	logFragment.onExit();
        }
        
		PreloadHelper.onScreenChange();
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	if (super.onKeyDown(keyCode, event))
    		return true;
    	
        if (keyCode == KeyEvent.KEYCODE_MENU) 
        {
        	// The Menu key is always used up here, whatever the fragment does with it.
        	logFragment.onMenuPressed();
    		return true;
        }
    	
    	return false;
    }
    
	@Override
	public void onPause() 
	{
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		PreloadHelper.onRestoreState();
	}
}
