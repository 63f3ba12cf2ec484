package com.xm.xm_log_lib.statistics;

/**
 * Statistics of one camera wake; uploaded once while valid.
 */
public class LogWakeInfo {
    private boolean valid;

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
