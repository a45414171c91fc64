/*
 * Lists the entry lists so the user can pick one, and returns the choice as the activity result.
 * The lists are read on a background task in priority, then name order, and the adapter is built
 * back on the UI thread. When the activity is started with the edit-setting action, two extra
 * rows, -10 and -11, for disabling and enabling blocking are appended. The result is then a
 * settings bundle with a blurb instead of a plain list_id extra.
 */
package fennevio.apps.rootcallblocker.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.ui.base.BaseContentActivity;
import fennevio.apps.rootcallblocker.ui.renderers.BaseListsRenderer;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import fennevio.apps.rootcallblocker.utils.locale.VersionHelper;

import java.util.ArrayList;

import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.app.FilterableListAdapter;
import tiny.lib.misc.utils.BackgroundExecutor;
import tiny.lib.misc.utils.BackgroundTask;
import tiny.lib.misc.utils.IntentUtils;
import tiny.lib.misc.collect.fluent.FluentFunctions;
import tiny.lib.sorm.cursor.DataSource;

@LayoutId(value = "R.layout.select_list_activity")
public class SelectingListActivity extends BaseContentActivity 
{
	FilterableListAdapter<EntryList> adapter;
	private boolean localeEditMode = false;
	
	public static Intent createIntent(String optTitle)
	{
		return IntentUtils.intentFor(SelectingListActivity.class).putExtra("activity_title", optTitle);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setTheme(AppConfig.getThemeResId());
		super.onCreate(savedInstanceState);

		Bundle data = (savedInstanceState == null ? getIntent().getExtras() : savedInstanceState);
		String title = data.getString("activity_title");
		if (actionBar != null)
		{
			// With no activity_title extra, the default schedule-list title is shown.
			if(title == null)
				title = getString(AppResources.StringIds.select_sched_list_title);

			actionBar.setTitle(title);
		}

		BackgroundExecutor.execute(new BackgroundTask()
		{
			@Override
			public final void run()
			{
			    final ArrayList<EntryList> items = new ArrayList<EntryList>();
				// List id 1 is never offered. Lists with a higher listPriority come first, and
				// ties are ordered by listName.
				DataSource lists = DataFactory.Holder.DatabaseHelper.EntryListStore.query("listPriority DESC, listName", "_id != 1", new String[0]);
				lists.forEach(new FluentFunctions.Consumer()
				{
					@Override
					public final void accept(Object item)
					{
						items.add((EntryList) item);
					}
				});
				// The cursor is closed only after every row has been copied into items, which the
				// UI thread then takes over.
				lists.close();

			    runOnUiThread(new Runnable()
			    {
					@Override
					public final void run()
					{
				    	adapter = new FilterableListAdapter<EntryList>(SelectingListActivity.this, items, 1, new BaseListsRenderer(), false);
						setListAdapter(adapter);
						
						// localeEditMode is set here, after the adapter exists, so clicks before
						// this point take the plain list_id path.
						if ("com.twofortyfouram.locale.intent.action.EDIT_SETTING".equals(getIntent().getAction()))
						{
							localeEditMode = true;
							
							// pseudo entries to disable / enable blocking
							EntryList list = new EntryList();
							list._id = -10;
							list.listName = getString(AppResources.StringIds.disable_blocking);
							adapter.add(list);
							
							list = new EntryList();
							list._id = -11;
							list.listName = getString(AppResources.StringIds.enable_blocking);
							adapter.add(list);
						}
					}
				});
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		Intent intent = new Intent();
		// The click position counts header rows, so they are taken off to index the adapter.
		EntryList list = adapter.getItem(position - l.getHeaderViewsCount());
		if (localeEditMode)
		{
			Context context = getApplicationContext();
			// The chosen id, including -10 or -11 for the extra rows, is sent as a decimal string.
			String value = Integer.toString(list._id);

			Bundle bundle = new Bundle();
	    	bundle.putInt("com.yourcompany.yourcondition.extra.INT_VERSION_CODE", VersionHelper.getVersionCode(context));
			bundle.putString("com.yourcompany.yourapp.extra.STRING_MESSAGE", value);
			
			intent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);
			// The extra rows use their own name as the blurb; real lists are shown through the
			// switch_list format string.
			intent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", list._id == -10 || list._id == -11 ? list.listName : getString(AppResources.StringIds.switch_list, list.listName));
		}
		else
			intent.putExtra("list_id", list._id);
		
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("activity_title", actionBar.getTitle());	
	}
}
