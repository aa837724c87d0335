package com.talrator.autotest.AppLog;

import org.litepal.crud.LitePalSupport;

/**
 * One row of the APP Log screen: when, what, and the module it is filtered under.
 */
public class OperationLog extends LitePalSupport {

    private long logTime;
    private String logstr;
    private String module;

    public long getLogTime() {
        return logTime;
    }

    public void setLogTime(long logTime) {
        this.logTime = logTime;
    }

    public String getLogstr() {
        return logstr;
    }

    public void setLogstr(String logstr) {
        this.logstr = logstr;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }
}
