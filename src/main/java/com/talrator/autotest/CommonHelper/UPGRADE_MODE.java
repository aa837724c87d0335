/*
 * Names two upgrade modes, LOOP and SINGLE, with no behavior attached.
 */
package com.talrator.autotest.CommonHelper;

public enum UPGRADE_MODE {
    LOOP, SINGLE
}
