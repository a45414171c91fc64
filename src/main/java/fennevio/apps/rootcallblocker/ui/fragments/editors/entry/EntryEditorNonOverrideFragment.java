/*
 * Loads one Entry into a screen of preferences and writes each user change back to it.
 * onViewCreated looks up the Entry's list and fills each preference from either the list or the
 * Entry, depending on the Entry's first-override bits. It then trims the choices when the app is
 * not in root mode, and only after that registers this fragment as the change listener. onChanged
 * maps each changed preference back onto the subject Entry. updateLoggingEnabled keeps the logging
 * and notification preferences enabled only while the Entry blocks something.
 */
package fennevio.apps.rootcallblocker.ui.fragments.editors.entry;

import android.os.Bundle;
import android.view.View;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.ui.base.editors.EditorHost;
import fennevio.apps.rootcallblocker.ui.base.editors.EditorPreferenceFragment;
import fennevio.apps.rootcallblocker.ui.widgets.MetaTagDialogPreference;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import fennevio.apps.rootcallblocker.utils.AppUtils;

import tiny.lib.log.Logger;
import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.annotations.ViewId;
import tiny.lib.phone.call.CallAction;
import tiny.lib.ui.preference.meta.MetaListDescPreference;
import tiny.lib.ui.preference.meta.MetaMultiSelectListPreference;
import tiny.lib.ui.preference.meta.MetaPreference;
import tiny.lib.ui.preference.meta.MetaSwitchGroupPreference;

@LayoutId("R.layout.entry_editor_non_override_fragment")
public class EntryEditorNonOverrideFragment
        extends EditorPreferenceFragment<Entry>
        implements MetaPreference.OnPreferenceChangedListener
{
    @ViewId("R.id.prefContactCallHandling")
    private MetaListDescPreference prefContactCallHandling;

    @ViewId("R.id.prefContactMessageHandling")
    private MetaListDescPreference prefContactMessageHandling;

    @ViewId("R.id.prefContactLogging")
    private MetaMultiSelectListPreference prefContactLogging;

    @ViewId("R.id.prefContactNotifications")
    private MetaMultiSelectListPreference prefContactNotifications;

    @ViewId("R.id.prefMessageContentHandling")
    private MetaSwitchGroupPreference prefMessageContentHandling;

    @ViewId("R.id.prefMessageContentHandlingText")
    private MetaTagDialogPreference prefMessageContentHandlingText;

    public EntryEditorNonOverrideFragment(){}
    public EntryEditorNonOverrideFragment(EditorHost<Entry> editorHost) {
        super(editorHost);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // entry starts as the live subject, so the non-root adjustments below change the object
        // being edited, not a copy.
        Entry entry = subject.getSubject();

        // The body only runs when the Entry's list is found; with no list nothing is loaded and
        // the preferences keep their layout defaults. The loop is left through break, either after
        // a successful load or after the blank fallback Entry also fails.
        for (EntryList entryList = DataFactory.Holder.instance.entryLists.get(entry.listId); entryList != null;)
        {
            try
            {
                // Without root the call choices are cut to two below and messages cannot be
                // handled, so any call action other than Allow is forced to Hangup and message
                // blocking is cleared.
                if (!AppConfig.isRootMode()) {
                    if (entry.callHandling != CallAction.Allow.code) entry.callHandling = CallAction.Hangup.code;
                    entry.messageBlocking = false;
                }

                // Call handling preference
                prefContactCallHandling.setIndex(entry.isUserList() && !entry.hasFirstOverrideCallHandling() ?
                        AppUtils.actionToIndex(entryList.callHandling) : AppUtils.actionToIndex(entry.callHandling));

                // Message handling preference
                final boolean messagesBlocked = entry.isUserList() && (entry.firstOverride & 4) == 0 ?
                                entryList.messageBlocking : entry.messageBlocking;

                // Index 0 means messages are blocked and 1 means they pass; onChanged reads it
                // back the same way. The list-or-entry choice above uses the message
                // first-override bit.
                prefContactMessageHandling.setIndex(messagesBlocked ? 0 : 1);

                // Call/Message logging preference
                prefContactLogging.setSelectedItems(entry.isUserList() && (entry.firstOverride & 2) == 0 ?
                        new boolean[]{entryList.loggingCalls, entryList.loggingMessages} :
                        new boolean[]{entry.loggingCalls, entry.loggingMessages});

                // Call/Message notification preference
                prefContactNotifications.setSelectedItems(entry.isUserList() && (entry.firstOverride & 1) == 0 ?
                        new boolean[]{entryList.notificationCalls, entryList.notificationMessages} :
                        new boolean[]{entry.notificationCalls, entry.notificationMessages});

                // Keywords and the content-blocking switch always come from the Entry itself; no
                // list-level value is read for them here.
                prefMessageContentHandlingText.setTags(entry.messageContentKeywords);
                prefMessageContentHandling.setValue(entry.messageBlockingByContent);

                // Runs after the values are set, so the enabled state follows the call and message
                // settings just loaded.
                updateLoggingEnabled(entry);

                break;
            }
            catch (Exception e) {
                // On the first failure the retry loads from a blank Entry; a second failure stops.
                // Only the local variable changes; the edited subject stays as it was.
                Logger.d("EntryEditorNonOverrideFragment", "loadFromSubject()", e);
                if (entry != subject.getSubject()) break;
                entry = new Entry();
            }
        }

        if (!AppConfig.isRootMode()) {
            // pref entries
            final CharSequence[] entries = getResources().getStringArray(AppResources.ArrayIds.call_handling);
            // Only the first two strings of the entry and description arrays are kept, so only
            // indexes 0 and 1 can be picked in non-root mode; both arrays must hold at least two
            // items.
            prefContactCallHandling.setEntries(new String[]{(String) entries[0], (String) entries[1]});

            // pref descriptions
            final CharSequence[] entriesDescription = getResources().getStringArray(AppResources.ArrayIds.call_handling_desc);
            prefContactCallHandling.setEntriesDescription(new String[]{(String) entriesDescription[0], (String) entriesDescription[1]});

            // disable message handling
            prefContactMessageHandling.setEnabled(false);
            prefContactMessageHandling.setSummary(AppResources.StringIds.noRootMessagesDisabled);
            
            prefMessageContentHandling.setEnabled(false);
            prefMessageContentHandling.setSummary(AppResources.StringIds.noRootMessagesDisabled);
        }

        // set change listeners
        prefContactCallHandling.setOnPreferenceChangedListener(this);
        // Listeners are attached only after every value has been loaded, so the setIndex and
        // setSelectedItems calls above run before this fragment listens for changes.
        prefContactMessageHandling.setOnPreferenceChangedListener(this);
        prefContactLogging.setOnPreferenceChangedListener(this);
        prefContactNotifications.setOnPreferenceChangedListener(this);
        prefMessageContentHandling.setOnPreferenceChangedListener(this);
        prefMessageContentHandlingText.setOnPreferenceChangedListener(this);
    }

    @Override
    public void onChanged(MetaPreference pref) {
        if (prefContactCallHandling == pref) {
            // Writes go to subject.getSubject() rather than the local entry, so changes reach the
            // edited Entry even when loading fell back to a blank one; the logging state is
            // recomputed because it depends on the call action.
            subject.getSubject().callHandling = AppUtils.toAction(prefContactCallHandling.getIndex());
            updateLoggingEnabled(subject.getSubject());
        } else if (prefContactMessageHandling == pref) {
            subject.getSubject().messageBlocking = (prefContactMessageHandling.getIndex() == 0);
            updateLoggingEnabled(subject.getSubject());
        } else if (prefContactLogging == pref) {
            // Position 0 of the selected items is the call flag and position 1 the message flag,
            // the same order used when loading.
            subject.getSubject().loggingCalls = prefContactLogging.getSelectedItems()[0];
            subject.getSubject().loggingMessages = prefContactLogging.getSelectedItems()[1];
        } else if (prefContactNotifications == pref) {
            subject.getSubject().notificationCalls = prefContactNotifications.getSelectedItems()[0];
            subject.getSubject().notificationMessages = prefContactNotifications.getSelectedItems()[1];
        } else if (prefMessageContentHandlingText == pref) {
            subject.getSubject().messageContentKeywords = prefMessageContentHandlingText.getTags();
        } else if(prefMessageContentHandling == pref){
            // Switching content blocking on while the keyword preference has no tags calls refresh
            // on that preference; the switch value is stored either way.
            if(prefMessageContentHandling.getValue()
               && (prefMessageContentHandlingText.getTags() == null
                || prefMessageContentHandlingText.getTags().isEmpty()))
                prefMessageContentHandlingText.refresh();
            subject.getSubject().messageBlockingByContent = prefMessageContentHandling.getValue();
        }
    }

    /**
     * Logging and notifications are enabled only when the Entry blocks messages or uses a call
     * action other than Allow: Allow with message blocking off disables both, while Hangup enables
     * them. The test reads the Entry's own fields, not the list values shown when no
     * first-override bit is set.
     */
    private void updateLoggingEnabled(Entry entry) {
        final boolean enabled = entry.messageBlocking || entry.callHandling != CallAction.Allow.code;
        prefContactLogging.setEnabled(enabled);
        prefContactNotifications.setEnabled(enabled);
    }
}
