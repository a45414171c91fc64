/*
 * Screen for creating a named list as either black or white. onActivityCreated makes this fragment
 * the click listener of the buttons, radio buttons and their rows. onClick then checks the name,
 * creates the list and closes the host activity, cancels, or switches the radio selection.
 */
package fennevio.apps.rootcallblocker.ui.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.EntryListTable;

import tiny.lib.log.Logger;
import tiny.lib.misc.annotations.ViewId;
import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.app.ExFragment;

@LayoutId(value = "R.layout.add_list_fragment")
public class AddListFragment extends ExFragment {
    @ViewId(value = "R.id.etListName")
    EditText etListName;
    @ViewId(value = "R.id.rbBlack")
    RadioButton rbBlack;
    @ViewId(value = "R.id.rbWhite")
    RadioButton rbWhite;
    @ViewId(value = "R.id.btnAdd")
    TextView btnAdd;
    @ViewId(value = "R.id.btnCancel")
    TextView btnCancel;
    @ViewId(value = "R.id.llRadioBlack")
    LinearLayout llRadioBlack;
    @ViewId(value = "R.id.llRadioWhite")
    LinearLayout llRadioWhite;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The annotated view fields must already be bound here, since each one is dereferenced.
        btnAdd.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        llRadioBlack.setOnClickListener(this);
        llRadioWhite.setOnClickListener(this);
        rbBlack.setOnClickListener(this);
        rbWhite.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == AppResources.IdRes.btnAdd) {
            // A name of only spaces counts as empty: the field shows an error and the screen stays
            // open.
            if (etListName.getText().toString().trim().isEmpty()) {
                // A failed string lookup is only logged, so the click ends without a visible
                // error.
                try {
                    etListName.setError(getResources().getString(AppResources.StringRes.error_not_empty));
                } catch (Exception e) {
                    Logger.error("onClick()", e);
                }
            } else {
                DataFactory dataFactory = DataFactory.Holder.INSTANCE;
                // Anything but a checked black button means white, so with neither checked the
                // list is white. The name is trimmed, so "  Work  " is stored as "Work".
                final boolean isWhite = !rbBlack.isChecked();
                // list type: 1 for a white list, 0 for a black list
                EntryListTable.createListOfType(etListName.getText().toString().trim(), isWhite ? 1 : 0);
                // The host activity closes right after the list is created.
                getActivity().finish();
            }
        } else if (id == AppResources.IdRes.btnCancel) {
            // Cancel closes the host activity without creating anything.
            getActivity().finish();
        } else if (id == AppResources.IdRes.llRadioBlack || id == AppResources.IdRes.rbBlack) {
            // A click on the row or on the button itself selects black and clears white, so
            // exactly one stays checked.
            rbBlack.setChecked(true);
            rbWhite.setChecked(false);
        } else if (id == AppResources.IdRes.llRadioWhite || id == AppResources.IdRes.rbWhite) {
            rbBlack.setChecked(false);
            rbWhite.setChecked(true);
        }
    }
}
