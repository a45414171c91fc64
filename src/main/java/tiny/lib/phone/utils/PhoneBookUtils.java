/*
 * Wraps Android content-provider queries for contacts, phone numbers, contact groups, the call
 * log, SMS, MMS and conversation threads, all through the shared AppContext.context resolver. Most
 * methods catch any exception, log it through Logger and return null, so callers must null-check
 * the cursor; several also move the cursor to its first row before returning it. Phone queries
 * funnel through queryPhones, which fixes the projection and default sort; searchPhones builds its
 * selection with QueryBuilder, and createContactSource maps a display mode onto searchPhones. The
 * cursor-source classes in this package call these methods, and getDefaultPhotoBitmap caches one
 * shared placeholder image.
 */
package tiny.lib.phone.utils;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.support.annotation.Nullable;

import java.util.Locale;
import java.util.regex.Pattern;

import tiny.lib.log.Logger;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.utils.BitmapUtils;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.phone.Res;
import tiny.lib.phone.contacts.Contact;
import tiny.lib.phone.contacts.provider.BaseContact;
import tiny.lib.phone.contacts.provider.CursorContact;
import tiny.lib.sorm.QueryBuilder;
import tiny.lib.sorm.QueryBuilder.Clause;
import tiny.lib.sorm.QueryBuilder.Operator;
import tiny.lib.sorm.QueryBuilder.Selection;
import tiny.lib.sorm.cursor.CursorSource;
import tiny.lib.sorm.cursor.DataSource;
import tiny.lib.sorm.cursor.DataSourceFactory;

public final class PhoneBookUtils {

	/**
	 * Holds provider URIs for SMS, MMS and canonical addresses, plus MMS address-parsing patterns;
	 * the column interfaces add nothing beyond what BaseColumns supplies.
	 */
	public static final class ProviderUris {

		public static final class SmsUris implements BaseColumns {

			public static final Uri CONTENT_URI = Uri.parse("content://sms");
		}

		public static final class MmsUris implements MmsColumns
		{
			public static final Uri CONTENT_URI = Uri.parse("content://mms");
			public static final Uri REPORT_REQUEST_URI = Uri.withAppendedPath(
					CONTENT_URI, "report-request");
			public static final Uri REPORT_STATUS_URI = Uri.withAppendedPath(
					CONTENT_URI, "report-status");
			/**
			 * Matches a form such as "Office" <12345>: group 1 is the name with its quotes kept,
			 * and group 2 is the text inside the angle brackets. An unquoted name keeps its
			 * trailing spaces in group 1, because the greedy character class consumes them before
			 * the less-than sign.
			 */
			public static final Pattern NAME_ADDRESS_PATTERN = Pattern
					.compile("\\s*(\"[^\"]*\"|[^<>\"]+)\\s*<([^<>]+)>\\s*");
			/**
			 * Group 1 is the text between one pair of double quotes, so "Office" yields Office;
			 * escaped quotes inside are not recognised.
			 */
			public static final Pattern QUOTED_NAME_PATTERN = Pattern
					.compile("\\s*\"([^\"]*)\"\\s*");
		}

		public static final class CanonicalAddressUris implements
				CanonicalAddressColumns {
			/**
			 * Private, yet reachable from PhoneBookUtils code; getSmsDraftsCursor tries this
			 * plural path first and the singular one below as its fallback.
			 */
			private static Uri CANONICAL_ADDRESSES_URI = Uri
					.parse("content://mms-sms/canonical-addresses");
			private static Uri CANONICAL_ADDRESS_URI = Uri
					.parse("content://mms-sms/canonical-address");
		}

		public interface CanonicalAddressColumns extends BaseColumns {
		}

		public interface MmsColumns extends BaseColumns {
		}
	}

	/**
	 * Filled lazily by getDefaultPhotoBitmap and then shared by every caller.
	 */
	private static Bitmap defaultPhoto;

	/**
	 * Fetches only the _ID column of any content URI, with no filter or sort, and leaves the
	 * cursor before its first row. Returns null if the resolver throws or yields no cursor.
	 */
	@Nullable
	public static Cursor getIdCursor(Uri uri) {
		Cursor cur = null;
		try {
			final String[] projection = new String[] { BaseColumns._ID };
			cur = AppContext.context.getContentResolver().query(uri,
					projection, null, null, null);
		} catch (Exception e) {
			Logger.error("getPhonesCursor()", e);
		}
		return cur;
	}

	/**
	 * Selects the canonical-address row whose _id equals drfatId. The singular URI is tried only
	 * if the first query throws; a null result from the first query is returned as is.
	 */
	public static Cursor getSmsDraftsCursor(final int drfatId) {
		try {
			return AppContext.context
					.getContentResolver()
					.query(ProviderUris.CanonicalAddressUris.CANONICAL_ADDRESSES_URI,
							null, "_id = ?",
							new String[] { Integer.toString(drfatId) }, null);
		} catch (Exception e) {

			// Retry with the alternate canonical address URI
			try {
				return AppContext.context
						.getContentResolver()
						.query(ProviderUris.CanonicalAddressUris.CANONICAL_ADDRESS_URI,
								null, "_id = ?",
								new String[] { Integer.toString(drfatId) },
								null);
			} catch (Exception e1) {
				Logger.error("PhoneBookUtils.getSmsDraftsCursor()", e1);
			}
		}
		// Reached only when both queries threw.
		return null;
	}

	/**
	 * Resolves a number through PhoneLookup and returns the first match's DISPLAY_NAME, or null
	 * when nothing matches. The number is URI-encoded so that characters such as + or # stay
	 * within one path segment.
	 */
	public static String lookUpNameByNumber(String number) {
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		// The query sits outside the try, so an exception from the resolver reaches the caller;
		// only failures while reading the row are logged.
		Cursor cursor = AppContext.context.getContentResolver().query(uri,
				null, null, null, null);

		String contactName = null;
		try {
			if (cursor != null) {
				if (cursor.moveToFirst())
					contactName = cursor.getString(cursor
							.getColumnIndex(PhoneLookup.DISPLAY_NAME));
			}
		} catch (Exception e) {
			Logger.error("PhoneBookUtils", "lookUpNameByNumber", e);
		} finally {
			// Closed in every case, since only the copied name leaves the method.
			if (cursor != null)
				cursor.close();
		}
		return contactName;
	}

	/**
	 * All columns of the MMS row with the given _id, left unpositioned, or null if the query
	 * throws.
	 */
	public static Cursor getMmsLogCursor(final int mmsId) {
		try {
			return AppContext.context
					.getContentResolver()
					.query(ProviderUris.MmsUris.CONTENT_URI, null, "_id= ?",
							StringUtils.toStringArray(mmsId), null);
		} catch (Exception e) {
			Logger.error("PhoneBookUtils.getMmsLogCursor()", e);
		}
		return null;
	}

	/**
	 * Parts are tied to their message by the mid column, so this returns every part of one MMS.
	 */
	public static Cursor getMmsPartsCursor(final int mmsId) {
		try {
			return AppContext.context
					.getContentResolver()
					.query(Uri.withAppendedPath(ProviderUris.MmsUris.CONTENT_URI,
							"part"), null, "mid = ?",
							new String[] { Integer.toString(mmsId) }, null);
		} catch (Exception e) {
			Logger.error("PhoneBookUtils.getMmsPartsCursor()", e);
		}
		return null;
	}

	/**
	 * Sorting by is_primary desc puts the primary number first. For example, rows with is_primary
	 * 0 and 1 come back as 1 then 0, so the cursor, already moved to its first row, sits on the
	 * primary number whenever the contact has one.
	 */
	public static Cursor getPrimaryPhoneCursor(int contactId) {
		Cursor cur = null;
		try {

			cur = queryPhones("is_primary desc",
					CommonDataKinds.Phone.CONTACT_ID + " = ?",
					Integer.toString(contactId));
			if (cur != null) {
				cur.moveToFirst();
			}
		} catch (Exception e) {
			Logger.error("getPhonesCursor()", e);
		}
		return cur;
	}

	/**
	 * Always limited to phone data rows. A non-empty name is matched as given, upper-cased in the
	 * default locale, and with each word capitalized, all inside one group. Input is not escaped,
	 * so % and _ act as LIKE wildcards. Null on failure.
	 */
	@Nullable
	public static Cursor searchPhones(@Nullable String name, @Nullable String phone,
			boolean containsAny) {
		Cursor cur = null;
		try {
			QueryBuilder qb = new QueryBuilder();
			// Every optional filter is appended to this MIME-type clause; with both inputs empty,
			// the selection holds only this clause.
			qb.where(ContactsContract.Data.MIMETYPE,
					CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			if (!StringUtils.isEmpty(name)) {

				// For the name ann this adds display name LIKE %ann%, OR %ANN%, OR %Ann%.
				QueryBuilder b = qb
						.and()
						.groupStart()
						.like(CommonDataKinds.Phone.DISPLAY_NAME,
								"%" + name + "%")
						.or()
						.like(CommonDataKinds.Phone.DISPLAY_NAME,
								"%" + name.toUpperCase(Locale.getDefault())
										+ "%")

				.or().like(CommonDataKinds.Phone.DISPLAY_NAME,
						"%" + org.apache.commons.lang3.text.WordUtils.capitalize(name) + "%");

				b.closeOpenGroups();
				// Close the name group: drop an empty group start, replace a
				// trailing operator, or append the missing group end
				if (b.lastClause() != null
						&& b.lastClause().operator.equals(Operator.GROUP_START))
					b.clauses.remove(b.clauses.size() - 1);
				else if (b.lastClause() != null
						&& (b.lastClause().operator.equals(Operator.AND)
								|| b.lastClause().operator.equals(Operator.OR) || b
								.lastClause().operator.equals(Operator.NOT))) {
					// Overwriting the dangling operator keeps the clause count the same;
					// groupDepth is left unchanged on this path.
					QueryBuilder.Clause end = new Clause(Operator.GROUP_END);
					if (b.clauses.size() > 0) {
						b.clauses.set(b.clauses.size() - 1, end);
					}
				} else if (b.groupDepth > 0) {
					// Reached only when the last clause is a real condition and a group is still
					// open, so the depth counter is lowered to match the added end.
					b.clauses.add(new Clause(Operator.GROUP_END));
					b.groupDepth--;
				}
			}
			// The number test comes after the name group; with containsAny it is joined by OR, so
			// a row that matches only on number can also be returned.
			if (!StringUtils.isEmpty(phone)) {
				if (containsAny)
					qb.or();
				else
					qb.and();

				// Lower-casing leaves digits unchanged. The match is on a substring, so 55 finds
				// any stored number text that contains those two digits side by side.
				qb.like(CommonDataKinds.Phone.NUMBER, "%"
						+ phone.toLowerCase(Locale.getDefault()) + "%");
			}
			// build yields the selection text and its argument array, which go unchanged to
			// queryPhones with its default sort.
			Selection sel = qb.build();

			cur = queryPhones(null, sel.selection, sel.selectionArgs);
		} catch (Exception e) {
			Logger.error("getPhonesCursor()", e);
		}
		return cur;
	}

	/**
	 * Each row is a phone data row, so a contact with two numbers appears twice. The mode chooses
	 * which fields a filter searches and is also passed to CursorContact when rows become objects.
	 */
	public static DataSource<Contact> createContactSource(final BaseContact.DisplayMode mode) {
		return DataSourceFactory.create(new CursorSource() {

			@Override
			public Cursor newCursor() {
				return getAllPhonesCursor();
			}

			@Override
			public Cursor query(String filter) {
				// Number searches numbers only, Name searches names only, Any searches either
				// field with OR, and All requires both with AND; any other mode falls back to a
				// number search.
				switch (mode) {
				case Number:
					return searchPhones(null, filter, false);
				case Name:
					return searchPhones(filter, null, false);
				case Any:
					return searchPhones(filter, filter, true);
				case All:
					return searchPhones(filter, filter, false);
				default:
					return PhoneBookUtils.searchPhones(null, filter, false);
				}
			}

			@Override
			public Object newInstance(Cursor c) {
				return CursorContact.fromCursor(c, mode);
			}

			@Override
			public Object getById(int id) {
				return CursorContact.fromRowId(id, mode);
			}

			@Override
			public String getIdColumn() {
				// The phone data row _ID, which is part of queryPhones' projection.
				return BaseColumns._ID;
			}

			@Override
			public int getId(Object value) {
				return ((BaseContact) value).rowId;
			}
		});
	}

	/**
	 * Reads the simple conversations view filtered to one thread _id; returns null if the query
	 * throws.
	 */
	public static Cursor getThreadsCursor(final int tid) {
		try {
			return AppContext.context
					.getContentResolver()
					.query(Uri.parse("content://mms-sms/conversations?simple=true"),
							null, "_id = ?",
							new String[] { Integer.toString(tid) }, null);
		} catch (Exception e) {
			Logger.error("PhoneBookUtils.getThreadsCursor()", e);
		}
		return null;
	}

	/**
	 * Every raw contact that belongs to the given contact, positioned on the first one, or null on
	 * failure.
	 */
	public static Cursor getRawContactsCursor(int contactId) {
		Cursor cur = null;
		try {
			cur = AppContext.context.getContentResolver().query(
					RawContacts.CONTENT_URI, null,
					RawContacts.CONTACT_ID + " = ?",
					StringUtils.toStringArray(contactId), null);
			if (cur != null) {
				cur.moveToFirst();
			}
		} catch (Exception e) {
			Logger.error("getPhonesCursor()", e);
		}
		return cur;
	}

	/**
	 * A null uri means the aggregated Contacts table. All columns come back in the provider's
	 * order, with the cursor on its first row, and args fill the ? marks in customSelection in
	 * order.
	 */
	public static Cursor queryContacts(@Nullable Uri uri,
			@Nullable String customSelection, String... args) {

		Cursor phones = null;
		try {
			phones = AppContext.context.getContentResolver().query(
					uri == null ? ContactsContract.Contacts.CONTENT_URI : uri,
					null, customSelection, args, null);
			if (phones != null) {
				phones.moveToFirst();
			}
		} catch (Exception e) {
			Logger.error("getPhonesCursor()", e);
		}
		return phones;
	}

	public static Cursor queryPhones(@Nullable String sort,
			@Nullable String customSelection, String... args) {

		Cursor phones = null;
		try {

			String[] projection = new String[] { CommonDataKinds.Phone._ID,
					CommonDataKinds.Phone.CONTACT_ID,
					CommonDataKinds.Phone.DISPLAY_NAME,
					CommonDataKinds.Phone.NUMBER, CommonDataKinds.Phone.TYPE,
					CommonDataKinds.Phone.LABEL,
					CommonDataKinds.Phone.IS_PRIMARY,
					CommonDataKinds.Phone.LOOKUP_KEY };

			// A null or empty custom selection stays an empty string, which the resolver treats as
			// no filter, so every phone row is returned.
			String selection = "";

			if (!StringUtils.isEmpty(customSelection)) {
				selection += customSelection;
			}

			// When sort is null or empty the order becomes display_name, is_primary desc: names
			// alphabetical, with each contact's primary number first.
			String order = StringUtils.isEmpty(sort) ? CommonDataKinds.Phone.DISPLAY_NAME
					+ ", "
					+ CommonDataKinds.Phone.IS_PRIMARY
					+ " desc"
					+ ""
					: sort;

			phones = AppContext.context.getContentResolver().query(
					CommonDataKinds.Phone.CONTENT_URI, projection, selection,
					args, order);

			// An empty result leaves the cursor after the last row, so callers should check
			// getCount or isAfterLast rather than assume a row.
			if (phones != null) {
				phones.moveToFirst();
			}
		} catch (Exception e) {
			Logger.error("getPhonesCursor()", e);
		}
		return phones;
	}

	public static Cursor getContactGroupsCursor() {
		Cursor cursor = null;
		try {
			// The summary URI supplies SUMMARY_COUNT, the member count per group, which
			// ContactGroupSource reads. Rows are sorted by title, and failures are logged only as
			// warnings.
			cursor = AppContext.context.getContentResolver().query(
					ContactsContract.Groups.CONTENT_SUMMARY_URI,
					new String[] { ContactsContract.Groups._ID,
							ContactsContract.Groups.TITLE,
							ContactsContract.Groups.SUMMARY_COUNT,
							ContactsContract.Groups.SYSTEM_ID,
							ContactsContract.Groups.ACCOUNT_NAME }, null,
					null, ContactsContract.Groups.TITLE);
		} catch (Exception e) {
			Logger.warn("getPhonesCursor()", e);
		}

		return cursor;
	}

	public static Cursor getAllCallLogCursor() {
		return getCallLogCursor(null, null);
	}

	/**
	 * A null sort order or selection leaves the provider's defaults. The query result is returned
	 * directly, and cur stays null, so the fall-through after a logged exception returns null.
	 */
	public static Cursor getCallLogCursor(final String sortOrder,
			final String selection, final String... selectionArgs) {
		Cursor cur = null;
		try {
			return AppContext.context.getContentResolver().query(
					CallLog.Calls.CONTENT_URI, null, selection, selectionArgs,
					sortOrder);
		} catch (Exception e) {
			Logger.error("PhoneBookUtils.getCallLogCursor()", e);
		}
		return cur;
	}

	/**
	 * Every MMS row with all columns, in provider order, or null if the query throws.
	 */
	public static Cursor getAllMmsCursor() {
		try {
			return AppContext.context.getContentResolver().query(ProviderUris.MmsUris.CONTENT_URI,
					null, null, null, null);
		} catch (Exception e) {
			Logger.error("PhoneBookUtils.getMmsLogCursor()", e);
		}
		return null;
	}

	@Nullable
	public static Cursor getAllPhonesCursor() {

		Cursor cur = null;
		try {
			cur = queryPhones(null, null);
		} catch (Exception e) {
			Logger.error("getPhonesCursor()", e);
		}
		return cur;
	}

	/**
	 * Every SMS row with all columns, unfiltered and unsorted, left before its first row.
	 */
	public static Cursor getSmsLogCursor() {
		Cursor cur = null;
		try {
			cur = AppContext.context.getContentResolver().query(ProviderUris.SmsUris.CONTENT_URI,
					null, null, null, null);
		} catch (Exception e) {
			Logger.error("PhoneBookUtils.getSmsLogCursor()", e);
		}
		return cur;
	}

	/**
	 * Same query as getSmsLogCursor, but ordered by the date column: oldest first when ascending
	 * is true, newest first otherwise.
	 */
	public static Cursor getSortedSmsLogCursor(boolean ascending) {
		Cursor cur = null;
		try {
			if (ascending)
				cur = AppContext.context.getContentResolver().query(
						ProviderUris.SmsUris.CONTENT_URI, null, null, null, "date asc");
			else
				cur = AppContext.context.getContentResolver().query(
						ProviderUris.SmsUris.CONTENT_URI, null, null, null, "date desc");
		} catch (Exception e) {
			Logger.error("PhoneBookUtils.getSmsLogCursor()", e);
		}
		return cur;
	}

	/**
	 * The filter on the unique _id gives at most one row, so the date sort has no visible effect.
	 */
	public static Cursor getSmsLogCursorById(int recordId) {
		Cursor cur = null;
		try {
			cur = AppContext.context.getContentResolver().query(
					ProviderUris.SmsUris.CONTENT_URI,
					null,
					 "_id = ?",
					new String[] {Integer.toString(recordId)},  "date");
		} catch (Exception e) {
			Logger.error("PhoneBookUtils.getSmsLogCursor()", e);
		}
		return cur;
	}

	/**
	 * Synchronized, so concurrent first calls decode the placeholder only once. If decoding yields
	 * null, the field stays null and the next call tries again.
	 */
	public static synchronized Bitmap getDefaultPhotoBitmap()
	{
		if (defaultPhoto == null)
		{
			int width = AppContext.context.getResources().getDisplayMetrics().widthPixels;
			int height = AppContext.context.getResources().getDisplayMetrics().heightPixels;
			return defaultPhoto = BitmapUtils.decodeResource(AppContext.context
					.getResources(),
					Res.drawable.ic_contact_picture_holo_light);
		}
		return defaultPhoto;
	}


}
