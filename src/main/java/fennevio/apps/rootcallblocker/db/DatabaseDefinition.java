/*
 * Describes the app's database to the sorm library: its name, the classes that become tables and
 * an ordered list of upgrade classes. Both upgrades add the default lists when their onCreate
 * runs. EntryRecomputeUpgrade also re-saves every entry after an upgrade, so the fields Entry
 * derives on save are rebuilt. createDefaultLists builds the starting lists inside one transaction
 * and only after that marks one of them active in AppConfig.
 */
package fennevio.apps.rootcallblocker.db;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.db.objects.AutoReply;
import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.db.objects.EntryListTable;
import fennevio.apps.rootcallblocker.db.objects.LogEntry;
import fennevio.apps.rootcallblocker.db.objects.OfferNotify;
import fennevio.apps.rootcallblocker.db.objects.Schedule;
import fennevio.apps.rootcallblocker.utils.AppConfig;

import java.util.ArrayList;
import java.util.List;

import tiny.lib.log.Logger;
import tiny.lib.misc.context.AppContext;
import tiny.lib.phone.db.RawSmsPart;
import tiny.lib.sorm.Database;
import tiny.lib.sorm.DbSchema;
import tiny.lib.sorm.DbUpgrade;
import tiny.lib.sorm.PersistentDbObject;
import tiny.lib.sorm.Queries;

public class DatabaseDefinition implements DbSchema {
    static final ArrayList<Class<? extends DbUpgrade>> upgradeClasses;
    static final ArrayList<Class<? extends PersistentDbObject>> tableClasses;

    static {
        // The order is significant: DataFactory.performUpgrades instantiates only the last class
        // of the upgrade list it obtains.
        upgradeClasses = new ArrayList<Class<? extends DbUpgrade>>();
        upgradeClasses.add(DefaultListsUpgrade.class);
        upgradeClasses.add(EntryRecomputeUpgrade.class);

        tableClasses = new ArrayList<Class<? extends PersistentDbObject>>();
        tableClasses.add(EntryList.class);
        tableClasses.add(Entry.class);
        tableClasses.add(RawSmsPart.class);
        tableClasses.add(LogEntry.class);
        tableClasses.add(Schedule.class);
        tableClasses.add(OfferNotify.class);
        tableClasses.add(AutoReply.class);
    }

    /**
     * Creates three lists in one transaction: the default exceptions list, an everyone list
     * holding a single wildcard entry, and a predefined list that becomes the active one.
     */
    static void createDefaultLists(Database db) {
        db.beginTransaction();
        EntryList activeList;
        try {

            int _res_id = R.string.exceptions_list;
            String listName = AppContext.context.getString(_res_id);
            EntryListTable.createDefaultList(db, listName);

            _res_id = R.string.everyoneList;
            listName = AppContext.context.getString(_res_id);
            EntryList list = EntryListTable.createList(db, listName, 0);

            _res_id = R.string.everyone;
            String entryName = AppContext.context.getString(_res_id);

            Entry entry = new Entry();
            entry.entryType = Entry.TYPE_WILDCARD;
            entry.entryName = entryName;
            // On save, Entry.onBeforeSave turns the number "*" into wildCardCode "0": no character
            // other than '*' or '#' is present, so only the last replacement changes it.
            entry.entryNumber = "*";
            entry.listId = list._id;
            entry.save(db);

            // The list is saved a second time so that the ignoreExceptions flag, set after
            // creation, is stored.
            list.ignoreExceptions = true;
            list.save(db);

            _res_id = R.string.predefined_list_name;
            listName = AppContext.context.getString(_res_id);
            activeList = EntryListTable.createList(db, listName, 0);

            // Reached only when every step above succeeded; finally ends the transaction on every
            // path, and an exception skips the AppConfig calls below.
            db.database.setTransactionSuccessful();
        } finally {
            db.database.endTransaction();
        }

        // activeList is definitely assigned here because any failure inside the try propagates
        // past this point.
        AppConfig.applyActiveList(activeList._id, false);
        AppConfig.setDefaultActiveListId(activeList._id);
    }

    @Override
    public final List<Class<? extends DbUpgrade>> getUpgradeClasses() {
        return upgradeClasses;
    }

    @Override
    public final List<Class<? extends PersistentDbObject>> getTableClasses() {
        return tableClasses;
    }

    @Override
    public final String getDatabaseName() {
        return "rcb_database";
    }

    static class EntryRecomputeUpgrade extends DbUpgrade {
        @Override
        public final void onCreate(Database db, DbSchema dbDefinition) {
            super.onCreate(db, dbDefinition);
            createDefaultLists(db);
        }

        @Override
        public final void onAfterUpgrade(Database db) {
            Logger.info("V02: onAfterUpgrade");
            // Re-save every entry so that derived columns are recomputed
            List<Entry> all = Queries.findAll(Entry.class, db, null, null);
            // The size is read once; saving an entry does not add to or remove from the loaded
            // list.
            for (int i = 0, n = all.size(); i < n; ++i) {
                Entry entry = all.get(i);
                // Saving runs Entry.onBeforeSave, which rebuilds wildCardCode, sortKey and the
                // keywords JSON. For number entries it also rebuilds rawNumber and minMatch.
                entry.save(db);
            }
        }
    }

    static class DefaultListsUpgrade extends DbUpgrade {
        @Override
        public final void onCreate(Database db, DbSchema dbDefinition) {
            super.onCreate(db, dbDefinition);
            createDefaultLists(db);
        }
    }
}
