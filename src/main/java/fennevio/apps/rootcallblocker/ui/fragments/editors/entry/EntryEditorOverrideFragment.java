/*
 * Adds four switches to the entry editor that mark which settings of an Entry override its list.
 * The switches are filled from the Entry's override flags after the parent has loaded, and filled
 * again after every save. Each toggle sets the matching bit, and any other preference change goes
 * to the parent's onChanged, which writes the value itself.
 */
package fennevio.apps.rootcallblocker.ui.fragments.editors.entry;

import android.os.Bundle;
import android.view.View;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.ui.base.editors.EditorHost;
import fennevio.apps.rootcallblocker.utils.AppConfig;

import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.annotations.ViewId;
import tiny.lib.ui.preference.meta.MetaPreference;
import tiny.lib.ui.preference.meta.MetaSwitchGroupPreference;

@LayoutId("R.layout.entry_editor_override_fragment")
public class EntryEditorOverrideFragment
        extends EntryEditorNonOverrideFragment
{
    @ViewId("R.id.prefContactCallCheck")
    protected MetaSwitchGroupPreference prefContactCallCheck;

    @ViewId("R.id.prefContactMessageCheck")
    protected MetaSwitchGroupPreference prefContactMessageCheck;

    @ViewId("R.id.prefContactLoggingCheck")
    protected MetaSwitchGroupPreference prefContactLoggingCheck;

    @ViewId("R.id.prefContactNotificationsCheck")
    protected MetaSwitchGroupPreference prefContactNotificationsCheck;

    public EntryEditorOverrideFragment() {}
    public EntryEditorOverrideFragment(EditorHost<Entry> editorHost) {
        super(editorHost);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Runs after super.onViewCreated, so it reads the subject after the parent's non-root
        // adjustments.
        updateCheckStates(getSubject());

        // set change listeners
        prefContactCallCheck.setOnPreferenceChangedListener(this);
        prefContactMessageCheck.setOnPreferenceChangedListener(this);
        prefContactLoggingCheck.setOnPreferenceChangedListener(this);
        prefContactNotificationsCheck.setOnPreferenceChangedListener(this);
    }

    @Override
    public final void save() {
        super.save();
        // Refreshing after save keeps the switches in line with the flags as saved; in non-root
        // mode this also disables and unchecks the message switch again each time.
        updateCheckStates(getSubject());
    }

    private void updateCheckStates(Entry entry) {
        prefContactCallCheck.setChecked(entry.hasOverrideCallHandling());
        prefContactMessageCheck.setChecked(entry.hasOverrideMessageHandling());
        prefContactLoggingCheck.setChecked(entry.hasOverrideLog());
        prefContactNotificationsCheck.setChecked(entry.hasOverrideNotify());

        // check for root
        if (!AppConfig.isRootMode())
        {
            // disable and uncheck message pref
            prefContactMessageCheck.setEnabled(false);
            // This follows the flag-based setChecked above, so without root the message switch
            // always shows off, whatever the Entry's message override flag is.
            prefContactMessageCheck.setChecked(false);
            prefContactMessageCheck.setSummary(AppResources.StringIds.noRootMessagesDisabled);
            prefContactMessageCheck.setWidgetVisible(false);
        }
    }


    @Override
    public void onChanged(MetaPreference pref)
    {
        // override flag bits: 8 call, 4 message, 2 logging, 1 notifications
        if (prefContactCallCheck == pref) {
            applyFlag(getSubject(), 8, prefContactCallCheck.isChecked());
        } else if (prefContactMessageCheck == pref) {
            applyFlag(getSubject(), 4, prefContactMessageCheck.isChecked());
        } else if (prefContactLoggingCheck == pref) {
            applyFlag(getSubject(), 2, prefContactLoggingCheck.isChecked());
        } else if (prefContactNotificationsCheck == pref) {
            applyFlag(getSubject(), 1, prefContactNotificationsCheck.isChecked());
        } else {
            super.onChanged(pref);
        }
    }

    /**
     * Sets or clears the override bit, and when turning it on also sets the same first-override
     * bit. Turning it off leaves the first-override bit in place, and the parent's loading reads
     * those bits. For example, checking logging sets bit 2 in both sets of flags; unchecking it
     * clears only the override bit.
     */
    private static void applyFlag(Entry entry, int flag, boolean state){
        entry.setOverrideFlags(flag, state);
        if(state) entry.addFirstOverrideFlags(flag);
    }
}
