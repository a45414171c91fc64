package tiny.lib.sorm.cursor;

import tiny.lib.sorm.PersistentDbObject;

/**
 * Hears about writes of one entity class; see PersistentDbObject.addListener. Called on the
 * writing thread, after the write.
 */
public interface DbObjectListener {
    void onInsert(PersistentDbObject object);

    void onUpdate(PersistentDbObject object);

    void onDelete(PersistentDbObject object);
}
