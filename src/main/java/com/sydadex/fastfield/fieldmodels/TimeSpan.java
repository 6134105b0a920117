/*
 * Holds one timed interval: start and end text, elapsed time as text, and an auto-stopped flag. It
 * is read from and written back to JSON with these four keys.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeSpan {
    private String startTime;
    private String endTime;

    private String elapsedTime;
    private Boolean autoStopped;

    /**
     * Starts with a blank end time, so toJson leaves endTime out until a span ends or is
     * auto-stopped.
     */
    public TimeSpan() {
        endTime = "";
    }

    public TimeSpan(JSONObject jsonObject) {
        startTime = jsonObject.optString("startTime");
        endTime = jsonObject.optString("endTime");

        // The has() checks keep these fields null when their keys are absent, which lets toJson
        // omit them again.
        if (jsonObject.has("elapsedTime"))
            elapsedTime = jsonObject.optString("elapsedTime");

        if (jsonObject.has("autoStopped"))
            autoStopped = jsonObject.optBoolean("autoStopped");
    }

    public JSONObject toJson() throws JSONException {
        // endTime is nulled, and so removed by org.json, when it is blank and autoStopped is not
        // true. For example, "" with autoStopped true writes "", while "" with autoStopped null
        // drops the key.
        return new JSONObject()
                .put("startTime", startTime)
                .put("endTime", Utilities.stringIsBlank(endTime) && (autoStopped == null || !autoStopped) ? null : endTime)
                .put("elapsedTime", Utilities.stringIsBlank(elapsedTime) ? null : elapsedTime)
                .put("autoStopped", autoStopped);
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getElapsedTime() {
        return elapsedTime;
    }

    /**
     * Reads the elapsed text as whole seconds. Null or non-integer text gives 0, so "90" gives 90
     * and "1.5" gives 0.
     */
    public long getElapsedSeconds() {
        try {
            return Long.parseLong(elapsedTime);
        } catch (Exception e) {
            return 0;
        }
    }

    public void setElapsedTime(String elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public Boolean getAutoStopped() {
        return autoStopped;
    }

    public void setAutoStopped(Boolean autoStopped) {
        this.autoStopped = autoStopped;
    }

}
