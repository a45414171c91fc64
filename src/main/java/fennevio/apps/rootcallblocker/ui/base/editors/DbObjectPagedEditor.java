/*
 * Pager editor for a persistent database object. The object read from the arguments is kept as the
 * baseline, and the editor works on a copy. Saving copies the edited subject back onto the
 * baseline and saves it under its original id. Change detection also compares every database field
 * of the two objects, on top of the pages' own flags.
 */
package fennevio.apps.rootcallblocker.ui.base.editors;

import android.os.Bundle;

import tiny.lib.log.Logger;
import tiny.lib.sorm.DbFields;
import tiny.lib.sorm.PersistentDbObject;

public abstract class DbObjectPagedEditor<V extends PersistentDbObject> extends PagerEditorActivity {
    private V dbObject;

    @Override
    protected boolean trySave() {
        // The id is captured before copyTo and put back after it, so the saved object keeps the id
        // it was loaded with.
        int oldId = dbObject._id;
        V subjToSave = dbObject;

        ((PersistentDbObject) subject).copyTo(subjToSave);

        // Put back 'old' id
        subjToSave._id = oldId;

        // does object has been saved properly ?
        return (subjToSave.save() != 0);
    }

    private boolean isSubjectModified() {
        final V src = dbObject;
        @SuppressWarnings("rawtypes")
        final PersistentDbObject svd = (PersistentDbObject) subject;

        // Compares each declared database field of the baseline and the edited copy with null-safe
        // equality, and stops at the first difference.
        for (DbFields.Field field : PersistentDbObject.getDbFields(svd.getClass()).getFields())
            try {
                if (!org.apache.commons.lang3.ObjectUtils.equals(field.get(src), field.get(svd))) {
                    Logger.debug("DbObjectPagedEditor",
                            "isSubjectModified(): modified field: %s, was: %s, now: %s", field.name, field.get(src),
                            field.get(svd));

                    return true;
                }
            } catch (IllegalAccessException e) {
                // A field that cannot be read is logged and treated as unchanged.
                Logger.error("DbObjectPagedEditor", "isSubjectModified()", e);
            }

        return false;
    }

    @Override
    public final boolean hasChanges() {
        return super.hasChanges() || isSubjectModified();
    }

    @Override
    protected final V loadSubject(Bundle args) {
        // The loaded object stays as the baseline, and the pages edit a copy. A null read makes
        // onCreate finish the activity.
        dbObject = readDbObject(args);
        if (dbObject != null)
            return (V) dbObject.copy(null);

        return null;
    }

    protected abstract V readDbObject(Bundle args);

    @Override
    protected boolean canFinish() {
        return true;
    }
}
