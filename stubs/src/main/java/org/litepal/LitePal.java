/*
 * Stand-in for the LitePal ORM (not served by Maven Central): only the members this app calls,
 * keeping real rows in SQLite. The work is done by org.litepal.crud.LitePalStore.
 */
package org.litepal;

import org.litepal.crud.LitePalStore;

import java.util.List;

/** Static entry points for querying and deleting model rows. */
public final class LitePal {

    private LitePal() {
    }

    /**
     * Loads every row of the model's table, in insertion order (id ascending). Each returned
     * object remembers its row id, so calling save() on it updates that row.
     */
    public static <T> List<T> findAll(Class<T> modelClass) {
        return LitePalStore.findAll(modelClass);
    }

    /** Deletes every row of the model's table and returns how many rows were deleted. */
    public static int deleteAll(Class<?> modelClass) {
        return LitePalStore.deleteAll(modelClass);
    }
}
