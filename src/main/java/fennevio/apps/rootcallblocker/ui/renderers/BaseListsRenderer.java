/*
 * Renders EntryList rows, including two pseudo rows with ids -10 and -11 and the exceptions list.
 * newView and bindItemView only cast the item and forward to createBaseView and bindBaseView,
 * which subclasses override to change the layout per state. On every bind, binding reads the
 * active list id from AppConfig and the active list from DataFactory to decide which row is
 * marked, bolded or greyed.
 */
package fennevio.apps.rootcallblocker.ui.renderers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import fennevio.apps.rootcallblocker.utils.AppUtils;

import tiny.lib.misc.annotations.ViewId;
import tiny.lib.misc.app.AdapterHost;
import tiny.lib.misc.app.ViewHolderBase;

public class BaseListsRenderer
        extends SelectableRenderer
{
    @Override
    public View newView(AdapterHost host, Object item, ViewGroup parent, int state) {
        // The cast requires every item given to this renderer to be an EntryList.
        return createBaseView(host, (EntryList) item, parent, state);
    }

    @Override
    public void bindItemView(AdapterHost host, Object item, int position, View view, int state, int renderState) {
        bindBaseView(host, (EntryList) item, position, view, state, renderState);
    }

    /**
     * state is not used here; the row always uses base_entry_list_item.
     */
    public View createBaseView(AdapterHost<EntryList> host, EntryList item, ViewGroup parent, int state){
        return new BaseViewHolder(host, parent, AppResources.LayoutRes.base_entry_list_item).view;
    }

    public void bindBaseView(AdapterHost<EntryList> host, EntryList item, int position, View view, int state, int renderState) {
        final BaseViewHolder holder = (BaseViewHolder) BaseViewHolder.getHolder(view);
        holder.entryList = item;

        final int activeListId = AppConfig.getActiveListId();
        final EntryList activeList = DataFactory.Holder.instance.entryLists.get(activeListId);

        // A recycled row may have been the disabled exceptions row or the bold active list, so
        // every row starts enabled and plain.
        AppUtils.setTextBold(holder.tvListName, false);
        holder.tvListName.setEnabled(true);
        holder.tvListType.setEnabled(true);
        holder.tvEntriesCount.setEnabled(true);
        // Ids -10 and -11 are checked before listType, so those rows take the disable or enable
        // blocking texts whatever their listType. Each branch sets both the marker and the count
        // visibility, since the reset above leaves visibility untouched.
        holder.view.setEnabled(true);

        // Disable blocking
        if (item._id == -10) {
            holder.tvListName.setText(AppResources.StringIds.disable_blocking);
            holder.tvListType.setText(AppResources.StringIds.disable_blocking_desc);

            holder.flIsActive.setVisibility(View.GONE);
            holder.tvEntriesCount.setVisibility(View.GONE);
        }
        // Enable blocking
        else if (item._id == -11) {
            holder.tvListName.setText(AppResources.StringIds.enable_blocking);
            holder.tvListType.setText(AppResources.StringIds.enable_blocking_desc);

            holder.flIsActive.setVisibility(View.GONE);
            holder.tvEntriesCount.setVisibility(View.GONE);
        }
        // Exceptions list
        else if (item.listType == 2) {
            holder.tvListName.setText(AppResources.StringIds.exceptions_list);

            holder.flIsActive.setVisibility(View.GONE);

            holder.tvEntriesCount.setVisibility(View.VISIBLE);
            // String.format fills the list's entry count into the contacts_in_list text.
            holder.tvEntriesCount.setText(String.format(host.getContext().getString(AppResources.StringIds.contacts_in_list),
                                                        item.getEntryCount()));

            AppUtils.setTextBold(holder.tvListName, false);

            // The exceptions row follows the active list's ignoreExceptions flag. When it is set,
            // the row and all its texts are disabled and show the disabled hint; otherwise they
            // are enabled again with the normal hint.
            if (activeList.ignoreExceptions) {
                holder.tvListType.setText(host.getContext().getString(AppResources.StringIds.exceptions_list_hint_disabled));
                holder.tvListName.setEnabled(false);
                holder.tvListType.setEnabled(false);
                holder.tvEntriesCount.setEnabled(false);
                holder.view.setEnabled(false);
            } else {
                holder.tvListType.setText(host.getContext().getString(AppResources.StringIds.exceptions_list_hint));
                holder.tvListName.setEnabled(true);
                holder.tvListType.setEnabled(true);
                holder.view.setEnabled(true);
                holder.tvEntriesCount.setEnabled(true);
            }
        }
        // normal list
        else {
            holder.tvListName.setText(item.listName);
            // listType 0 is labelled black list, and any other value reaching this branch (never
            // 2) is labelled white list.
            holder.tvListType.setText(item.listType == 0 ?
                                              host.getContext().getString(AppResources.StringIds.black_list) :
                                              host.getContext().getString(AppResources.StringIds.white_list));

            holder.tvEntriesCount.setText(String.format(host.getContext().getString(AppResources.StringIds.contacts_in_list),
                                                        item.getEntryCount()));

            holder.tvEntriesCount.setVisibility(View.VISIBLE);

            // The marker needs both the isActiveList hook and a matching id, while bold depends
            // only on the id. With active id 3, row 3 is bold in every subclass but shows the
            // marker only where isActiveList returns true.
            holder.flIsActive.setVisibility(isActiveList() && item._id == activeListId ? View.VISIBLE : View.GONE);

            AppUtils.setTextBold(holder.tvListName, item._id == activeListId);
        }
    }

    /**
     * Hook for subclasses; returning false hides the active marker on every normal row.
     */
    protected boolean isActiveList(){
        return true;
    }

    public static class BaseViewHolder
            extends ViewHolderBase
            implements View.OnClickListener
    {
        @ViewId("R.id.tvListName")      protected TextView tvListName;
        @ViewId("R.id.tvListType")      protected TextView tvListType;
        @ViewId("R.id.tvEntriesCount")  protected TextView tvEntriesCount;
        @ViewId("R.id.flIsActive")      protected FrameLayout flIsActive;

        /**
         * Set on each bind, so the holder refers to the list it currently shows.
         */
        protected EntryList entryList;

        public BaseViewHolder(AdapterHost host, ViewGroup parent, int layoutId){
            super(host, parent, layoutId);
        }

        @Override
        public void onClick(View v) {
        }
    }
}
