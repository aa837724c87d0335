/*
 * Stand-in for the LitePal ORM (not served by Maven Central): only the members this app calls.
 * Here that is capitalize(String), used by Constants.getSystemModel() on Build.MANUFACTURER and
 * Build.MODEL.
 */
package org.litepal.util;

import java.util.Locale;

public final class BaseUtility {

    private BaseUtility() {
    }

    /**
     * Returns the string with its first character upper-cased and the rest unchanged, so "samsung"
     * gives "Samsung" and "iPhone" gives "IPhone". Null and "" are returned as they are.
     */
    public static String capitalize(String string) {
        if (string == null || string.isEmpty()) {
            return string;
        }
        int end = string.offsetByCodePoints(0, 1); // keep a surrogate pair together
        return string.substring(0, end).toUpperCase(Locale.US) + string.substring(end);
    }
}
