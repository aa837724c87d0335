/*
 * Wraps a list of path strings in one public field that starts out null.
 */
package com.talrator.autotest.CommonHelper;

import java.util.ArrayList;

public class OtaJsonList {
    public ArrayList<String> path;
}
