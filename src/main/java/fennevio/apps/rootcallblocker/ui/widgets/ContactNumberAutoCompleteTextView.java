/*
 * Autocomplete field whose suggestions are phone-book contacts and their numbers. Each constructor
 * builds a DataSourceAdapter over a contact source chosen by the display mode and renders rows
 * with ContactNumberRenderer. setCompleteItemType closes the current adapter and builds a new one
 * the same way. Because setupAdapter runs inside the constructors, any subclass override of
 * getCompleteItemType or getMatchFields is called before that subclass's own fields are
 * initialized.
 */
package fennevio.apps.rootcallblocker.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import fennevio.apps.rootcallblocker.ui.renderers.ContactNumberRenderer;

import tiny.lib.phone.contacts.Contact;
import tiny.lib.phone.contacts.provider.BaseContact;
import tiny.lib.phone.utils.PhoneBookUtils;
import tiny.lib.sorm.cursor.DataSource;
import tiny.lib.sorm.cursor.DataSourceAdapter;

/**
 * An {@link AutoCompleteTextView} containing a drop down list of the system contacts and their phone numbers.
 */
public class ContactNumberAutoCompleteTextView extends AutoCompleteTextView {
    /**
     * The field is public and replaced on every mode change, so a reference held elsewhere can
     * point to an adapter that has been closed.
     */
    public DataSourceAdapter<Contact> adapter;
    private BaseContact.DisplayMode completeItemType = BaseContact.DisplayMode.Any;

    public ContactNumberAutoCompleteTextView(final Context context) {
        super(context);
        setupAdapter();
    }

    public ContactNumberAutoCompleteTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setupAdapter();
    }

    public ContactNumberAutoCompleteTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupAdapter();
    }


    private void setupAdapter() {
        final DataSource source = PhoneBookUtils.createContactSource(getCompleteItemType());
        adapter = new DataSourceAdapter<Contact>(getContext(), source, new ContactNumberRenderer(getMatchFields()));
        setAdapter(adapter);
    }

    /**
     * This value is passed unchanged to the renderer. Subclasses override the method to change it.
     */
    protected int getMatchFields() {
        return 3;
    }

    /**
     * Replaces the text in the TextView with selected contact without messing with the filter.
     */
    public void setTextUnFiltered(final CharSequence text) {
        replaceText(text);
        // Closes the suggestion list that the replaced text could otherwise leave open.
        dismissDropDown();
    }

    protected BaseContact.DisplayMode getCompleteItemType() {
        return completeItemType;
    }

    public void setCompleteItemType(final BaseContact.DisplayMode completeItemType) {
        this.completeItemType = completeItemType;

        // The old adapter is closed before it is replaced, which releases its data source.
        if (adapter != null)
            adapter.close();


        final DataSource source = PhoneBookUtils.createContactSource(getCompleteItemType());
        adapter = new DataSourceAdapter<Contact>(getContext(), source, new ContactNumberRenderer(getMatchFields()));
        setAdapter(adapter);
    }
}
