/*
 * Shows and edits the settings of one stored entry list. onActivityCreated loads the list by its
 * id from DataFactory, fits the choices to root or non-root mode, and fills each preference from
 * the list's fields. onChanged then copies the changed preference back into the list and saves it
 * at once. The list id is kept across recreation under the "list_id" bundle key, and a
 * ListNameListener, if given, hears each rename.
 */
package fennevio.apps.rootcallblocker.ui.fragments;

import android.os.Bundle;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.ui.widgets.MetaTagDialogPreference;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import fennevio.apps.rootcallblocker.utils.AppUtils;

import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.annotations.ViewId;
import tiny.lib.misc.app.ExFragment;
import tiny.lib.phone.call.CallAction;
import tiny.lib.ui.preference.meta.MetaCheckBoxPreference;
import tiny.lib.ui.preference.meta.MetaEditTextPreference;
import tiny.lib.ui.preference.meta.MetaListDescPreference;
import tiny.lib.ui.preference.meta.MetaMultiSelectListPreference;
import tiny.lib.ui.preference.meta.MetaPreference;
import tiny.lib.ui.preference.meta.MetaSwitchGroupPreference;

@LayoutId(value = "R.layout.list_settings_fragment")
public class ListSettingsFragment extends ExFragment implements MetaPreference.OnPreferenceChangedListener {

	/**
	 * Callback used by onChanged after a rename has been trimmed and saved, so a host can refresh
	 * a title or label.
	 */
	public interface ListNameListener {
		void onListNameChanged(String name);
	}

	@ViewId(value = "R.id.prefListName")
	private MetaEditTextPreference prefListName;
	@ViewId(value = "R.id.prefCallHandling")
	private MetaListDescPreference prefCallHandling;
	@ViewId(value = "R.id.prefMessageHandling")
	private MetaListDescPreference prefMessageHandling;
	@ViewId(value = "R.id.prefLogging")
	private MetaMultiSelectListPreference prefLogging;
	@ViewId(value = "R.id.prefNotifications")
	private MetaMultiSelectListPreference prefNotifications;
	@ViewId(value = "R.id.prefIgnoreExceptions")
	private MetaCheckBoxPreference prefIgnoreExceptions;
	@ViewId(value = "R.id.prefMessageContentHandlingText")
	private MetaTagDialogPreference prefMessageContentHandlingText;
	@ViewId(value = "R.id.prefMessageContentHandling")
	private MetaSwitchGroupPreference prefMessageContentHandling;

	/**
	 * Id of the list being edited; Bundle.getInt gives 0 when the "list_id" key is absent.
	 */
	private int listId;
	/**
	 * Holds a blank EntryList until onActivityCreated replaces it with the stored list.
	 */
	private EntryList list = new EntryList();

	private ListNameListener listener;

	public ListSettingsFragment() {
		super();
	}

	/**
	 * savedState must be non-null because it is read without a check; it supplies the list id
	 * before the fragment is attached.
	 */
	public ListSettingsFragment(Bundle savedState, ListNameListener listener) {
		super(savedState);
		listId = savedState.getInt("list_id");
		this.listener = listener;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A restored state takes precedence over the id passed to the constructor.
		if (savedInstanceState != null)
			listId = savedInstanceState.getInt("list_id");

		list = DataFactory.Holder.instance.entryLists.get(listId);

		prefListName.setShowValueInSummary(false);
		prefListName.singleLine = true;
		prefListName.setShowDialogMessage(false);
		prefListName.setCloseOnEditorAction(true);

		if (!AppConfig.isRootMode()) {
			// without root only the first two call handling options are offered
			final String callHandling[] = getResources().getStringArray(AppResources.ArrayIds.call_handling);
			// With a call_handling array of, say, four items, only items 0 and 1 are kept, so the
			// dialog offers two choices.
			final String callHandlingLimited[] = new String[] { callHandling[0], callHandling[1] };
			prefCallHandling.setEntries(callHandlingLimited);

			final String callHandlingDesc[] = getResources().getStringArray(AppResources.ArrayIds.call_handling_desc);
			final String callHandlingDescLimited[] = new String[] { callHandlingDesc[0], callHandlingDesc[1] };
			prefCallHandling.setEntriesDescription(callHandlingDescLimited);

			prefMessageHandling.setEnabled(false);
			prefMessageHandling.setSummary(AppResources.StringIds.noRootMessagesDisabled);

			prefMessageContentHandling.setEnabled(false);
			prefMessageContentHandling.setSummary(AppResources.StringIds.noRootMessagesDisabled);
		}

		setListName(prefListName, list.listName);

		prefListName.setOnPreferenceChangedListener(this);
		prefCallHandling.setOnPreferenceChangedListener(this);
		prefMessageHandling.setOnPreferenceChangedListener(this);
		prefLogging.setOnPreferenceChangedListener(this);
		prefNotifications.setOnPreferenceChangedListener(this);
		prefIgnoreExceptions.setOnPreferenceChangedListener(this);

		// Message handling index 0 means blocking is on and index 1 means off, the same mapping
		// onChanged reads back.
		if (AppConfig.isRootMode()) {
			prefCallHandling.setIndex(AppUtils.actionToIndex(list.callHandling));
			prefMessageHandling.setIndex(list.messageBlocking ? 0 : 1);
		} else {
			// Without root any stored action other than Allow is shown as Hangup; the coerced
			// value stays in memory until the next save() from onChanged.
			if (list.callHandling != CallAction.Allow.code)
				list.callHandling = CallAction.Hangup.code;
			prefCallHandling.setIndex(AppUtils.actionToIndex(list.callHandling));
			prefMessageHandling.setIndex(1);
		}

		// Must run after list.callHandling has its final value, since the enabled state depends on
		// it.
		updateSubOptionsEnabled();

		prefLogging.setSelectedItems(new boolean[] { list.loggingCalls, list.loggingMessages });
		prefNotifications.setSelectedItems(new boolean[] { list.notificationCalls, list.notificationMessages });

		prefMessageContentHandlingText.setTags(list.messageContentKeywords);
		prefMessageContentHandling.setValue(list.messageBlockingByContent);

		prefMessageContentHandlingText.setOnPreferenceChangedListener(this);
		prefMessageContentHandling.setOnPreferenceChangedListener(this);

		prefIgnoreExceptions.setChecked(list.ignoreExceptions);

		// For lists whose type is 2 the name stays visible but cannot be edited.
		if (list.listType == 2)
			prefListName.setEnabled(false);
	}

	@Override
	public void onChanged(MetaPreference pref) {
		// Dispatches on the preference id; each branch writes its field into the list and saves it
		// immediately.
		final int id = pref.getId();
		if (id == AppResources.IdRes.prefListName) {
			// trimToEmpty turns null into "" and strips outer spaces, so "  Work " is stored as
			// "Work".
			list.listName = org.apache.commons.lang3.StringUtils.trimToEmpty(prefListName.getText());
			list.save();

			// Writes the trimmed name back into the field and its summary.
			setListName(prefListName, list.listName);
			if (listener != null)
				listener.onListNameChanged(list.listName);
		} else if (id == AppResources.IdRes.prefCallHandling) {
			list.callHandling = AppUtils.toAction(prefCallHandling.getIndex());
			updateSubOptionsEnabled();
			list.save();
		} else if (id == AppResources.IdRes.prefMessageHandling) {
			list.messageBlocking = prefMessageHandling.getIndex() == 0;
			updateSubOptionsEnabled();
			list.save();
		} else if (id == AppResources.IdRes.prefLogging) {
			// Slot 0 is calls and slot 1 is messages, the same order used when the selection was
			// set in onActivityCreated.
			list.loggingCalls = prefLogging.getSelectedItems()[0];
			list.loggingMessages = prefLogging.getSelectedItems()[1];
			list.save();
		} else if (id == AppResources.IdRes.prefNotifications) {
			list.notificationCalls = prefNotifications.getSelectedItems()[0];
			list.notificationMessages = prefNotifications.getSelectedItems()[1];
			list.save();
		} else if (id == AppResources.IdRes.prefIgnoreExceptions) {
			list.ignoreExceptions = prefIgnoreExceptions.isChecked();
			list.save();
		} else if (id == AppResources.IdRes.prefMessageContentHandlingText) {
			list.messageContentKeywords = prefMessageContentHandlingText.getTags();
			list.save();
		} else if (id == AppResources.IdRes.prefMessageContentHandling) {
			final boolean v = prefMessageContentHandling.getValue();
			// Turning content blocking on with no keywords opens the keyword dialog; the switch
			// value is still stored below, even if the dialog is left empty.
			if (v && (prefMessageContentHandlingText.getTags() == null || prefMessageContentHandlingText.getTags().isEmpty()))
				prefMessageContentHandlingText.showDialog();
			list.messageBlockingByContent = prefMessageContentHandling.getValue();
			list.save();
		}
	}

	private void updateSubOptionsEnabled() {
		// Logging and notifications are enabled only while something is blocked: messages are
		// blocked (only with root) or calls are handled with an action other than Allow.
		final boolean enabled = ((AppConfig.isRootMode() && list.messageBlocking) || list.callHandling != CallAction.Allow.code);

		prefLogging.setEnabled(enabled);
		prefNotifications.setEnabled(enabled);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the id of the loaded list, so a recreated fragment reopens the same list.
		outState.putInt("list_id", list._id);
		super.onSaveInstanceState(outState);
	}

	/**
	 * The name is set as both text and summary because the value is not shown in the summary
	 * automatically.
	 */
	private static void setListName(MetaEditTextPreference edit, String listName) {
		edit.setText(listName);
		edit.setSummary(listName);
	}
}
