package tiny.lib.sorm.cursor;

import tiny.lib.misc.collect.fluent.FluentCollection;
import tiny.lib.sorm.PersistentDbObject;

/**
 * Fluent collection limited to persistent database objects; adds no members.
 */
public interface PersistentCollection<E extends PersistentDbObject> extends FluentCollection<E> {
    
}
