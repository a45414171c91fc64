package fennevio.apps.rootcallblocker.ui.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.ui.HelpActivity;
import fennevio.apps.rootcallblocker.ui.RcbMainActivity;
import fennevio.apps.rootcallblocker.ui.base.kolhoz.KolhozListFragment;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import fennevio.apps.rootcallblocker.utils.ReflectiveDataObject;

import java.util.ArrayList;
import java.util.List;

import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.annotations.ViewId;
import tiny.lib.misc.app.AdapterHost;
import tiny.lib.misc.app.FilterableListAdapter;
import tiny.lib.misc.app.ViewHolderBase;
import tiny.lib.ui.widget.ExActionBar;

@LayoutId(value = "R.layout.help_fragment")
public class HelpFragment extends KolhozListFragment
{

    /**
     * Plain holder for one topic. The title and summary are displayed, and the link is used only
     * when the row is tapped.
     */
    final class HelpItem
        extends ReflectiveDataObject
    {

        public String link;
        public String summary;
        public String title;

        public HelpItem()
        {
        }
    }

    private FilterableListAdapter<HelpItem> adapter;
    private static String logTag = "HelpFragment";
    @ViewId(value = "R.id.actionBar")
    private ExActionBar mActionBar;

    // Builds the items from parallel resource arrays; missing summaries and links become empty
    private List<HelpItem> loadItems()
    {
        List<HelpItem> items;
        String title[];
        String summary[];
        String link[];
        items = new ArrayList<HelpItem>();
        title = getResources().getStringArray(R.array.help_items_title);
        summary = getResources().getStringArray(R.array.help_items_summary);
        link = getResources().getStringArray(R.array.help_items_link);
        // The title array alone sets the item count. Example: with five titles and three
        // summaries, items 3 and 4 get an empty summary, and extra summaries or links beyond the
        // titles are ignored.
        for (int i = 0; i < title.length; i++) {
            HelpItem item = new HelpItem();
            item.title = title[i];
            String s;
            if ( i < summary.length) {
                s = summary[i];
            } else {
                s = "";
            }

            item.summary = s;
            if ( i < link.length) {
                s = link[i];
            } else {
                s = "";
            }

            item.link = s;
            items.add(item);
        }
        return items;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The adapter is built here, once the fragment has an activity to pass as the adapter's
        // context along with the loaded items.
        adapter = new FilterableListAdapter<HelpItem>(getActivity(), loadItems(), new HelpRenderer());
        getListView().setAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // List positions include header views, so the header count is subtracted. Example: with
        // one header, position 3 maps to adapter item 2.
        HelpItem item = adapter.getItem(position - l.getHeaderViewsCount());
        // An empty or missing link is only logged, with the item's text, and the tap does nothing
        // else.
        if (!tiny.lib.misc.utils.StringUtils.isNotEmpty((CharSequence) item.link))
        {
            tiny.lib.log.Logger.error((new StringBuilder()).append(logTag).append(".onListItemClick").toString(), "bad link. %s", new Object[] {
                item.toString()
            });
            return;
        } else
        {
            startActivity(HelpActivity.createIntent(Uri.parse((new StringBuilder("help://")).append(item.link).toString())).putExtra("password", AppConfig.getPasswordHash()));
            return;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        mActionBar.setTitle(tiny.lib.misc.context.AppContext.context.getString(R.string.help_fragment_title));
        mActionBar.setIcon(R.drawable.ic_action_bar_logo);
        mActionBar.setBackButtonVisible(true);
        mActionBar.setOnIconClickListener(new android.view.View.OnClickListener() {

            @Override
            public final void onClick(View v)
            {
                Activity activity = getActivity();
                // Inside the main activity the icon opens or closes its menu. In any other host it
                // closes the activity.
                if (activity instanceof RcbMainActivity)
                {
                    ((RcbMainActivity)activity).menu.toggle();
                    return;
                } else
                {
                    activity.finish();
                    return;
                }
            }
        });
    }

    /**
     * Bridges the adapter and the row layout. newView inflates a fresh ViewHolder, and bindView
     * fills it from a HelpItem.
     */
    final class HelpRenderer extends tiny.lib.misc.app.render.RendererHost.Renderer
    {

        private HelpRenderer()
        {
        }

        HelpRenderer(byte btmp)
        {
            this();
        }

        @LayoutId(value = "R.layout.help_item_layout")
        class ViewHolder extends ViewHolderBase
        {
            @ViewId(value = "R.id.tvSummary")
            TextView tvSummary;
            @ViewId(value = "R.id.tvTitle")
            TextView tvTitle;

            public ViewHolder(AdapterHost adapterHost, ViewGroup parent)
            {
                super(adapterHost, parent);
            }
        }

        @Override
        public final View newView(tiny.lib.misc.app.AdapterHost adapterHost, Object obj, ViewGroup parent, int position)
        {
            // The holder is created for the annotated help_item_layout and only its root view is
            // returned. bindView later recovers the holder from that view.
            return (new ViewHolder(adapterHost, parent)).view;
        }

        @Override
        public final void bindView(tiny.lib.misc.app.AdapterHost adapterHost, Object obj, int position, View convertView, int firstVisibleItem, int visibleItemCount)
        {
            HelpItem item = (HelpItem)obj;
            // fromView recovers the holder made in newView for this row's view, so no view lookups
            // are repeated.
            ViewHolder holder = (ViewHolder)ViewHolder.fromView(convertView);
            ViewHolder.setText(holder.tvTitle, item.title);
            ViewHolder.setText(holder.tvSummary, item.summary);
        }
    }

}
