package tiny.lib.misc.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Activity built around the ListView with id android.R.id.list in its layout.
 */
public class LibContentActivity extends LibActivity {

    private ListView listView;

    public ListView getListView() {
        if (listView == null) {
            listView = (ListView) findViewById(android.R.id.list);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onListItemClick((ListView) parent, view, position, id);
                }
            });
        }
        return listView;
    }

    public void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    /**
     * Called when a row of the list is clicked.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }
}
