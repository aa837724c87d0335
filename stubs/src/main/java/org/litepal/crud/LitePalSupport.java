/*
 * Stand-in for the LitePal ORM (not served by Maven Central): only the members this app calls,
 * keeping real rows in SQLite. Model classes (e.g. com.talrator.autotest.AppLog.OperationLog)
 * extend this class; their fields are mapped to columns by LitePalStore.
 */
package org.litepal.crud;

/** Base class of persisted models. */
public class LitePalSupport {

    /**
     * Id of the row this object was saved to or loaded from; 0 while unsaved. Transient and kept
     * here (not in the model) so it is never mapped to a column.
     */
    transient long baseObjId;

    /**
     * Inserts this object as a new row, or updates its row if it was already saved or was loaded
     * by LitePal.findAll(). If that row has been deleted since, a new row is inserted.
     *
     * @return true if the row was written, false if the database refused it (the error is logged)
     */
    public boolean save() {
        return LitePalStore.save(this);
    }
}
