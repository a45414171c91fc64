/*
 * Holds one rule of a list in the entries table and decides whether a phone number matches it.
 * entryType selects the test in matches and the text from getTypeDescription. onBeforeSave derives
 * rawNumber, minMatch, wildCardCode, sortKey and the keyword JSON from the editable fields.
 * onLoaded turns the JSON back into messageContentKeywords, and repairs rawNumber when
 * AppConfig.repairEntries is set. The override and firstOverride bit masks record which settings
 * the entry overrides, and applyListTypeDefaults reads the owning list through DataFactory to
 * reset handling fields by list type.
 */
package fennevio.apps.rootcallblocker.db.objects;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import fennevio.apps.rootcallblocker.utils.ContactHelper;
import fennevio.apps.rootcallblocker.utils.NumberMatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

import tiny.lib.log.Logger;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.phone.call.CallAction;
import tiny.lib.phone.contacts.NumberUtils;
import tiny.lib.phone.utils.PhoneBookUtils;
import tiny.lib.sorm.PersistentDbObject;
import tiny.lib.sorm.annotations.Column;
import tiny.lib.sorm.annotations.Index;
import tiny.lib.sorm.annotations.IndexColumn;
import tiny.lib.sorm.annotations.Indexes;
import tiny.lib.sorm.annotations.Table;

@Table(name = "entries")
@Indexes(indexes = {
        @Index(name = "entries_index", columns = @IndexColumn(name = Entry._listId)),
        @Index(name = "entries_lookup_index", columns = @IndexColumn(name = Entry._minMatch)),
        @Index(name = "entries_wildcard_index", columns = @IndexColumn(name = Entry._wildCardCode)),
        @Index(name = "entries_type_index", columns = @IndexColumn(name = Entry._entryType)),
        @Index(name = "entries_name_index", columns = @IndexColumn(name = Entry._entryName)),
        @Index(name = "entries_sortKey_index", columns = @IndexColumn(name = Entry._sortKey))
})
public class Entry extends PersistentDbObject {
    private static final String TAG = "Entry";
    public static final int FLAG_OVERRIDE_NOTIFY = 1;
    public static final int FLAG_OVERRIDE_LOG = 2;
    public static final int FLAG_OVERRIDE_MESSAGE_HANDLING = 4;
    public static final int FLAG_OVERRIDE_CALL_HANDLING = 8;
    public static final int FLAG_OVERRIDE_AUTO_REPLY = 16;
    // Equals 31, the OR of all five flags, so every override bit is set.
    public static final int FLAG_OVERRIDE_MASK = FLAG_OVERRIDE_AUTO_REPLY |
            FLAG_OVERRIDE_MESSAGE_HANDLING | FLAG_OVERRIDE_CALL_HANDLING |
            FLAG_OVERRIDE_LOG | FLAG_OVERRIDE_NOTIFY;

    // Stored in entryType; matches, onBeforeSave and getTypeDescription switch on these values,
    // and a value outside 0 to 6 matches nothing.
    public static final int TYPE_NUMBER = 0;
    public static final int TYPE_GROUP = 1;
    public static final int TYPE_WILDCARD = 2;
    public static final int TYPE_EXISTS_IN_CONTACTS = 3;
    public static final int TYPE_NOT_EXISTS_IN_CONTACTS = 4;
    public static final int TYPE_UNKNOWN = 5;
    public static final int TYPE_WITH_LETTERS = 6;

    // Regular expressions used by onBeforeSave: a literal '*', a literal '#', and any single
    // character that is neither.
    public static final String SOME = "\\*";
    public static final String ONE = "\\#";
    public static final String SOME_AND_ONE = "[^*#]";

    // Column names, referenced by the index annotations above.
    public static final String _listId = "listId";
    public static final String _entryType = "entryType";
    public static final String _entryName = "entryName";
    public static final String _minMatch = "minMatch";
    public static final String _wildCardCode = "wildCardCode";
    public static final String _sortKey = "sortKey";

    @Column
    public int listId;

    // Read together with entryName for group matching, and shown as the account in a group's
    // description, where null is shown as the none string.
    @Column
    public String accountName = null;

    /**
     * @see Entry#TYPE_NUMBER
     */
    @Column
    public int entryType;

    @Column
    public int override = 0; // See FLAG_* constants for individual flags

    @Column
    public int firstOverride = 0; // See FLAG_* constants for individual flags

    /**
     * @see tiny.lib.phone.call.CallAction
     */
    @Column
    public int callHandling = CallAction.Hangup.code;

    @Column
    public boolean messageBlocking = false;

    @Column
    public boolean loggingCalls = true;

    @Column
    public boolean loggingMessages = true;

    @Column
    public boolean notificationCalls = true;

    @Column
    public boolean notificationMessages = true;

    @Column
    public boolean autoReply = false;

    @Column
    public String autoReplyText = "";

    @Column
    public boolean messageBlockingByContent = false;

    @Column(masked = true, masker = NumberUtils.TextMasker.class)
    public String entryName;

    @Column(masked = true, masker = NumberUtils.TextMasker.class)
    public String entryNumber;

    // Not a column; onBeforeSave stores it as JSON in messageContentKeywordsText and onLoaded
    // rebuilds it.
    public List<String> messageContentKeywords = null;

    @Column(masked = true, masker = NumberUtils.TextMasker.class)
    public String messageContentKeywordsText;

    @Column(masked = true, masker = NumberUtils.TextMasker.class)
    public String sortKey;

    // Derived from rawNumber for number entries and indexed for lookups.
    @Column
    public String minMatch;

    // One code per entry type, or for wildcard entries one digit per character of entryNumber; set
    // in onBeforeSave.
    @Column
    public String wildCardCode;

    @Column(masked = true, masker = NumberUtils.TextMasker.class)
    public String rawNumber;

    // Number entries compare against rawNumber, so rawNumber has to have been filled by
    // onBeforeSave or by the repair in onLoaded. An unrecognised entryType never matches.
    public final boolean matches(String toNumber) {
        switch (entryType) {
            case Entry.TYPE_GROUP:
                return ContactHelper.isInContactGroup(toNumber, accountName, entryName);
            case Entry.TYPE_NUMBER:
                return NumberUtils.isSameNumber(rawNumber, toNumber);
            case Entry.TYPE_EXISTS_IN_CONTACTS:
                return PhoneBookUtils.lookUpNameByNumber(toNumber) != null;
            case Entry.TYPE_NOT_EXISTS_IN_CONTACTS:
                return PhoneBookUtils.lookUpNameByNumber(toNumber) == null;
            case Entry.TYPE_WILDCARD:
                return NumberMatcher.matchesWildcard(toNumber, entryNumber);
            case Entry.TYPE_UNKNOWN:
                // Matches only the literal strings "-1" and "-2"; toNumber must not be null here,
                // as compareTo is called on it.
                return toNumber.compareTo("-1") == 0 || toNumber.compareTo("-2") == 0;
            case Entry.TYPE_WITH_LETTERS:
                // True for any text that NumberUtils.isPhoneNumber rejects.
                return !NumberUtils.isPhoneNumber(toNumber);
            default:
                return false;
        }
    }

    // Runs before each save and rebuilds the derived columns from entryType, entryNumber,
    // entryName and messageContentKeywords, so code that changes those fields must save to keep
    // the columns in step.
    @Override
    public final void onBeforeSave() {
        super.onBeforeSave();
        Logger.debug(TAG, "beforeStore()");
        // Other types keep whatever rawNumber and minMatch they already had.
        if (entryType == Entry.TYPE_NUMBER) {
            rawNumber = NumberUtils.toRawNumber(entryNumber);
            minMatch = NumberUtils.toMinMatch(rawNumber);
        }
        if (messageContentKeywords != null && messageContentKeywords.size() > 0) {
            // For example, the keywords win and prize are stored as ["win","prize"].
            messageContentKeywordsText = new JSONArray(messageContentKeywords).toString();
        } else {
            // An empty keyword list is stored as null, and onLoaded turns that back into an empty
            // list.
            messageContentKeywordsText = null;
        }

        // There is no default case, so an entryType outside these cases keeps its previous
        // wildCardCode.
        switch (entryType) {
            case Entry.TYPE_NUMBER:
                wildCardCode = "5";
                break;
            case Entry.TYPE_WITH_LETTERS:
                wildCardCode = "01";
                break;
            case Entry.TYPE_NOT_EXISTS_IN_CONTACTS:
            case Entry.TYPE_EXISTS_IN_CONTACTS:
                wildCardCode = "3";
                break;
            case Entry.TYPE_UNKNOWN:
                wildCardCode = "5";
                break;
            case Entry.TYPE_GROUP:
                wildCardCode = "4";
                break;
            case Entry.TYPE_WILDCARD:
                if (entryNumber != null) {
                    // Order matters: other characters become 2 first, then '#' becomes 1 and '*'
                    // becomes 0; if the first step ran last, it would turn those 1s and 0s into
                    // 2s. For example, "+1*#5" gives "22*#2", then "22*12", then "22012".
                    wildCardCode = entryNumber.replaceAll(Entry.SOME_AND_ONE, "2")
                            .replaceAll(Entry.ONE, "1").replaceAll(Entry.SOME, "0");
                } else {
                    wildCardCode = "5";
                }
                break;
        }

        if (StringUtils.isNotEmpty(entryName)) {
            sortKey = entryName.toLowerCase(Locale.getDefault());
        } else if (StringUtils.isEmpty(entryNumber)) {
            // Returning here skips the charAt(0) below, which would throw on an empty key, and
            // also skips the debug log.
            sortKey = "";
            return;
        } else {
            sortKey = entryNumber.toLowerCase(Locale.getDefault());
        }

        // Entries starting with a digit or '+' sort after named ones
        char firstChar = sortKey.charAt(0);
        if (Character.isDigit(firstChar) || firstChar == '+') {
            sortKey = "\uffff" + sortKey;
        }
        Logger.debug(TAG, "setSortKey(): %s", NumberUtils.mask(sortKey));
    }

    // Runs after a row is loaded. When AppConfig.repairEntries is set, it rebuilds rawNumber and
    // minMatch for number entries that were saved without them, and it turns the stored JSON back
    // into the keyword list.
    @Override
    public final void onLoaded() {
        super.onLoaded();
        if (AppConfig.repairEntries && StringUtils.isEmpty(rawNumber) && entryType == Entry.TYPE_NUMBER) {
            rawNumber = NumberUtils.toRawNumber(entryNumber);
            minMatch = NumberUtils.toMinMatch(rawNumber);
        }
        if (StringUtils.isNotEmpty(messageContentKeywordsText)) {
            messageContentKeywords = new ArrayList<String>();
            try {
                JSONArray phrases = new JSONArray(messageContentKeywordsText);
                // On a JSONException the stack trace is printed, and the list keeps the strings
                // parsed before the error.
                for (int i = 0; i < phrases.length(); ++i) {
                    messageContentKeywords.add(phrases.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Collections.emptyList is immutable, so code that adds keywords to a loaded entry
            // without any must first assign a new list.
            messageContentKeywords = Collections.emptyList();
        }
    }

    // Returns null for number entries and unrecognised types; a group shows entryNumber and the
    // account, with the none string when accountName is null.
    public final String getTypeDescription() {
        switch (entryType) {
            case Entry.TYPE_GROUP:
                String typeFormat = AppContext.context.getString(R.string.desc_type_group_format);
                String account = accountName;
                if (account == null)
                    account = AppContext.context.getString(R.string.none);
                return String.format(typeFormat, entryNumber, account);
            case Entry.TYPE_NUMBER://Normal Number in this list
                return null;
            case Entry.TYPE_EXISTS_IN_CONTACTS:
                return AppContext.context.getResources().getString(R.string.exist_in_contacts);
            case Entry.TYPE_NOT_EXISTS_IN_CONTACTS:
                return AppContext.context.getResources().getString(R.string.not_exist_in_contacts);
            case Entry.TYPE_UNKNOWN:
                return AppContext.context.getResources().getString(R.string.unknown);
            case Entry.TYPE_WILDCARD:
                return String.format(AppContext.context.getString(R.string.desc_type_other_format), entryNumber);
            case Entry.TYPE_WITH_LETTERS:
                return AppContext.context.getResources().getString(R.string.number_with_letters);
            default:
                return null;
        }
    }

    public final void setOverrideFlags(int flags, boolean enable) {
        // Sets or clears the given bits; override ^ (override & flags) clears exactly the bits
        // present in both. With override 13 and flags 6, enabling gives 15 and disabling gives 9.
        override = enable ? override | flags : override ^ (override & flags);
    }

    // Only sets bits; nothing in this class clears firstOverride.
    public final void addFirstOverrideFlags(int flags) {
        firstOverride |= flags;
    }

    public final boolean hasOverrideAutoReply() {
        return (override & FLAG_OVERRIDE_AUTO_REPLY) != 0;
    }

    public final boolean hasOverrideMessageHandling() {
        return (override & FLAG_OVERRIDE_MESSAGE_HANDLING) != 0;
    }

    public final boolean hasOverrideCallHandling() {
        return (override & FLAG_OVERRIDE_CALL_HANDLING) != 0;
    }

    public final boolean hasOverrideLog() {
        return (override & FLAG_OVERRIDE_LOG) != 0;
    }

    public final boolean hasOverrideNotify() {
        return (override & FLAG_OVERRIDE_NOTIFY) != 0;
    }

    public final boolean hasFirstOverrideCallHandling() {
        return (firstOverride & FLAG_OVERRIDE_CALL_HANDLING) != 0;
    }

    public final boolean isUserList() {
        // Looks up the owning list through DataFactory; a missing list gives false, and only
        // listType 0 counts as a user list.
        final EntryList list = DataFactory.Holder.instance.entryLists.getById(listId);
        return list != null && list.listType == 0;
    }

    public final boolean isNumberEntry() {
        // Wildcard entries count as number entries here, unlike in onBeforeSave, where only
        // TYPE_NUMBER gets rawNumber.
        return entryType == Entry.TYPE_NUMBER || entryType == Entry.TYPE_WILDCARD;
    }

    public final void applyListTypeDefaults() {
        // Resets handling fields only for list types 1 and 2; any other type, or a missing list,
        // leaves the entry unchanged apart from a debug log.
        final EntryList list = DataFactory.Holder.instance.entryLists.getById(listId);
        if (list != null) {
            final int listType = list.listType;
            Logger.debug("Entry.setTypeDefaults", "listType = %s", listType);

            switch (listType) {
                case 1:
                    this.callHandling = CallAction.Allow.code;
                    this.messageBlocking = false;

                    this.loggingCalls = true;
                    this.loggingMessages = true;
                    this.notificationCalls = true;
                    this.notificationMessages = true;
                    this.autoReply = false;
                    this.autoReplyText = "";
                    return;
                case 2:
                    this.callHandling = CallAction.Allow.code;
                    this.messageBlocking = false;
                    // Type 2 differs from type 1 only here: it marks every setting as overridden,
                    // while type 1 leaves override as it was.
                    override = Entry.FLAG_OVERRIDE_MASK;
                    this.loggingCalls = true;
                    this.loggingMessages = true;
                    this.notificationCalls = true;
                    this.notificationMessages = true;

                    this.autoReply = false;
                    this.autoReplyText = "";
                    return;
            }
        } else {
            Logger.debug("Entry.setTypeDefaults", "list = null");
        }
    }
}
