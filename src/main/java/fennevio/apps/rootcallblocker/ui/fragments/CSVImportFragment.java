/*
 * Lets the user turn a CSV file into call-list entries by marking which columns hold names and
 * which hold phone numbers. CsvTable splits the text into columns and treats the first row as
 * titles; CsvParseTask fills the fragment's csvTable from filePath and refreshes the list.
 * CSVTitlesAdapter shows one row per column and writes the user's choice into that CsvColumn's
 * type. On Done, buildItems turns each data row into one ImportItem per non-empty phone cell, and
 * importEntries creates entries in entryList from a template Entry, which for exception lists
 * comes back from EntryBehaviorActivity first.
 */
package fennevio.apps.rootcallblocker.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.ui.EntryBehaviorActivity;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import fennevio.apps.rootcallblocker.utils.ImportHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tiny.lib.log.Logger;
import tiny.lib.misc.Strings;
import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.annotations.ViewId;
import tiny.lib.misc.app.Dialogs;
import tiny.lib.misc.app.ExFragment;
import tiny.lib.misc.app.ViewHolderBase;
import tiny.lib.misc.utils.BackgroundTask;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.ui.widget.ExActionBar;

@LayoutId(value = "R.layout.csv_import_fragment")
public class CSVImportFragment extends ExFragment {

	public static final class ImportItem
	{
		public String name;
		public String phone;

		public ImportItem(String name, String phone)
		{
			// A null or empty name becomes "", so every item has a non-null name; phone is stored
			// as given.
			this.name = StringUtils.isEmpty(name)  ? "" : name;
			this.phone = phone;
		}
	}

    /**
     * Holds the file column by column: each CsvColumn has its title at index 0 when hasHeader,
     * then one cell per data row, so all columns keep the same length.
     */
    static final class CsvTable
    {
        private boolean hasHeader = false;
    	List<CsvColumn> columns = new ArrayList<CsvColumn>();

    	/**
    	 * Commas split fields outside quotes. A quote opens a field only at line start or after a
    	 * comma, and closes it only at line end or before a comma. The quote characters stay in sb
    	 * and unquote strips them. A line break inside a quoted field becomes one space. Example:
    	 * the line "Lee, Ann",555 yields the values Lee, Ann and 555.
    	 */
    	public void parse(BufferedReader reader) throws IOException {
			String line;

    		// true while inside a quoted field, which may span several lines
    		boolean dc = false;

			columns.clear();

            ArrayList<List<String>> rows = new ArrayList<List<String>>();
			StringBuilder sb = new StringBuilder();
			while ((line = reader.readLine()) != null)
			{
                // A line that continues an open quoted field adds to the last row's pending cell
                // instead of starting a row.
                if (!dc)
                    rows.add(new ArrayList<String>());

				for (int i = 0; i < line.length(); i++)
				{
					char c = line.charAt(i);
					if (c == '"')
                    if (dc) {
                        if (i == line.length() - 1 || line.charAt(i + 1) == ',')
                            dc = false;
                    } else {
                        if (i == 0 || line.charAt(i - 1) == ',')
                            dc = true;
                    }


					if (c == ',' && !dc) {
                        rows.get(rows.size() - 1).add(unquote(sb.toString()));
                        sb.delete(0, sb.length());
                    }
					else
						sb.append(c);
				}

				// The last field of a line has no trailing comma, so it is committed here; inside
				// an open quote it stays pending in sb.
				if (!dc)
				{
                    rows.get(rows.size() - 1).add(unquote(sb.toString()));
                    sb.delete(0, sb.length());
				}
				else
					sb.append(" ");
			}

            // The first row always becomes the header, because columns is empty only before it and
            // every row holds at least one value.
            for (List<String> row : rows)
            {
                if (columns.isEmpty())
                    addHeaderRow(row);
                else
                    addDataRow(row);
            }

            removeEmptyColumns();
    	}

        /**
         * Removes one enclosing pair of quotes, so "a,b" in quotes becomes a,b; text without both
         * enclosing quotes is returned as is, and null or empty gives "".
         */
        private static String unquote(String str)
        {
            if (StringUtils.isEmpty(str))
                return "";

            if (str.charAt(0) == '"' && str.charAt(str.length() - 1) == '"')
                return str.substring(1, str.length() - 1);

            return str;
        }

        private void addHeaderRow(List<String> values)
        {
            hasHeader = true;
            columns.clear();
            for (String value : values)
            {
                CsvColumn col = new CsvColumn();
                col.hasTitle = true;
                col.add(0, value);
                columns.add(col);
            }
        }

        /**
         * Short rows are padded with "" so every column keeps one cell per row; values past the
         * column count are dropped.
         */
        private void addDataRow(List<String> values)
        {
            if (columns.isEmpty()) {
                hasHeader = false;
                while (getColumnCount() < values.size())
                    columns.add(new CsvColumn());
            }

            for (int i = 0, n = columns.size(); i < n; i++)
            {
                String value = (i >= values.size()) ? "" : values.get(i);
                columns.get(i).add(value);
            }
        }

        /**
         * Iterates backwards so a removal does not shift indices still to check; a column with a
         * title but only blank cells counts as empty.
         */
        private void removeEmptyColumns()
        {
            for (int i = columns.size() - 1; i >= 0; i--)
                if (columns.get(i).isEmpty())
                    columns.remove(i);
        }

    	public int getColumnCount()
    	{
    		return columns.size();
    	}

        /**
         * For each row after the title, non-empty NAME cells are joined with spaces in column
         * order, and each non-empty PHONE cell yields its own item with that name. Example: First,
         * Last, Mobile, Work marked name, name, phone, phone and the row Ann, Lee, 123, 456 give
         * two items, both named Ann Lee. A row with no phone yields nothing. The row count comes
         * from columns.get(0), so at least one column is required.
         */
        public List<ImportItem> buildItems()
        {
            List<ImportItem> list = new ArrayList<ImportItem>();

            StringBuilder name = new StringBuilder();
            ArrayList<String> phones = new ArrayList<String>();

            for (int i = hasHeader ? 1 : 0, n=columns.get(0).size(); i < n; i++)
            {
                name.delete(0, name.length());
                phones.clear();

                for (CsvColumn col : columns)
                {
                    if (!StringUtils.isEmpty(col.get(i)))
                    {
                        if (col.type == CsvColumn.TYPE_NAME)
                        {
                            if (name.length() > 0)
                                name.append(" ");
                            name.append(col.get(i));
                        }
                        else if (col.type == CsvColumn.TYPE_PHONE)
                            phones.add(col.get(i));
                    }
                }

                for (String phone : phones)
                    list.add(new ImportItem(name.toString(), phone));
            }

            return list;
        }
    }

    static final class CsvColumn extends ArrayList<String>
    {
    	boolean hasTitle = false;
    	int type = TYPE_NONE;

    	static final int TYPE_NONE = 0;
    	static final int TYPE_NAME = 1;
    	static final int TYPE_PHONE = 2;

    	/**
    	 * Cells after the title decide emptiness, so a titled column whose data cells are all
    	 * blank is empty even though it holds strings.
    	 */
    	@Override
    	public boolean isEmpty()
    	{
    		if (super.isEmpty() || (size() == 1 && hasTitle))
    			return true;

    		for (int i = hasTitle ? 1 : 0, count=size(); i < count; i++)
    			if (StringUtils.isNotEmpty(get(i)))
    				return false;

    		return true;
    	}
    }

	static final class CSVTitlesAdapter extends BaseAdapter
	{
		private final CsvTable csvData;

		public CSVTitlesAdapter(CsvTable csvData)
		{
			this.csvData = csvData;
		}

		@Override
		public int getCount()
		{
			return csvData.getColumnCount();
		}

		@Override
		public Object getItem(int position)
		{
			return getColumn(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@LayoutId(value = "R.layout.csv_import_list_item")
		class ViewHolder extends ViewHolderBase
		{
			@ViewId(value = "R.id.tvTitle")
			TextView tvTitle;

			@ViewId(value = "R.id.cbName")
			CheckBox cbName;

			@ViewId(value = "R.id.cbPhone")
			CheckBox cbPhone;

            @ViewId(value = "R.id.llName")
            LinearLayout llName;

            @ViewId(value = "R.id.llPhone")
            LinearLayout llPhone;

			CsvColumn column;


			/**
			 * A column holds a single type, so marking it as phone clears name and vice versa;
			 * tapping the current type again resets it to none, and both boxes are refreshed.
			 */
			View.OnClickListener _l = new View.OnClickListener() {

				@Override
				public void onClick(View view)
				{
					if (view == llName)
						column.type = (column.type == CsvColumn.TYPE_NAME)
								? CsvColumn.TYPE_NONE
								: CsvColumn.TYPE_NAME;
					else if (view == llPhone)
						column.type = (column.type == CsvColumn.TYPE_PHONE)
								? CsvColumn.TYPE_NONE
								: CsvColumn.TYPE_PHONE;

					cbName.setChecked(column.type == CsvColumn.TYPE_NAME);
					cbPhone.setChecked(column.type == CsvColumn.TYPE_PHONE);
				}
			};

			public ViewHolder(Context context, ViewGroup parent)
			{
				super(context, parent);

				llName.setOnClickListener(_l);
				llPhone.setOnClickListener(_l);
			}
		}

		private CsvColumn getColumn(int position) {
			return csvData.columns.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			CsvColumn col = getColumn(position);

			ViewHolder h;
			// Recycled views keep their holder, so column is reassigned on every call; the click
			// listener reads it only when clicked.
			if (convertView == null)
				h = new ViewHolder(parent.getContext(), parent);
			else
				h = (ViewHolder) ViewHolder.fromView(convertView);

			h.column = col;
			h.tvTitle.setText(col.get(0));
			h.cbName.setChecked(col.type == CsvColumn.TYPE_NAME);
			h.cbPhone.setChecked(col.type == CsvColumn.TYPE_PHONE);

			return h.rootView;
		}
	}


	@ViewId(value = "R.id.tvColCount")
	TextView tvColCount;

    @ViewId(value = "R.id.list")
    private ListView mList;

    CSVTitlesAdapter adapter;

    /**
     * Neither filePath nor entryList is assigned in this class. filePath is parsed as a Uri by
     * CsvParseTask, and entryList receives the imported entries.
     */
    public String filePath;

    /**
     * Final, so the adapter built in onViewCreated and CsvParseTask keep working on the same
     * table.
     */
    final CsvTable csvTable = new CsvTable();

    public EntryList entryList;

    @ViewId(value = "R.id.actionBar")
    protected ExActionBar actionBar;

    @Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

        adapter = new CSVTitlesAdapter(csvTable);
		mList.setAdapter(adapter);
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (actionBar != null)
        {
        	actionBar.setIcon(R.drawable.btn_ab_select_done);
			actionBar.setIconClickable(true);
			actionBar.setTitleVisible(false);
			actionBar.setIconText(R.string.doneUpper);

			actionBar.setOnIconClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					callDone();
				}
			});

        }
    }

    /**
     * With no columns or no entryList the activity simply closes; with no phone column an error is
     * shown and the screen stays. Exception lists first ask EntryBehaviorActivity for the behavior
     * to apply; other lists import right away with the list's defaults.
     */
    private void callDone()
    {
    	if (csvTable.getColumnCount() == 0)
    	{
    		Logger.log("CSVImportFragment", "callDone(): mData.size() == 0");
    		getActivity().finish();
    		return;
    	}

    	if (entryList == null)
    	{
    		Logger.log("CSVImportFragment", "callDone(): mEntryList == null");
    		getActivity().finish();
    		return;
    	}

    	boolean hasPhone = false;
    	for (CsvColumn col : csvTable.columns)
    		if (col.type == CsvColumn.TYPE_PHONE)
    			hasPhone = true;

    	if (!hasPhone)
    	{
    		Dialogs.createDialog(
    				R.string.error,
    				R.string.csv_import_no_phone_marked,
    				true, null,
    				new int[]{R.string.dialog_ok})
    				.show();
			return;
    	}

    	if (entryList.isExceptionList())
    	{
            Entry entry = new Entry();
            entry.listId = entryList._id;
            // request code 1 is handled in onActivityResult()
            startActivityForResult(
                    EntryBehaviorActivity.createBehaviorIntent(entry)
                            .putExtra("password", AppConfig.getPasswordHash()),
                    1);
    	}
        else
            importEntries(csvTable.buildItems(), null);
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data)
	{
		Logger.log("CSVImportFragment", "onActivityResult(%s, %s, %s)",
				new Object[]{requestCode, resultCode, data});

		// Only a successful result for request code 1 that carries data can hold the entry to
		// import.
		if (   requestCode != 1
			|| resultCode != Activity.RESULT_OK
			|| data == null)
			return;

    	Bundle bundle = data.getExtras();
    	if (bundle == null || !bundle.containsKey("entry"))
    	{
    		Logger.log("CSVImportFragment", "onActivityResult(): bad data bundle: %s", new Object[]{bundle});
    		return;
    	}

    	// This entry becomes the template for every imported number; items are built from the
    	// column marks current at this point.
    	final Entry entry = (Entry) new Entry().readFromBundle(bundle.getBundle("entry"), "entry");

        post(new BackgroundTask() {
            @Override
            public void run() {
                importEntries(csvTable.buildItems(), entry);
            }
        });
	}

    /**
     * An empty item list returns without closing the screen. A null entry gets entryList's type
     * defaults; a supplied entry keeps its chosen behavior but is bound to entryList. In both
     * cases entryType is forced to 0.
     */
    final void importEntries(final List<ImportItem> items, Entry entry)
    {
        if (items == null || items.isEmpty())
            return;

        if (entry == null) {
            entry = new Entry();
            entry.listId = entryList._id;
            entry.applyListTypeDefaults();
        } else
            entry.listId = entryList._id;

        entry.entryType = 0;
        final Entry target = entry;

        Dialogs.runWithProgress(0, R.string.csv_import_creating_entries,
                true, new Dialogs.DialogCallback() {
            @Override
            public void onExecute(Dialogs.DialogHandle handle) {
                final int newCount = ImportHelper.createEntries(target, items);
                // The toast and finish are posted to the UI thread. The toast shows newCount, the
                // value ImportHelper returns.
                Strings.runOnUiThread(new BackgroundTask() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(),
                                Strings.getString(R.string.import_from_file_new_count,
                                        new Object[]{newCount}), Toast.LENGTH_LONG).show();
                        getActivity().finish();
                    }
                });
            }
        }, 0L, false);
    }
}
