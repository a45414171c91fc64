/*
 * Shows the log entries for one number as call, SMS and MMS rows, and records which new entries
 * have been shown. The base LogsFragment drives loading and updates, while this subclass supplies
 * loader id 2, its own renderer and its action bar resources. SpecificLogRenderer inflates one of
 * three layouts per entry type and fills each row, and while binding it adds the id of every entry
 * with isNew == 1 to viewedIDs. onExit, reached from the action bar icon outside RcbMainActivity,
 * stops LogEntry change callbacks and hands a copy of those ids to setViewed on a background
 * thread. MMS rows can start a download through MmsManager.
 */
package fennevio.apps.rootcallblocker.ui.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.db.objects.LogEntry;
import fennevio.apps.rootcallblocker.ui.RcbMainActivity;
import fennevio.apps.rootcallblocker.ui.renderers.SelectableRenderer;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import fennevio.apps.rootcallblocker.utils.AppUtils;
import fennevio.apps.rootcallblocker.utils.cache.MessageItemCache;

import java.util.ArrayList;

import tiny.lib.log.Logger;
import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.annotations.ViewId;
import tiny.lib.misc.app.AdapterHost;
import tiny.lib.misc.app.ItemMatcher;
import tiny.lib.misc.app.Renderer;
import tiny.lib.misc.app.ViewHolderBase;
import tiny.lib.misc.app.cache.Caches;
import tiny.lib.misc.utils.BackgroundExecutor;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.phone.mms.ui.MessageItem;
import tiny.lib.phone.mms.ui.MessageListItem;
import tiny.lib.phone.mms.worker.MmsManager;
import tiny.lib.sorm.PersistentDbObject;
import tiny.lib.ui.widget.ExActionBar;

@LayoutId(value = "R.layout.logs_fragment")
public class SpecificLogFragment extends LogsFragment {

    /**
     * Ids of new entries bound so far, stored as strings and kept free of duplicates. Each bind
     * can add to the list and onExit reads it; code in this file never removes from it.
     */
    private ArrayList<String> viewedIDs = new ArrayList<String>();
    /**
     * Loader id passed to initLoader, with this fragment receiving the loader callbacks.
     */
    protected static final int SPECIFIC_LOGS_LOADER = 2;

    public SpecificLogFragment() {
    }

    public SpecificLogFragment(Bundle args) {
        super(args);
    }

    public SpecificLogFragment(String number, int type, String body) {
        super(number, type, body);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected Renderer<LogEntry> initRenderer() {
        // NAMES_CACHE comes from the base class and is passed straight to the SelectableRenderer
        // constructor.
        return new SpecificLogRenderer(NAMES_CACHE);
    }

    @Override
    protected void initLoader() {
        getLoaderManager().initLoader(SPECIFIC_LOGS_LOADER, null, this);
    }

    @Override
    protected int actionBarIconResId() {
        return AppResources.DrawableRes.ic_action_bar_logo;
    }

    @Override
    protected int actionBarMenuResId() {
        return AppResources.MenuRes.specific_log_menu;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onInitActionBar(ExActionBar actionBar, ExActionBar contextBar) {
        super.onInitActionBar(actionBar, contextBar);

        // back button
        actionBar.setBackButtonVisible(true);
        // Inside RcbMainActivity the icon toggles that activity's menu instead of leaving.
        // Elsewhere it runs onExit first, so the viewed ids are queued for marking before the
        // activity finishes.
        actionBar.setOnIconClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Activity activity = getActivity();
                if (activity instanceof RcbMainActivity) {
                    final RcbMainActivity ma = (RcbMainActivity) activity;
                    ma.menu.toggle();
                } else {
                    onExit();
                    activity.finish();
                }
            }
        });
    }

    /**
     * Stops listening for LogEntry changes, then marks the collected IDs as viewed off the UI
     * thread. A copy of viewedIDs is taken on the calling thread and passed on.
     */
    public void onExit() {
        final ArrayList<String> ids = new ArrayList<String>(viewedIDs);

        // remove listener
        LogEntry.removeListener(LogEntry.class, this);

        // Mark viewed logs
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                setViewed(ids, false);
            }
        });
    }

    @Override
    public void onUpdate(PersistentDbObject entry) {
        super.onUpdate(entry);
    }

    @Override
    public boolean usingActivation() {
        return false;
    }

    /**
     * Renders one LogEntry per row and also serves as the list's ItemMatcher for filtering. It is
     * an inner, non-static class because binding writes to the fragment's viewedIDs.
     */
    final class SpecificLogRenderer extends SelectableRenderer implements ItemMatcher {


        public SpecificLogRenderer(Caches.NameCache namesCache) {
            super(namesCache);
        }

        @Override
        public final boolean matches(Object item, String filter) {
            LogEntry entry = (LogEntry) item;
            // An empty filter matches every entry. Otherwise the entry matches when the inherited
            // two-argument matches accepts either the formatted number or the body.
            return StringUtils.isEmpty(filter)
                    || matches(AppUtils.formatNumber(entry.number), filter)
                    || matches(entry.body, filter);
        }

        class ViewHolder extends ViewHolderBase implements View.OnClickListener {
            // Common
            @ViewId(value = "R.id.tvTime")
            TextView tvTime;
            @ViewId(value = "R.id.simSlotImageNumber")
            ImageView simSlotImageNumber;
            // SpecificLog
            @ViewId(value = "R.id.tvNumber")
            TextView tvNumber;
            @ViewId(value = "R.id.tvSubject")
            TextView tvSubject;
            @ViewId(value = "R.id.tvBody")
            TextView tvBody;
            @ViewId(value = "R.id.mmsDownloadButton")
            View mmsDownloadButton;
            @ViewId(value = "R.id.msg_list_item_recv")
            MessageListItem mmsView;

            LogEntry entry;

            public ViewHolder(AdapterHost host, ViewGroup parent, int layoutId) {
                super(host, parent, layoutId);
            }

            @Override
            public void onClick(View view) {

            }
        }

        /**
         * Must stay in step with the values getItemViewType returns, which are entry.type 0, 1 and 2.
         */
        @Override
        public final int getViewTypeCount() {
            return 3;
        }

        @Override
        public final int getItemViewType(Object item) {
            final LogEntry entry = (LogEntry) item;
            // The view type is the entry type itself: 0 call, 1 SMS, 2 MMS, matching the layouts
            // newView picks.
            return entry.type;
        }

        @Override
        public final View newView(final AdapterHost host, Object item, ViewGroup parent, int type) {

            final int layoutId;
            final LogEntry entry = (LogEntry) item;

            // The layout is chosen from entry.type, not from the type argument. An unknown type
            // falls back to the SMS layout and is logged.
            switch (entry.type) {
                case 0:
                    layoutId = AppResources.LayoutRes.specific_log_entry_call;
                    break;
                case 1:
                    layoutId = AppResources.LayoutRes.specific_log_entry_sms;
                    break;
                case 2:
                    layoutId = AppResources.LayoutRes.specific_log_entry_mms;
                    break;
                default:
                    layoutId = AppResources.LayoutRes.specific_log_entry_sms;
                    Logger.error("SpecificLogFragment.onInflateView", "Unknown item view type: %s", type);
                    break;
            }

            // Building the ViewHolder inflates the layout and ties the holder to its itemView,
            // which bindItemView later recovers through fromView.
            return new ViewHolder(host, parent, layoutId).itemView;
        }

        @Override
        public final void bindItemView(final AdapterHost host, Object item, int position, View convertView, int src, int color) {
            final LogEntry entry = (LogEntry) item;
            final ViewHolder holder = (ViewHolder) ViewHolder.fromView(convertView);

            holder.entry = entry;

            // SIM slot icon
            if (AppConfig.hasMultipleSims()) {
                holder.simSlotImageNumber.setVisibility(View.VISIBLE);
                holder.simSlotImageNumber.setImageResource(AppConfig.getSimSlotIcon(entry.slot));
            } else {
                holder.simSlotImageNumber.setVisibility(View.GONE);
            }

            // The current filter text is used to highlight matching parts of the number and the
            // body.
            final CharSequence query = host.getFilterText();

            // Common: Time and Number
            holder.tvTime.setText(AppUtils.formatRelativeTime(host.getContext(), entry.time));
            holder.tvNumber.setText(highlightMatch(AppUtils.formatNumber(entry.number), query, highlightColor));

            switch (entry.type) {
                case 0:
                    // Call rows show only the common time and number.
                    break;
                case 1:
                    holder.tvBody.setText(highlightMatch(entry.body, query, highlightColor));
                    break;
                case 2:
                    // Both MMS views are hidden first so a recycled row never keeps the button or
                    // content of an earlier entry. The branches below show only what applies.
                    ViewHolder.setVisibility(holder.mmsDownloadButton, false);
                    ViewHolder.setVisibility(holder.mmsView, false);

                    // If we have Uri - then MMS is downloaded
                    if (StringUtils.isNotEmpty(entry.mmsUri)) {

                        // Get message item from cache
                        MessageItem msgItem = MessageItemCache.MessageItemCacheHolder.INSTANCE.get(entry.mmsUri);
                        // On a cache miss nothing more is set here, so the MMS content stays
                        // hidden.
                        if (msgItem != null) {
                            ViewHolder.setText(holder.tvSubject, msgItem.formatSubject());
                            ViewHolder.setText(holder.tvBody, msgItem.formatMessage());

                            holder.mmsView.bind(msgItem, false);
                            ViewHolder.setVisibility(holder.mmsView, true);
                        }

                    } else if (!StringUtils.isEmpty(entry.mmsNotifyUri)) {

                        // Check if message is expired
                        boolean mmsExpired = (entry.mmsExpireTime == 0) ? false : (System.currentTimeMillis() > entry.mmsExpireTime);

                        // An expire time of 0 means the message never expires. Example: with an
                        // expire time of 5000 and a current time of 6000 the message counts as
                        // expired, so the row shows the expired text without a button.
                        if (mmsExpired) {
                            ViewHolder.setVisibility(holder.mmsDownloadButton, false);
                            holder.tvBody.setText(host.getContext().getString(AppResources.StringIds.messageExpired));
                        } else {

                            // mmsState 1 is treated as downloading. The button is then shown but
                            // disabled, and no new click listener is attached.
                            final boolean mmsDownloading = (entry.mmsState == 1);

                            ViewHolder.setVisibility(holder.mmsDownloadButton, true);
                            holder.mmsDownloadButton.setEnabled(!mmsDownloading);
                            ViewHolder.setVisibility(holder.tvSubject, false);

                            if (holder.mmsDownloadButton != null && !mmsDownloading) {
                                // The click disables the button at once and shows the downloading
                                // text. It then fills APN settings and registers
                                // LogEntry.MMS_LISTENER with MmsManager, and only after that
                                // starts the download from the notification Uri.
                                holder.mmsDownloadButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public final void onClick(View view) {
                                        view.setEnabled(false);

                                        holder.tvBody.setText(host.getContext().getString(AppResources.StringIds.messageDownloading));

                                        AppUtils.fillApnSettings();
                                        MmsManager.get().addListener(LogEntry.MMS_LISTENER);
                                        // Start downloading the message
                                        MmsManager.get().download(Uri.parse(entry.mmsNotifyUri));
                                    }
                                });
                            }

                            if (mmsDownloading) {
                                holder.tvBody.setText(host.getContext().getString(AppResources.StringIds.messageDownloading));
                            } else {
                                holder.tvBody.setText(host.getContext().getString(AppResources.StringIds.messageNotDownloaded));
                            }
                        }
                    }

                    break;
                default:
                    break;
            }

            // If NEW log -> then put its ID into our list
            if (entry.isNew == 1) {
                // The id is stored as a string, and contains keeps it from being added twice when
                // the same row is bound again after scrolling.
                String logId = String.valueOf(entry._id);
                if (!viewedIDs.contains(logId)) {
                    viewedIDs.add(logId);
                }
            }

        }
    }

}
