/*
 * Shows the app's main menu as a list, plus a rotating banner of promotional items, and keeps the
 * highlighted list row in step with the host activity's current page. The host activity is cast to
 * CountListener, so it must implement that interface. A row click pushes the new position to the
 * activity, and refreshSelection then reads the page back and redraws the rows. When the app is
 * unlicensed an extra buy row is appended, and a purchase_state_changed event rebuilds the list.
 * The fragment draws its own rows through the Renderer methods and colors the selected row
 * differently.
 */
package fennevio.apps.rootcallblocker.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.listeners.CountListener;
import fennevio.apps.rootcallblocker.ui.widgets.WidgetsView;
import fennevio.apps.rootcallblocker.utils.AppConfig;

import java.util.Arrays;
import java.util.Locale;

import tiny.lib.log.Logger;
import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.annotations.ViewId;
import tiny.lib.misc.app.AdapterHost;
import tiny.lib.misc.app.ExListFragment;
import tiny.lib.misc.app.FilterableListAdapter;
import tiny.lib.misc.app.Renderer;
import tiny.lib.misc.app.ViewHolderBase;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.utils.EventBus;
import tiny.lib.misc.utils.IntentUtils;
import tiny.lib.ui.widget.StyleLayouts;

@LayoutId (value = "R.layout.main_menu_layout")
public class MainMenuFragment extends ExListFragment implements CountListener, WidgetsView.OnItemClickListener , Renderer, EventBus.Listener
{
    // Index of the highlighted list row; row clicks and onCountChanged set it, and
    // refreshSelection overwrites it with the activity's page.
    public int selectedPosition = 0;

    @ViewId (value = "R.id.banner")
    WidgetsView banner;

    private FilterableListAdapter<String> adapter;

    @Override
    public void onActivityCreated(Bundle paramBundle)
    {
        // Registering before the list is built means a purchase change that arrives later triggers
        // loadMenuItems again.
        EventBus.register(this, "purchase_state_changed");
        super.onActivityCreated(paramBundle);

        loadMenuItems();

        banner.setOnItemClickListener(this);
        this.banner.setAdapter(new WidgetsView.ViewAdapter()
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View localView = convertView;
                if (localView == null)
                    localView = LayoutInflater.from(MainMenuFragment.this.banner.getContext()).inflate(AppResources.layout.widget_demo_item, parent, false);
                TextView localTextView = (TextView) localView.findViewById(AppResources.id.title);
                // These banner positions must stay in step with onItemClick. Position 0 links to
                // the publisher, 1 and 3 lead to the rating page, and 2 is the buy item.
                switch (position)
                {
                    case 1:
                    case 3:
                    {
                        int widgetRate = AppResources.StringIds.widgetRate;
                        localTextView.setText(AppContext.context.getString(widgetRate));
                        break;
                    }
                    case 2:
                    {
                        // The buy label shows only when billing is supported and the app is
                        // unlicensed; otherwise this slot shows the same text as the default case.
                        if (AppConfig.isBillingSupported() && !AppConfig.isLicensed2())
                        {
                            localTextView.setText(AppContext.context.getString(AppResources.StringIds.widgetBuy).toUpperCase(Locale.getDefault()));
                            break;
                        }
                        int id = AppResources.StringIds.widgetFennevio;
                        localTextView.setText(AppContext.context.getString(id));
                        break;
                    }
                    default:
                    {
                        int id = AppResources.StringIds.widgetFennevio;
                        localTextView.setText(AppContext.context.getString(id));
                        break;
                    }
                }
                return localView;
            }
        });
        this.banner.setShowOrder(WidgetsView.ShowOrder.Desc);
    }

    private void loadMenuItems()
    {
        // Without a buy item no list position reaches this index
        int buyIndex = 65535;
        String[] items = getResources().getStringArray(AppResources.array.main_items);
        if (!AppConfig.isLicensed2())
        {
            // Grows the array by one so the buy label sits last; with four configured items the
            // array becomes five long and buyIndex becomes 4.
            items = Arrays.copyOf(items, 1 + items.length);
            items[(-1 + items.length)] = getResources().getString(AppResources.StringIds.main_menu_buy);
            buyIndex = -1 + items.length;
        }

        // Each call builds a new adapter and click listener, so a rebuild after a purchase event
        // adds or drops the buy row.
        this.adapter = new FilterableListAdapter<>(MainMenuFragment.this.getActivity(), Arrays.asList(items), MainMenuFragment.this);
        MainMenuFragment.this.getListView().setAdapter(MainMenuFragment.this.adapter);
        MainMenuFragment.this.getListView().setDivider(null);
        // The anonymous listener can only capture an effectively final local, hence this copy.
        int buyIndexFinal = buyIndex;
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Clicking the row that is already highlighted does nothing, and this check runs
                // before the buy test.
                if (MainMenuFragment.this.selectedPosition == position)
                    return;
                // The buy row requests a purchase and leaves the highlight unchanged; with
                // buyIndex 4, a click on position 4 lands here.
                if (position >= buyIndexFinal)
                {
                    AppConfig.requestPurchase2();
                    return;
                }
                // The activity is told first, and refreshSelection then takes the page back from
                // the activity, so the activity's getCurrentPage decides the final highlight.
                MainMenuFragment.this.selectedPosition = position;
                ((CountListener) MainMenuFragment.this.getActivity()).onCountChanged(MainMenuFragment.this.selectedPosition);
                refreshSelection();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    public final void pauseAnimations()
    {
        // Any exception from stopping the banner is only logged, so callers never see it.
        try
        {

            banner.stop();
            return;

        }
        catch (Exception localException)
        {
            Logger.d("MainMenuFragment", "pauseAnimations()", localException, new Object[0]);
        }
    }

    public final void startAnimations()
    {
        try
        {
            // Debug builds pass the banner a shorter interval, 2000 instead of 15000.
            long l = AppConfig.debug ? 2000L : 15000L;
            banner.start(l);
            return;
        }
        catch (Exception localException)
        {
            Logger.d("MainMenuFragment", "pauseAnimations()", localException, new Object[0]);
        }
    }

    public final void refreshSelection()
    {
        // Skipped while the fragment is detached or before loadMenuItems has built the adapter,
        // since both the activity and the adapter are needed.
        if ((getActivity() != null) && (adapter != null))
        {
            selectedPosition = ((CountListener) getActivity()).getCurrentPage();
            this.adapter.notifyDataSetChanged();
        }
    }

    // Reports the fragment's own highlight to callers that use it as a CountListener.
    @Override
    public final int getCurrentPage()
    {
        return this.selectedPosition;
    }

    @Override
    public final void onCountChanged(int count)
    {
        this.selectedPosition = count;
    }

    // Handles banner taps using the same positions the banner adapter labels, and positions
    // outside 0 to 3 do nothing.
    @Override
    public final void onItemClick(int position)
    {
        if (position == 0)
        {
            Context ctx = getActivity();
            String appLink = "market://search?q=pub:" + "Example+Publisher";
            Intent localIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appLink));
            if (ctx == null)
            {
                // An activity started from the application context, rather than an activity,
                // needs a new task.
                localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            Context context = ctx == null ? AppContext.context : ctx;

            // When no app handles the market: scheme, the web search URL is tried instead, and
            // that fallback is started without a handler check.
            if (IntentUtils.canHandle(localIntent))
            {
                context.startActivity(localIntent);
                return;
            }

            appLink = "https://market.android.com/search?q=pub:" + "Example+Publisher";
            localIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appLink));
            if (ctx == null)
            {
                localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.startActivity(localIntent);
            return;
        }

        if ((1 == position) || (3 == position))
        {
            IntentUtils.openMarketPage(getActivity(), AppContext.context.getPackageName());
            return;
        }

        if (2 == position)
        {
            // Checks only the license: an unlicensed tap requests a purchase, and a licensed one
            // opens this app's market page.
            if (!AppConfig.isLicensed2())
                AppConfig.requestPurchase2();
            else
                IntentUtils.openMarketPage(getActivity(), AppContext.context.getPackageName());
        }
    }

    @Override
    public void onEvent(String paramString, Object... paramArrayOfObject)
    {
        // Other event names are ignored.
        if ("purchase_state_changed".equals(paramString))
            loadMenuItems();
    }

    @Override
    public final View createView(AdapterHost host, Object item, ViewGroup parent, int position)
    {
        return new ViewHolder(host, parent).itemView;
    }

    @Override
    public final int getItemViewType(Object item)
    {
        // With a single row type, any recycled row view can be reused for any item.
        return 0;
    }

    @Override
    public final int getViewTypeCount()
    {
        return 1;
    }

    @Override
    public final void bindView(AdapterHost host, Object item,   int position, View view, int index, int cnt)
    {
        String text = (String)item;
        // This holder is the one attached in createView.
        ViewHolder vh = (ViewHolder)ViewHolderBase.fromView(view);
        vh.main_item_text.setText(text);
        // The row at selectedPosition gets the selected color and every other row gets the normal
        // color, so a changed selection needs notifyDataSetChanged to recolor the rows.
        vh.main_item_text.setTextColor(selectedPosition == position ? vh.selectedTextColor : vh.normalTextColor);
    }

    // Row holder that resolves its two text colors once from the theme when it is created, so each
    // bind only picks between them.
    @LayoutId (value = "R.layout.main_item_layout")
    static class ViewHolder extends ViewHolderBase
    {
        @ViewId (value = "R.id.main_item_text")
        TextView main_item_text;

        private final int normalTextColor;

        private final int selectedTextColor;

        public ViewHolder(AdapterHost parent, ViewGroup container)
        {
            super(parent, container);
            // Each color comes from a theme attribute, and a color resource is passed to the
            // resolver as the default.
            this.normalTextColor = getResources().getColor(StyleLayouts.resolveThemeAttribute(container.getContext(), AppResources.AttrRes.mainMenuTextColor, AppResources.ColorResources.white));
            this.selectedTextColor = getResources().getColor(StyleLayouts.resolveThemeAttribute(container.getContext(), AppResources.AttrRes.mainMenuSelectTextColor, AppResources.ColorResources.actionbar));
        }
    }
}
