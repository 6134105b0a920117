/*
 * Holds the extra data kept for one field, keyed by its fieldKey: hidden flags, capture location,
 * time stamp, timer spans and a data table selection. The JSON constructor reads these, unwrapping
 * a location that was saved whole; toJson writes back only the entries that are set, and isEmpty
 * is true exactly when toJson would write nothing but the key. The timer part is parsed by
 * TimerMeta, and the data table part goes through the shared Moshi instance from GlobalState in
 * both directions.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.model.DataTableMeta;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-field metadata kept on a section ("fieldsMetaData") and sent with the form data: capture
 * location and time stamp, hidden flags, timer spans and data table selections.
 */
public class FieldMetaData {

    //region Fields

    private String fieldKey;
    /**
     * false is the unset value, and toJson leaves it out.
     */
    private boolean hidden;
    private String hideOnReport;
    /**
     * Kept as raw JSON and written back unchanged.
     */
    private JSONObject location;
    private String timestamp;
    private TimerMeta timerMeta;
    private DataTableMeta dataTable;

    //endregion Fields

    //region Constructors

    public FieldMetaData(String fieldKey) {
        // Only the key is set, so a new instance is empty until a setter fills something in.
        this.fieldKey = fieldKey;
    }

    public FieldMetaData(JSONObject json) {
        fieldKey = json.optString("fieldKey");
        hidden = json.optBoolean("hidden");
        // null when the key is missing or JSON null; any other value is kept as a string.
        hideOnReport = json.has("hideOnReport") && !json.isNull("hideOnReport") ? json.optString("hideOnReport") : null;
        location = json.optJSONObject("location");
        // A form saved whole by Gson keeps a JSONObject under "nameValuePairs".
        if (location != null && location.optJSONObject("nameValuePairs") != null) {
            location = location.optJSONObject("nameValuePairs");
        }
        // Same rule as hideOnReport: missing or JSON null gives null.
        timestamp = json.has("timestamp") && !json.isNull("timestamp") ? json.optString("timestamp") : null;
        // A failure in either nested parse is logged and leaves that part null; if TimerMeta
        // fails, the data table is not read either.
        try {
            JSONObject jTimer = json.optJSONObject("timerMeta");
            if (jTimer != null) {
                timerMeta = new TimerMeta(jTimer);
            }
            JSONObject jDataTable = json.optJSONObject("dataTable");
            if (jDataTable != null) {
                dataTable = GlobalState.getInstance().getMoshi().adapter(DataTableMeta.class).fromJson(jDataTable.toString());
            }
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("FieldMetaData", String.format("FieldMetaData(JSONObject) error: %s", ex.getMessage()));
        }
    }

    //endregion Constructors

    //region Methods

    public boolean isEmpty() {
        // Checks the same conditions toJson uses to skip each entry, so true means toJson would
        // write only fieldKey; a blank timestamp counts as empty.
        return !hidden && hideOnReport == null && location == null && Utilities.stringIsBlank(timestamp)
                && timerMeta == null && dataTable == null;
    }

    /**
     * Entries still at their unset value are omitted, so output read back in gives the same
     * values.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("fieldKey", fieldKey);
        if (hidden) {
            json.put("hidden", true);
        }
        if (hideOnReport != null) {
            json.put("hideOnReport", hideOnReport);
        }
        if (location != null) {
            json.put("location", location);
        }
        if (!Utilities.stringIsBlank(timestamp)) {
            json.put("timestamp", timestamp);
        }
        if (timerMeta != null) {
            json.put("timerMeta", timerMeta.toJson());
        }
        if (dataTable != null) {
            // Moshi writes the table as a string, which is parsed back into a JSONObject so it
            // nests as an object rather than a quoted string.
            json.put("dataTable", new JSONObject(GlobalState.getInstance().getMoshi().adapter(DataTableMeta.class).toJson(dataTable)));
        }
        return json;
    }

    //endregion Methods

    //region Getters and setters

    public String getFieldKey() { return fieldKey; }

    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }

    public String getHideOnReport() { return hideOnReport; }
    public void setHideOnReport(String hideOnReport) { this.hideOnReport = hideOnReport; }

    public JSONObject getLocation() { return location; }
    public void setLocation(JSONObject location) { this.location = location; }

    public String getTimestamp() { return timestamp; }
    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }

    public TimerMeta getTimerMeta() { return timerMeta; }
    public void setTimerMeta(TimerMeta timerMeta) { this.timerMeta = timerMeta; }

    /**
     * The accessors say DataTableMeta, but the field and its JSON key are "dataTable".
     */
    public DataTableMeta getDataTableMeta() { return dataTable; }
    public void setDataTableMeta(DataTableMeta dataTableMeta) { this.dataTable = dataTableMeta; }

    //endregion Getters and setters
}
