/*
 * Looks up a phone number in the contacts provider and checks whether the matching contact belongs
 * to a named group on a given account. It also builds dial and SMS-compose intents for a number.
 * isInContactGroup resolves the number to a contact id through PhoneLookup. resolveContactGroups
 * then turns that id into group membership rows, and those rows into lowercase title and account
 * pairs. Provider failures are logged and become false or an empty list, and cursors are closed in
 * finally blocks.
 */
package fennevio.apps.rootcallblocker.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.PhoneLookup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tiny.lib.log.Logger;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.misc.context.AppContext;
import tiny.lib.phone.contacts.ContactGroup;
import tiny.lib.phone.contacts.NumberUtils;

public final class ContactHelper 
{
    public static boolean isInContactGroup(String number, String accountName, String groupTitle)
    {
        Cursor c = null;
        try
        {
            // Only the first contact PhoneLookup returns is checked, so other contacts sharing the
            // number are never looked at.
            c = AppContext.context.getContentResolver().query( 
                    Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                    new String[] { PhoneLookup._ID }, null, null, null);

            if (c!=null && c.moveToNext())
            {
                // The arguments are lowercased to match resolveContactGroups, which stores both
                // fields in lowercase. A null groupTitle or accountName throws, is caught below
                // and yields false.
                String id = c.getString( c.getColumnIndex(PhoneLookup._ID) );                
                // Any group matching both title and account decides the result
                for (ContactGroup cg: resolveContactGroups(id))				
                	if (cg.title.compareTo( groupTitle.toLowerCase() )==0 && cg.accountName.compareTo(accountName.toLowerCase())==0)
                		return true;
            }			
        }
        catch (Exception e)
        {
        	Logger.error("getPhonesCursor()", e);
        }
        finally
        {
        	if (c!=null && !c.isClosed() )
        		c.close();
        }

        // Reached when the number has no contact, the contact has no matching group, or a query
        // failed.
        return false;		
    }

    private static List<ContactGroup> resolveContactGroups(String contactId)
    {
        // An empty id returns a fresh empty list without querying the provider.
        if (StringUtils.isEmpty((CharSequence) contactId))
            return new ArrayList<ContactGroup>();

        final ContentResolver cr = AppContext.context.getContentResolver();
        List<ContactGroup> groups = new ArrayList<ContactGroup>();
        Cursor groupIdCursor = null;
        Cursor groupCursor = null;

        try
        {
            // First query: the group membership rows of this contact. Selection args keep the mime
            // type and contact id out of the SQL text.
            groupIdCursor = cr.query(
                    Data.CONTENT_URI
                    ,new String[] {Data.DATA1} // Data.DATA1 - это идентификатор группы
                    ,Data.MIMETYPE + "=? AND " + Data.CONTACT_ID + "=?"
                    ,new String[] {GroupMembership.CONTENT_ITEM_TYPE, contactId}
                    ,null);

            if (groupIdCursor!=null && groupIdCursor.moveToFirst())
            {
                int columnIndex = groupIdCursor.getColumnIndex(Data.DATA1);

                // Builds the IN list by concatenation. The trailing "0" closes the dangling comma,
                // so group ids 3 and 7 give "_id IN (3,7,0)".
                StringBuilder groupIdsSelection = new StringBuilder("_id IN (");
                do { groupIdsSelection.append(groupIdCursor.getString(columnIndex)).append(","); } 
                while (groupIdCursor.moveToNext());

                groupIdsSelection.append("0)");
                groupIdCursor.close();

                // Second query: all those groups at once, sorted by title.
                groupCursor = cr.query(
                        Groups.CONTENT_URI
                        ,new String[] {Groups._ID ,Groups.TITLE ,Groups.SYSTEM_ID ,Groups.ACCOUNT_NAME}
                        ,groupIdsSelection.toString()
                        ,null
                        ,Groups.TITLE);

                if (groupCursor!=null && groupCursor.moveToFirst())
                {
                    do
                    {
                        int systemIndex = groupCursor.getColumnIndex(Groups.SYSTEM_ID);
                        int titleIndex = groupCursor.getColumnIndex(Groups.TITLE);
                        String systemId = groupCursor.getString(systemIndex);
                        // A group is kept if it has a non-empty SYSTEM_ID or, failing that, a
                        // non-empty TITLE. The title stored below always comes from the TITLE
                        // column, not from SYSTEM_ID.
                        String title = !StringUtils.isEmpty((CharSequence) systemId) ? systemId : groupCursor.getString(titleIndex);

                        if (!StringUtils.isEmpty((CharSequence) title)) 
                        {
                        	ContactGroup g = new ContactGroup();
                        	String account = groupCursor.getString( groupCursor.getColumnIndex(Groups.ACCOUNT_NAME) );
                        	// A null account becomes an empty string, so the compareTo in
                        	// isInContactGroup never sees null here.
                        	g.accountName = account != null ? account.toLowerCase() : "";
                        	g.title = groupCursor.getString( groupCursor.getColumnIndex(Groups.TITLE) ).toLowerCase();
                               
                            groups.add(g);
                        }
                    }
                    while (groupCursor.moveToNext());
                }
            }
        }
        catch (Exception e) {
            Logger.error("resolveContactGroups(%s) failed", e, contactId);
            // Any failure discards the groups already collected and returns an immutable empty
            // list.
            return Collections.emptyList();
        }
        finally {
            if (groupIdCursor != null) groupIdCursor.close();
            if (groupCursor != null) groupCursor.close();
        }

        return groups;
    }

    public static void startDialer(Context context, String number)
    {
        // An invalid number is dropped without feedback and no activity starts.
        if (NumberUtils.isValid(number))
            context.startActivity( createDialIntent(number) );
    }

    public static Intent createDialIntent(String number)
    {
        // Uri.encode escapes characters such as # and spaces so they survive in the tel: URI.
        // ACTION_DIAL only fills in the dialer; it does not place the call.
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number)));
    }

    public static void startSmsComposer(Context context, String number)
    {
        // Unlike startDialer, there is no validity check on the number here.
        context.startActivity( createSmsIntent(number) );
    }

    public static Intent createSmsIntent(String number)
    {
        final Uri smsTo = Uri.parse("smsto:" + Uri.encode(number));
        return new Intent(Intent.ACTION_SENDTO, smsTo);
    }
}
