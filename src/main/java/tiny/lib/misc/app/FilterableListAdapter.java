/*
 * Adapts a list of items for Android list views, handing view creation and binding to a Renderer,
 * keeping checked items in an ItemStore, and filtering through an Android Filter. The first filter
 * pass copies items into snapshot; each pass then matches snapshot items against the lowercased
 * constraint, and publishResults swaps items for the result and rebuilds dataSet to suit the new
 * list. While snapshot exists, add() appends to it, so additions show only after the next filter
 * pass. In stable-view mode an extra view type past the renderer's own is kept for
 * PlaceholderView, returned whenever an item is missing or binding throws.
 */
package tiny.lib.misc.app;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

import tiny.lib.log.Logger;

public class FilterableListAdapter<T> extends BaseAdapter implements Filterable, AdapterHost<T> {
  /**
   * Guards copying between items and snapshot, since performFiltering runs on the Filter's worker
   * thread while add runs on the caller's thread.
   */
  private final Object lock = new Object();
  @Nullable
  public List<T> items = new ArrayList<>();
  @Nullable
  public List<T> snapshot;
  public Renderer<T> viewFactory;
  /**
   * Checked items; a StableItemStore when items is a StableIdList, otherwise a PlainItemStore.
   */
  @Nullable
  public ItemStore<T> dataSet;
  @Nullable
  protected CharSequence filterText = null;
  protected LayoutInflater inflater;
  private ResultFilter resultFilter;
  private Context context;
  /**
   * Flags handed to the renderer by getView; getDropDownView adds bit 2.
   */
  private int viewFlags;
  private List<T> pinnedItems;
  private List<T> highlightedItems;
  /**
   * add notifies only while this is true; every notifyDataSetChanged sets it back to true.
   */
  private boolean notifyOnAdd = true;
  private boolean stableViews;
  private Context appContext;

  public FilterableListAdapter(@NonNull final Context context, List<T> objects,
                               int flags, Renderer<T> viewFactory, boolean stableViews) {
    init(context, objects, viewFactory, flags, stableViews);
  }

  public FilterableListAdapter(@NonNull final Context context, List<T> objects,
                               Renderer<T> viewFactory) {
    // Defaults: view flags 1, stable views off.
    init(context, objects, viewFactory, 1, false);
  }

  public FilterableListAdapter(@NonNull final Context context, List<T> objects,
                               Renderer<T> viewFactory, byte v) {
    // The byte argument is not used; this behaves like the three-argument constructor.
    init(context, objects, viewFactory, 1, false);
  }

  /**
   * True only when items is a StableIdList, which StableItemStore needs for its cast.
   */
  private boolean canUseStableIds() {
    return hasStableIds() && (items == null || items instanceof StableIdList);
  }

  private void init(@NonNull final Context context,
                    @Nullable List<T> items,
                    Renderer<T> viewFactory,
                    int flags,
                    boolean stableViews) {
    this.context = context;
    this.stableViews = stableViews;
    inflater = LayoutInflater.from(context);
    // A null list keeps the initial empty ArrayList, so items is non-null after init.
    if (items != null) {
      this.items = items;
    }
    this.viewFactory = viewFactory;
    this.viewFlags = flags;
    // Must follow the assignment of items, because the store kind depends on the list's type.
    if (canUseStableIds()) {
      dataSet = new StableItemStore<T>((StableIdList<T>) this.items);
    } else {
      dataSet = new PlainItemStore<T>(this.items);
    }
    highlightedItems = new ArrayList<>();
    pinnedItems = new ArrayList<>();
  }

  /**
   * Switches the store kind when items has changed between a StableIdList and another list;
   * otherwise just hands the new list to the current store.
   */
  public final void refreshDataSet() {
    if (canUseStableIds() && !(dataSet instanceof StableItemStore)) {
      dataSet = new StableItemStore<>((StableIdList) items);
    } else if (!canUseStableIds() && dataSet instanceof StableItemStore) {
      dataSet = new PlainItemStore<>(items);
    } else {
      dataSet.setItems(items);
    }
  }

  public final void add(T item) {
    synchronized (lock) {
      // During filtering, new items go to the unfiltered copy and stay out of the shown list until
      // the next filter run publishes.
      if (snapshot != null) {
        snapshot.add(item);
      } else {
        items.add(item);
      }
    }
    if (notifyOnAdd) {
      notifyDataSetChanged();
    }
  }

  @Nullable
  private View getViewInternal(int position, @Nullable View convertView, ViewGroup inParent, int flags) {
    if (stableViews) {
      return getStableView(position, convertView, inParent, flags);
    } else {
      return getUnstableView(position, convertView, inParent, flags);
    }
  }

  @Nullable
  private View getUnstableView(int position, @Nullable View convertView, ViewGroup inParent, int flags) {
    final T item = getItem(position);
    // getItem gives null for an out-of-range position, and this mode then returns no view.
    if (item != null) {
      if (convertView == null) {
        convertView = viewFactory.createView(this, item, inParent, flags);
      }
      // With no filter active the matcher is still called with an empty string; its result is
      // ignored and any exception is only logged.
      if (filterText == null || filterText.equals("")) {
        if (viewFactory instanceof ItemMatcher) {
          try {
            ((ItemMatcher<T>) viewFactory).matches(item, "");
          } catch (Exception e) {
            Logger.logException("ExArrayAdapter", "getViewInternalUS(): match", e);
          }
        }
      }
      viewFactory.bindView(this, item, position, convertView, getFlags(item), flags);
      return convertView;
    } else {
      return null;
    }
  }

  private View getStableView(int position, @Nullable View convertView, ViewGroup inParent, int flags) {
    try {
      final T item = getItem(position);
      if (item != null) {
        // A recycled PlaceholderView cannot be bound by the renderer, so a real view is created
        // instead.
        if (convertView == null || convertView instanceof PlaceholderView) {
          convertView = viewFactory.createView(this, item, inParent, flags);
        }
        if (filterText == null || filterText.equals("")) {
          if (viewFactory instanceof ItemMatcher) {
            try {
              ((ItemMatcher<T>) viewFactory).matches(item, "");
            } catch (Exception e) {
              Logger.logException("ExArrayAdapter", "getStableViewInternal()", e);
            }
          }
        }
        viewFactory.bindView(this, item, position, convertView, getFlags(item), flags);
        return convertView;
      } else {
        // A missing item yields a placeholder, matching the extra type that getItemViewType
        // reports for it.
        return new PlaceholderView(getContext());
      }
    } catch (Exception e) {
      Logger.logException("ExArrayAdapter", "Exception in getStableViewInternal(): position: %s", e, position);
      return new PlaceholderView(getContext());
    }
  }

  @Override
  public boolean hasStableIds() {
    return items instanceof StableIdList;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Nullable
  @Override
  public T getItem(int position) {
    try {
      return items.get(position);
    } catch (Exception e) {
      Logger.logException("ExArrayAdapter", "getItem()", e);
      return null;
    }
  }

  @Override
  public long getItemId(int position) {
    if (hasStableIds()) {
      // The id comes from the StableIdList for the item at this position, not from the position.
      return ((StableIdList<T>) items).getItemId(this.getItem(position));
    } else {
      return position;
    }
  }

  @Override
  public int getItemViewType(int position) {
    if (stableViews) {
      final T item = getItem(position);
      if (item == null) {
        Logger.log("ExArrayAdapter", "item = null in getItemViewType(): position: %s", position);
        // This index is the slot that getViewTypeCount reserves: a renderer with types 0 and 1
        // gets placeholder type 2, total 3.
        return viewFactory.getViewTypeCount();
      }
      try {
        return viewFactory.getItemViewType(item);
      } catch (Exception e) {
        Logger.logException("ExArrayAdapter", "Exception in getItemViewType(): position: %s", e, position);
        return viewFactory.getViewTypeCount();
      }
    } else {
      return viewFactory.getItemViewType(getItem(position));
    }
  }

  @Override
  public void notifyDataSetChanged() {
    super.notifyDataSetChanged();
    notifyOnAdd = true;
  }

  @Override
  public final Context getContext() {
    // Prefers appContext whenever one is set.
    return appContext != null ? appContext : context;
  }

  @Override
  public final LayoutInflater getInflater(@Nullable View view) {
    if (view == null) {
      return inflater;
    } else {
      // Inflates with the given view's own context, which can differ from the adapter's.
      return LayoutInflater.from(view.getContext());
    }
  }

  // bit 1: checked, bit 4: highlighted, bit 2: pinned
  private int getFlags(T item) {
    // Example: an item that is checked and pinned but not highlighted gives 1 | 2 = 3.
    int flags = containsItem(item) ? 1 : 0;
    if (isHighlighted(item)) {
      flags = flags | 4;
    }
    if (isPinned(item)) {
      flags = flags | 2;
    }
    return flags;
  }

  @Override
  @Nullable
  public View getView(int i, View cv, ViewGroup iv) {
    return getViewInternal(i, cv, iv, viewFlags);
  }

  @Override
  public int getViewTypeCount() {
    if (stableViews) {
      // One extra type for PlaceholderView.
      return viewFactory.getViewTypeCount() + 1;
    } else {
      return viewFactory.getViewTypeCount();
    }
  }

  @Override
  public Filter getFilter() {
    if (resultFilter == null) {
      // Created on first request and reused afterwards, so snapshot handling stays in one filter.
      resultFilter = new ResultFilter();
    }
    return resultFilter;
  }

  @Override
  @Nullable
  public final CharSequence getFilterText() {
    return filterText;
  }

  private void setItemChecked(T item, boolean doCheck) {
    if (doCheck) {
      dataSet.add(item);
    } else {
      dataSet.remove(item);
    }
    notifyDataSetChanged();
  }

  public final void setChecked(int position, boolean doCheck) {
    // An invalid position gives a null item, which is passed on to the store as is.
    setItemChecked(getItem(position), doCheck);
  }

  public final boolean isChecked(int position) {
    return containsItem(getItem(position));
  }

  private boolean containsItem(T item) {
    return dataSet.contains(item);
  }

  private boolean isHighlighted(T item) {
    return highlightedItems.contains(item);
  }

  private boolean isPinned(T item) {
    return pinnedItems.contains(item);
  }

  public final void checkAll() {
    dataSet.setAllChecked(true);
    notifyDataSetChanged();
  }

  public final boolean isAllChecked() {
    return dataSet.isAllChecked();
  }

  public final void clearChecked() {
    dataSet.clear();
    notifyDataSetChanged();
  }

  public final int getCheckedCount() {
    return dataSet.size();
  }

  @Nullable
  @Override
  public View getDropDownView(int position, @Nullable View convertView, ViewGroup parent) {
    // Drop-down views get bit 2 added to the renderer flags.
    return getViewInternal(position, convertView, parent, viewFlags | 2);
  }

  /**
   * Filter class for extended arrayAdapters
   */
  final class ResultFilter extends Filter {
    @NonNull
    @Override
    protected final FilterResults performFiltering(@Nullable CharSequence constraint) {
      final FilterResults results = new FilterResults();
      // Set on the worker thread before the results are published.
      filterText = constraint;
      // Taken once, so later passes filter the full list instead of an already filtered one.
      if (snapshot == null) {
        synchronized (lock) {
          snapshot = new ArrayList<>(items);
        }
      }
      if (constraint != null && constraint.length() != 0) {
        // Lowercased with the default locale, so "Ab" reaches the matcher as "ab".
        final String prefixString = constraint.toString().toLowerCase();
        final List<T> values;
        synchronized (lock) {
          values = new ArrayList<>(snapshot);
        }
        final int count = values.size();
        final List<T> newValues = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
          final T item = values.get(i);
          // If the renderer is not an ItemMatcher, nothing matches a non-empty constraint and the
          // result is empty.
          if (viewFactory instanceof ItemMatcher) {
            try {
              if (((ItemMatcher) viewFactory).matches(item, prefixString)) {
                newValues.add(item);
              }
            } catch (Exception e) {
              // An item whose match throws is left out of the result.
              Logger.logException("ExArrayAdapter", "performFiltering()", e);
            }
          }
        }
        results.values = newValues;
        results.count = newValues.size();
      } else {
        // A null or empty constraint restores a full copy of snapshot.
        synchronized (lock) {
          final List<T> list = new ArrayList<>(snapshot);
          results.values = list;
          results.count = list.size();
        }
      }
      return results;
    }

    //noinspection unchecked
    @Override
    protected final void publishResults(CharSequence constraint, @NonNull FilterResults results) {
      // The result is always a new ArrayList, so hasStableIds becomes false and refreshDataSet
      // moves to a PlainItemStore.
      items = (List<T>) results.values;
      refreshDataSet();
      notifyDataSetChanged();
    }
  }

  /**
   * Empty view used in stable mode for missing items or errors, told apart by its own view type
   * when recycled.
   */
  static final class PlaceholderView extends View {
    public PlaceholderView(Context context) {
      super(context);
    }
  }
}
