package com.talrator.autotest.Music;

/**
 * MediaService's play modes: list loop, repeat one, random.
 */
public enum PlayModeEnum {
    LOOP,
    SINGLE,
    SHUFFLE
}
