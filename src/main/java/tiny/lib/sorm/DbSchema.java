package tiny.lib.sorm;

import java.util.List;

/**
 * Describes the application database: its file name, its entity classes and its upgrade steps in
 * order. The application registers its implementation as a service under DbSchema.class.
 */
public interface DbSchema {
    List<Class<? extends DbUpgrade>> getUpgradeClasses();

    List<Class<? extends PersistentDbObject>> getTableClasses();

    String getDatabaseName();
}
