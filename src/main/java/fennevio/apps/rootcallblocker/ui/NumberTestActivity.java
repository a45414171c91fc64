/*
 * Runs a number tester: it takes a phone number and an optional message text, checks them against
 * every entry list and shows, per list, whether a call and a message from that number would be let
 * through or blocked. The number comes from the typed field, a contacts browser result, the
 * launching intent's extras or saved state, and runTest does the matching off the UI thread. Each
 * list yields one TestRow; after sorting, the first row is removed and set as the override of
 * every other row. InfoRenderer then draws each remaining row, using the override row's results in
 * place of the row's own when that row matched an entry and the list does not ignore exceptions.
 */
package fennevio.apps.rootcallblocker.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.ui.base.BaseContentActivity;
import fennevio.apps.rootcallblocker.ui.renderers.SelectableRenderer;
import fennevio.apps.rootcallblocker.ui.widgets.ContactNumberAutoCompleteTextView;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import fennevio.apps.rootcallblocker.utils.AppUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import tiny.lib.log.Logger;
import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.annotations.ViewId;
import tiny.lib.misc.app.AdapterHost;
import tiny.lib.misc.app.FilterableListAdapter;
import tiny.lib.misc.app.ViewHolderBase;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.utils.BackgroundExecutor;
import tiny.lib.misc.utils.BackgroundTask;
import tiny.lib.misc.utils.IntentUtils;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.misc.collect.fluent.FluentFunctions;
import tiny.lib.misc.collect.fluent.FluentList;
import tiny.lib.phone.call.CallAction;
import tiny.lib.phone.contacts.NumberUtils;

@LayoutId("R.layout.number_test_fragment")
public class NumberTestActivity extends BaseContentActivity {

    @ViewId("R.id.numberText")
    private ContactNumberAutoCompleteTextView numberText;
    @ViewId("R.id.testButton")
    private Button testButton;

    @ViewId("R.id.smsText")
    private EditText smsText;

    @ViewId("R.id.browseButton")
    private Button browseButton;

    private InputMethodManager inputMethodManager;

    /**
     * No extras are added, so onCreate finds no number and no test runs until the user starts one.
     */
    public static Intent newIntent() {
        return IntentUtils.createIntent(NumberTestActivity.class).setAction(null);
    }

    /**
     * The two extra keys are the ones onCreate reads, so the activity opens with both fields
     * filled and runs the test at once.
     */
    public static Intent newIntentWithExtras(String number, String message) {
        return IntentUtils.createIntent(NumberTestActivity.class)
                .setAction(null)
                .putExtra("extra_number", number)
                .putExtra("item_body", message);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The icon works as a back button and just finishes the activity.
        if (actionBar != null) {
            actionBar.setIcon(R.drawable.ic_action_bar_logo);
            actionBar.setBackButtonVisible(true);
            actionBar.setIconClickable(true);
            actionBar.setTitle(R.string.number_tester);
            actionBar.setOnIconClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NumberTestActivity.this.finish();
                }
            });
        }

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        numberText.setImeOptions(EditorInfo.IME_ACTION_GO);
        // Pressing Go on the keyboard takes the same path as tapping the test button; every editor
        // action is reported as handled.
        numberText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_GO == actionId)
                    onClick(testButton);
                return true;
            }
        });

        // Saved state wins over the intent, so a recreated activity re-runs the last test rather
        // than the one it was launched with; both use the same keys.
        final String number = savedInstanceState == null ? getIntent().getStringExtra("extra_number") : savedInstanceState
                .getString("extra_number");
        String message = savedInstanceState == null ? getIntent().getStringExtra("item_body") : savedInstanceState
                .getString("item_body");
        // Without a number nothing runs; a missing message becomes "" so keyword matching always
        // gets a string.
        if (number != null) {
            numberText.setText(number);
            smsText.setText(message);
            // The keyboard is hidden because results are produced right away and the list should
            // be visible.
            inputMethodManager.hideSoftInputFromWindow(numberText.getWindowToken(), 0);
            inputMethodManager.hideSoftInputFromWindow(smsText.getWindowToken(), 0);
            runTest(number, message == null ? "" : message);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // State is only saved for a non-empty number, which matches the rule in onCreate that an
        // absent number means no automatic test.
        final String number = numberText.getText().toString();
        if (StringUtils.isNotEmpty(number)) {
            outState.putString("extra_number", number);
            outState.putString("item_body", smsText.getText().toString());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // request code used when opening the contacts browser
            case 0xFF01: {
                if (resultCode == RESULT_OK) {
                    final List<Entry> entries = ContactsBrowser.parseResult(data);
                    // Only the first returned entry is used; any further selections are ignored.
                    if (entries.size() > 0) {
                        final Entry entry = entries.get(0);
                        numberText.setTextUnFiltered(entry.entryNumber);
                    }
                    // The browser result may also carry a message body under the same key used for
                    // launch extras.
                    String sms = data.getStringExtra("item_body");
                    if (sms != null) {
                        smsText.setText(sms);
                    }
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onClick(View view) {

        if (browseButton == view) {
            // The password hash is handed to the contacts browser along with the page intent.
            startActivityForResult(
                    ContactsBrowser.createPageIntent(0, false, 0, 6)
                            .putExtra("password", AppConfig.getPasswordHash()), 0xFF01
            );
        } else if (testButton == view) {
            final String number = numberText.getText().toString();
            final String message = smsText.getText().toString();
            // An empty number field does nothing; an empty message is still tested.
            if (StringUtils.isNotEmpty(number))
                runTest(number, message);
        }

        // The base handler still sees every click, including the two handled here.
        super.onClick(view);
    }

    /**
     * Works on a background thread and only touches views through onUiThread, so the database
     * lists can be scanned without blocking the UI.
     */
    private void runTest(final String number, final String smsBody) {

        BackgroundExecutor.execute(new BackgroundTask() {

            @Override
            public void run() {
                // All lists are matched against the same normalized form, so formatting
                // differences in the typed number do not change the result.
                final String normalizedNumber = NumberUtils.normalize(number);
                final FluentList rows = DataFactory.instance.entryLists.map(new FluentFunctions.Mapper() {
                    @Override
                    public Object map(Object item) {
                        final EntryList list = (EntryList) item;
                        final TestRow row = new TestRow();
                        row.list = list;
                        row.number = normalizedNumber;

                        // Both the normalized number and its toMinMatch form are passed; a null
                        // result means this list has no entry for the number.
                        final Entry entry = list.findMatchingEntry(normalizedNumber, NumberUtils.toMinMatch(normalizedNumber));
                        row.entry = entry;

                        // list types: 0 - black list, 1 - white list, 2 - exceptions
                        switch (list.listType) {
                            case 0: {
                                // Black list: a number not on it is allowed; a listed number uses
                                // its own call handling when it overrides, otherwise the list's.
                                // For example, a listed entry without an override on a list whose
                                // handling blocks yields the list's block action.
                                row.callResult = (entry == null ? CallAction.Allow :
                                        entry.hasOverrideCallHandling() ? CallAction.fromCode(entry.callHandling)
                                                : CallAction
                                                .fromCode(list.callHandling));
                                break;
                            }
                            case 1: {
                                // White list: any number not on it gets the list's handling, while
                                // a listed number gets the entry's handling.
                                row.callResult = (entry == null ? CallAction.fromCode(list.callHandling) : CallAction
                                        .fromCode(entry.callHandling));
                                break;
                            }
                            case 2: {
                                // Exceptions: only a listed number gets a result other than Allow,
                                // taken from the entry.
                                row.callResult = entry == null ? CallAction.Allow : CallAction.fromCode(entry.callHandling);
                                break;
                            }
                            default: {
                                row.callResult = CallAction.Allow;
                            }
                        }

                        // Stays null, so a ContentRule carries no keyword unless a keyword index
                        // is returned.
                        String matchContent = null;
                        final Entry currentEntry = row.entry;
                        final String sms = smsBody;
                        switch (list.listType) {
                            case 0: {
                                // A black list acts only on the numbers it holds, as
                                // EntryList.processEvent does: any other message gets through.
                                if (currentEntry == null) {
                                    row.messageResult = new EntryList.ContentRule(null, false, false);
                                    break;
                                }
                                // Each message setting comes from the entry only when it overrides
                                // message handling; otherwise all three come from the list, so
                                // blocking, content blocking and keywords always come from the
                                // same source.
                                final boolean messageBlocking = currentEntry == null
                                        || !currentEntry.hasOverrideMessageHandling() ? list.messageBlocking
                                        : currentEntry.messageBlocking;
                                final boolean contentBlocking = currentEntry == null
                                        || !currentEntry.hasOverrideMessageHandling() ? list.messageBlockingByContent
                                        : currentEntry.messageBlockingByContent;

                                final List<String> keywords = currentEntry == null
                                        || !currentEntry.hasOverrideMessageHandling() ? list.messageContentKeywords
                                        : currentEntry.messageContentKeywords;
                                // The Integer is a keyword index, negative when none matched; a
                                // non-negative index picks the matched keyword out of the same
                                // list that was passed in.
                                Pair<Integer, Boolean> result = EntryList.matchContentKeywords(sms, messageBlocking,
                                        contentBlocking, keywords);
                                // The arguments are the matched keyword or null, the Boolean from
                                // matching, and whether an index came back; bindItemView reads
                                // pattern and matched from the result.
                                row.messageResult = new EntryList.ContentRule((result.first >= 0 ? keywords.get(result.first)
                                        : matchContent),
                                        result.second, result.first >= 0);
                                break;
                            }
                            case 1: {
                                // White list: a listed number is judged by the entry's message
                                // settings, without checking for an override, and any other number
                                // by the list's.
                                if (currentEntry != null) {
                                    Pair<Integer, Boolean> result = EntryList.matchContentKeywords(sms, currentEntry.messageBlocking,
                                            currentEntry.messageBlockingByContent, currentEntry.messageContentKeywords);
                                    row.messageResult = new EntryList.ContentRule((result.first >= 0 ? currentEntry.messageContentKeywords
                                            .get(result.first) : matchContent), result.second, result.first >= 0);
                                } else {
                                    Pair<Integer, Boolean> result = EntryList.matchContentKeywords(sms, list.messageBlocking, list.messageBlockingByContent,
                                            list.messageContentKeywords);
                                    row.messageResult = new EntryList.ContentRule((result.first >= 0 ? list.messageContentKeywords
                                            .get(result.first) : matchContent), result.second, result.first >= 0);
                                }
                                break;
                            }
                            case 2: {
                                // Exceptions: only a listed number gets a message rule; others get
                                // an empty rule with nothing matched.
                                if (currentEntry != null) {
                                    Pair<Integer, Boolean> result = EntryList.matchContentKeywords(sms, currentEntry.messageBlocking,
                                            currentEntry.messageBlockingByContent, currentEntry.messageContentKeywords);
                                    row.messageResult = new EntryList.ContentRule((result.first >= 0 ? currentEntry.messageContentKeywords
                                            .get(result.first) : matchContent), result.second, result.first >= 0);
                                } else {
                                    row.messageResult = new EntryList.ContentRule(null, false, false);
                                }
                                break;
                            }
                            default:
                                row.messageResult = new EntryList.ContentRule(null, false, false);
                        }

                        return row;
                    }
                });

                // exceptions list first, then the default list, then by name
                Collections.sort(rows, new Comparator<TestRow>() {
                    @Override
                    public int compare(TestRow o1, TestRow o2) {
                        try {
                            // Exceptions-type lists come first, then the list whose id is the
                            // default active list, then the rest by name. For example, lists
                            // "Work" and "Family", neither special, sort as "Family", "Work".
                            if (o1.list.listType == 2) {
                                return -1;
                            }
                            if (o2.list.listType == 2) {
                                return 1;
                            }
                            if (o1.list._id == AppConfig.getDefaultActiveListId()) {
                                return -1;
                            }
                            if (o2.list._id == AppConfig.getDefaultActiveListId()) {
                                return 1;
                            }
                            return o1.list.listName.compareTo(o2.list.listName);

                        } catch (Exception e) {
                            Logger.d("NumberTestActivity", "compare()", e);
                            return 0;
                        }
                    }
                });

                // The first row after sorting is the reference for the rest and is taken out, so
                // it is not shown in the results.
                final TestRow top = (TestRow) rows.get(0);
                rows.remove(0);

                // Every shown row gets the same reference row, so the renderer can read
                // row.override without a null check.
                rows.forEach(new FluentFunctions.Consumer() {
                    @Override
                    public void accept(Object item) {
                        ((TestRow) item).override = top;
                    }
                });

                onUiThread(new Runnable() {

                    /* (non-Javadoc)
                     * @see java.lang.Runnable#run()
                     */
                    @Override
                    public void run() {
                        // The adapter has to be set on the UI thread; a new adapter replaces the
                        // previous test's results.
                        getListView().setAdapter(new FilterableListAdapter(NumberTestActivity.this, rows, new InfoRenderer()));
                    }
                });

            }
        });
    }

    /**
     * Draws a TestRow as two coloured status lines, one for calls and one for messages, naming the
     * list that decided each.
     */
    static final class InfoRenderer extends SelectableRenderer {

        private final int allowedColor;
        private final int blockedColor;

        private final String callLabel;
        private final String messageLabel;
        private final String callAllowedLabel;
        private final String callBlockedLabel;
        private final String messageAllowedLabel;
        private final String messageBlockedLabel;

        private final String byLabel;

        private final String whiteListLabel;
        private final String blackListLabel;

        private final String exceptionsLabel;

        private final String rawNumberLabel;
        private final String notFoundLabel;
        private final String inLabel;
        private final String wordLabel;

        /**
         * Labels are read once from the application context and reused for every bound row.
         */
        public InfoRenderer() {
            allowedColor = AppContext.instance.getResources().getColor(R.color.allowed_item_color);
            blockedColor = AppContext.instance.getResources().getColor(R.color.blocked_item_color);

            callLabel = AppContext.instance.getString(R.string.tester_call);
            messageLabel = AppContext.instance.getString(R.string.tester_message);
            callAllowedLabel = AppContext.instance.getString(R.string.tester_call_allowed);
            callBlockedLabel = AppContext.instance.getString(R.string.tester_call_blocked);
            messageAllowedLabel = AppContext.instance.getString(R.string.tester_message_allowed);
            messageBlockedLabel = AppContext.instance.getString(R.string.tester_message_blocked);

            byLabel = AppContext.instance.getString(R.string.tester_by);
            whiteListLabel = AppContext.instance.getString(R.string.tester_white_list);
            blackListLabel = AppContext.instance.getString(R.string.tester_black_list);

            exceptionsLabel = AppContext.instance.getString(R.string.tester_exceptions_list);
            rawNumberLabel = AppContext.instance.getString(R.string.tester_entry_raw_number);
            notFoundLabel = AppContext.instance.getString(R.string.tester_not_found);

            inLabel = AppContext.instance.getString(R.string.tester_in);
            wordLabel = AppContext.instance.getString(R.string.tester_word);
        }

        /**
         * Reuses the entry-list item layout: bindItemView writes the call line into tvListType and
         * the message line into tvEntriesCount.
         */
        @LayoutId("R.layout.base_entry_list_item")
        static class ViewHolder extends ViewHolderBase {
            @ViewId("R.id.tvListType")
            TextView tvListType;
            @ViewId("R.id.tvListName")
            TextView tvListName;
            @ViewId("R.id.tvEntriesCount")
            TextView tvEntriesCount;
            @ViewId("R.id.flIsActive")
            View flIsActive;

            ViewHolder(AdapterHost m, ViewGroup parent) {
                super(m, parent);
            }
        }

        @Override
        public final void bindItemView(AdapterHost host, Object i, int position, View v, int itemFlags, int itemState) {

            final TestRow row = (TestRow) i;
            try {

                final ViewHolder holder = (ViewHolder) ViewHolder.fromView(v);

                // The marker shows only on the row whose list is the currently active list.
                holder.flIsActive.setVisibility(row.list._id == AppConfig.getActiveListId() ? View.VISIBLE : View.GONE);
                holder.tvListName.setText(row.list.listName);

                SpannableStringBuilder sb = new SpannableStringBuilder();

                // The reference row's call result replaces this row's own when the reference row
                // matched an entry and this list does not ignore exceptions; the message result
                // below follows the same rule.
                final CallAction callResult = row.override.entry != null && !row.list.ignoreExceptions ? row.override.callResult
                        : row.callResult;
                final boolean callAllowed = callResult == CallAction.Allow;
                // When the call is blocked, the handling name is lower-cased and added in
                // parentheses, giving for example "label (name)".
                final String callHandlingDesc = callAllowed ? callBlockedLabel
                        : String.format("%s (%s)", callBlockedLabel, AppUtils.getCallHandlingName(callResult).toLowerCase(Locale.getDefault()));
                final EntryList.ContentRule messageResult = row.override.entry != null && !row.list.ignoreExceptions ? row.override.messageResult
                        : row.messageResult;
                appendEntryStatus(true, sb, row, !callAllowed, callLabel, callAllowedLabel, callHandlingDesc, null);
                holder.tvListType.setText(sb);

                // The same builder is reused for the message line, so both its text and its spans
                // are cleared first and the second line starts at offset 0 like the first.
                sb.clear();
                sb.clearSpans();
                // For messages, matched decides blocked or allowed, and the pattern, if any, is
                // shown as the keyword.
                appendEntryStatus(false, sb, row, messageResult.matched, messageLabel, messageAllowedLabel, messageBlockedLabel,
                        messageResult.pattern);
                holder.tvEntriesCount.setText(sb);

            } catch (Exception e) {
                Logger.d("NumberTestActivity", "onFillView()", e);
            }
        }

        @Override
        public final View newView(AdapterHost m, Object i, ViewGroup parent, int position) {
            // The holder is created with the view, and bindItemView gets it back through
            // ViewHolder.fromView.
            return new ViewHolder(m, parent).rootView;
        }

        /**
         * Appends the label for the list's type; a type other than 0, 1 or 2 appends nothing.
         */
        private void appendListName(SpannableStringBuilder spannable, EntryList list) {
            if (list.listType == 0)
                spannable.append(blackListLabel);
            else if (list.listType == 1)
                spannable.append(whiteListLabel);
            else if (list.listType == 2)
                spannable.append(exceptionsLabel);

        }

        /**
         * Builds "prefix status: detail." where detail names the deciding entry, the matched
         * keyword and, when the reference row decided, the list it came from; if no entry decided,
         * it says not found plus the list type. Returns the same builder it was given.
         */
        private SpannableStringBuilder appendEntryStatus(boolean isCall, SpannableStringBuilder spannable, TestRow row, boolean blocked, String prefix,
                                                         String allowedLabel, String blockedLabel, String keyword) {

            // Must use the same test as bindItemView, so the detail names the entry whose result
            // was actually shown.
            final boolean overrideEntryFound = row.override.entry != null && !row.list.ignoreExceptions;
            final StringBuilder sb = new StringBuilder(prefix).append(" ").append(blocked ? blockedLabel : allowedLabel);

            // The builder is new or cleared when this is called, so start is 0 and the span covers
            // just the prefix and status label.
            int start = spannable.length();
            spannable.append(sb.toString());
            // dark red when blocked, dark green when allowed
            spannable.setSpan(new ForegroundColorSpan(blocked ? 0xFF660000 : 0xFF006600), start, sb.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            // The entry shown is the reference row's when it overrides, otherwise this row's own,
            // which may be null.
            final Entry currentEntry = (overrideEntryFound ? row.override : row).entry;
            spannable.append(": ");

            if (currentEntry != null) {
                final String desc = currentEntry != null ? currentEntry.getTypeDescription() : rawNumberLabel;
                final String entryTypeDesc = desc != null ? desc : rawNumberLabel;
                // Entries of type 0 also show the contact name, or the raw number when the name is
                // empty.
                if (currentEntry != null && currentEntry.entryType == 0) {
                    spannable.append(entryTypeDesc.toLowerCase(Locale.getDefault())).append(": ")
                            .append(StringUtils.isEmpty(currentEntry.entryName) ? currentEntry.entryNumber : currentEntry.entryName);
                } else
                    spannable.append(entryTypeDesc.toLowerCase(Locale.getDefault()));

                if (keyword != null) {
                    spannable.append(", ").append(wordLabel).append(": ").append(keyword);
                }

                // Naming the source list is skipped on exceptions-type rows.
                if (overrideEntryFound && row.list.listType != 2) {
                    spannable.append(" ").append(inLabel).append(" ");
                    appendListName(spannable, row.override.list);
                }

            } else {
                spannable.append(notFoundLabel).append(" ");
                appendListName(spannable, row.list);
            }
            spannable.append(".");

            // mark entries that override the list's own handling
            if (row.entry != null) {
                if (isCall && row.entry.hasOverrideCallHandling())
                    spannable.insert(0, "*");
                else if (!isCall && row.entry.hasOverrideMessageHandling())
                    spannable.insert(0, "*");
            }
            return spannable;
        }
    }

    /**
     * One row per entry list: the normalized number, the matched entry or null, and the computed
     * call and message results.
     */
    static final class TestRow {
        String number;
        EntryList list;
        Entry entry;
        CallAction callResult;
        EntryList.ContentRule messageResult;
        /**
         * Set to the reference row for every row that is displayed; the reference row itself keeps
         * null and is not shown.
         */
        public TestRow override;
    }

}
