/*
 * Holds a list of TimeSpan entries read from a "timeSpans" JSON array. It can write them back and
 * sum their elapsed times. The list stays null until a span is added or set.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimerMeta {

    // region Properties

    private List<TimeSpan> timeSpans;

    // endregion Properties

    // region Constructors

    public TimerMeta() {}

    public TimerMeta(List<TimeSpan> timeSpans) {
        this.timeSpans = timeSpans;
    }

    /**
     * getJSONObject throws JSONException on a non-object entry, and that exception leaves the
     * constructor.
     */
    public TimerMeta(JSONObject jsonObject) throws JSONException {
        if (jsonObject.optJSONArray("timeSpans") != null) {

            JSONArray jsonArray = jsonObject.optJSONArray("timeSpans");
            if (jsonArray != null)
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject timeSpan = jsonArray.getJSONObject(i);
                    if(timeSpan != null)
                        addTimeSpan(new TimeSpan(timeSpan));
                }
        }
    }

    // endregion Constructors

    // region Methods

    public JSONObject toJson() throws JSONException {
        // A null list writes a null value, which org.json removes, so the key is absent. An empty
        // list writes [].
        JSONArray listJSON = null;
        if (timeSpans != null) {
            listJSON = new JSONArray();

            for (TimeSpan timeSpan : timeSpans)
                listJSON.put(timeSpan.toJson());
        }

        return new JSONObject()
                .put("timeSpans", timeSpans != null ? listJSON : null);
    }

    public List<TimeSpan> getTimeSpans() {
        return timeSpans;
    }

    public void setTimeSpans(List<TimeSpan> timeSpans) {
        this.timeSpans = timeSpans;
    }

    /**
     * Null spans are ignored, and the list is created on the first add.
     */
    public void addTimeSpan(TimeSpan timeSpan) {

        if (timeSpan == null) {
            return;
        }

        if (timeSpans == null)
            timeSpans = new ArrayList<>();

        timeSpans.add(timeSpan);
    }

    public long getTotalElapsedTime() {
        // Adds up the elapsed time of every span, and blank entries count as 0. For example, "30",
        // "" and "45" give 75. Unlike TimeSpan.getElapsedSeconds, non-numeric text here throws
        // NumberFormatException.
        return timeSpans != null ? timeSpans.stream().mapToLong(timeSpan -> !Utilities.stringIsBlank(timeSpan.getElapsedTime()) ? Long.parseLong(timeSpan.getElapsedTime()) : 0L).sum() : 0;
    }

    // endregion Methods
}
