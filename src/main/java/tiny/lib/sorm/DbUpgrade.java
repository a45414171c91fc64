package tiny.lib.sorm;

import java.util.List;

import tiny.lib.log.Logger;
import tiny.lib.misc.Strings;

/**
 * One step of the schema history. The database version is kept in PRAGMA user_version and equals
 * the position of the step in DbSchema.getUpgradeClasses() plus one. Subclasses need a no-arg
 * constructor.
 */
public abstract class DbUpgrade {

    /**
     * A fresh database (version 0) gets onCreate. An older one first gets the tables and columns
     * added since, then onAfterUpgrade; stored rows stay. The version is written only after the
     * step finished, so a failed step runs again on the next start.
     */
    public void apply(Database db) {
        DbSchema schema = Strings.getService(DbSchema.class);
        List<Class<? extends DbUpgrade>> steps = schema.getUpgradeClasses();
        int version = steps.indexOf(getClass()) + 1;
        int current = db.database.getVersion();
        if (current >= version)
            return;
        Logger.debug("DbUpgrade", "apply(): %s -> %s", current, version);
        if (current == 0)
            onCreate(db, schema);
        else {
            createTables(db, schema);
            onAfterUpgrade(db);
        }
        db.database.setVersion(version);
    }

    /**
     * Creates every table of the schema that does not exist yet, with its indexes.
     */
    public void onCreate(Database db, DbSchema schema) {
        createTables(db, schema);
    }

    private static void createTables(Database db, DbSchema schema) {
        for (Class<? extends PersistentDbObject> table : schema.getTableClasses())
            PersistentDbObject.getDbFields(table).createTable(db);
    }

    public void onAfterUpgrade(Database db) {
    }
}
