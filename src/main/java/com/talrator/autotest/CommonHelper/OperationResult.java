/*
 * Lists outcome codes for connect, disconnect and DFU steps, plus UNKNOWN_ERROR as a catch-all.
 */
package com.talrator.autotest.CommonHelper;

public enum OperationResult {
    CONN_FAIL,
    CONN_SUCCESS,
    DISCONN_FAIL,
    DISCONN_SUCCESS,
    DFU_ERROR,
    DFU_READY,
    DFU_DOWNLOADING,
    DFU_SUCCESS,
    UNKNOWN_ERROR
}
