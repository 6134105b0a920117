package com.sydadex.fastfield.fieldmodels;

/**
 * The outcome of switching the floating user to another account, with that account's data-post
 * override.
 */
public class FloatingUserSwitchResult {

    private boolean success;
    private DataPostOverride dataPostOverride;

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }

    public DataPostOverride getDataPostOverride() { return dataPostOverride; }
    public void setDataPostOverride(DataPostOverride dataPostOverride) { this.dataPostOverride = dataPostOverride; }
}
