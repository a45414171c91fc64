/*
 * Builds one shared set of table objects for the app's database and runs its schema upgrade. The
 * static instance creates the six tables in its private constructor. Every other static alias
 * (Holder, InstanceHolder, Cache and the DatabaseHelper fields) reads that same instance, so all
 * callers share the same table objects. performUpgrades first prepares each table, then applies
 * only the last upgrade class listed by the schema it looks up, and DatabaseHelper.reset pairs
 * that with a change notification on every table.
 */
package fennevio.apps.rootcallblocker.db;

import fennevio.apps.rootcallblocker.db.objects.AutoReplyTable;
import fennevio.apps.rootcallblocker.db.objects.EntryListTable;
import fennevio.apps.rootcallblocker.db.objects.EntryTable;
import fennevio.apps.rootcallblocker.db.objects.LogEntryTable;
import fennevio.apps.rootcallblocker.db.objects.OfferNotifyTable;
import fennevio.apps.rootcallblocker.db.objects.ScheduleTable;

import java.lang.reflect.Constructor;
import java.util.List;

import tiny.lib.log.Logger;
import tiny.lib.misc.Strings;
import tiny.lib.sorm.Database;
import tiny.lib.sorm.DbSchema;
import tiny.lib.sorm.DbUpgrade;

public final class DataFactory {
  public final ScheduleTable schedules;
  public final EntryListTable entryLists;
  public final EntryTable entries;
  public final LogEntryTable logEntries;
  public final OfferNotifyTable offerNotifies;
  public final AutoReplyTable autoReplies;
  // Other names callers use for the same table objects.
  public final EntryListTable EntryListStore, entryListStore, lists;
  public final LogEntryTable logEntryStore;

  /**
   * The single DataFactory, built when the class is first touched. Every holder below points at
   * it; it is created here, not in a holder, so its creation does not depend on which holder is
   * touched first.
   */
  public static final DataFactory instance = new DataFactory();

  public static final class Holder {
    /**
     * The only alias here that is not final; Entry reads the entry lists through it.
     */
    public static DataFactory instance = DataFactory.instance;
    public static final DataFactory INSTANCE = DataFactory.instance;
    public static final DataFactory dbHandlerFactory = DataFactory.instance;

    private Holder() {
    }

    public static final class DatabaseHelper {
      /**
       * Copied once when DatabaseHelper is first used; since the factory's fields are final, these
       * stay the same objects as the factory's tables.
       */
      public static final EntryTable EntryStore = DataFactory.instance.entries;
      public static final EntryListTable EntryListStore = DataFactory.instance.entryLists;
      public static final LogEntryTable LogEntryStore = DataFactory.instance.logEntries;

      private DatabaseHelper() {
      }

      /**
       * Called after the database file was replaced: upgrades it when needed, then drops cached
       * objects and tells open cursors of every table to reload.
       */
      public static boolean reset() {
        // The notifications below run whether or not the upgrade succeeded; only the return value
        // reports the result.
        final DataFactory factory = DataFactory.instance;
        final boolean upgraded = factory.performUpgrades();
        factory.entryLists.notifyChanged();
        factory.entries.notifyChanged();
        factory.schedules.notifyChanged();
        factory.logEntries.notifyChanged();
        factory.offerNotifies.notifyChanged();
        factory.autoReplies.notifyChanged();
        return upgraded;
      }
    }
  }

  public static final class InstanceHolder {
    public static final DataFactory INSTANCE = DataFactory.instance;

    private InstanceHolder() {
    }
  }

  public static final class Cache {
    public static final DataFactory INSTANCE = DataFactory.instance;

    private Cache() {
    }
  }

  /**
   * Returns false only when a step throws, after logging it; a missing schema, an empty upgrade
   * list or a successful apply all return true.
   */
  public final boolean performUpgrades() {
    boolean success = false;
    try {
      this.entryLists.prepare();
      this.entries.prepare();
      this.schedules.prepare();
      this.logEntries.prepare();
      this.offerNotifies.prepare();
      this.autoReplies.prepare();
      DbSchema dbDefinition = Strings.get(DbSchema.class);
      if (dbDefinition == null)
        return true;
      // For a list of two classes, index 1 (the second class) is the one instantiated below.
      List<Class<? extends DbUpgrade>> lastClass = dbDefinition.getUpgradeClasses();
      if (lastClass == null || lastClass.size() <= 0)
        return true;
      // Only the newest upgrade is instantiated and applied to the database
      Constructor<? extends DbUpgrade> constructor = lastClass.get(
          lastClass.size() - 1).getDeclaredConstructor();
      // Lets the no-argument constructor be called even when it is not public; a class without one
      // makes getDeclaredConstructor throw, which ends in the catch below.
      constructor.setAccessible(true);
      DbUpgrade upgrade = constructor.newInstance();

      if (upgrade == null)
        return true;
      Database database = Database.getInstance();
      upgrade.apply(database);
      return true;
    } catch (Exception ex) {
      Logger.error(TAG, "performUpgrades()", ex);
      return success;
    }
  }

  private static final String TAG = "DataFactory";

  /**
   * Assigns each final table field exactly once; the aliases are set last so they refer to the
   * tables just created.
   */
  private DataFactory() {
    this.entryLists = new EntryListTable();
    this.entries = new EntryTable();
    this.schedules = new ScheduleTable();
    this.logEntries = new LogEntryTable();
    this.offerNotifies = new OfferNotifyTable();
    this.autoReplies = new AutoReplyTable();
    this.EntryListStore = this.entryListStore = this.lists = this.entryLists;
    this.logEntryStore = this.logEntries;
  }
}
