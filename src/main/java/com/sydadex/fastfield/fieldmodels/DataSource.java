/*
 * Represents one selectable entry of a data source list, carrying ids, a display name, a value, an
 * optional filter value and a numeric value. It can be built empty, from every field, from a
 * single string used as both name and value, or from a JSON object. Equality and hashing look only
 * at the value and the filter value, so hash-based collections treat entries with the same pair as
 * duplicates whatever their ids or names.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DataSource {

    //region Fields

    private String id;
    private String remoteId;
    private String name;
    private String value;
    private String filterValue;
    private String valueColumnId;
    private Double numberValue;

    //endregion Fields

    //region Constructor

    public DataSource() {
    }

    /**
     * Stores numberValue as given, without the NaN and infinity check that the setter and the JSON
     * constructor apply.
     */
    public DataSource(String id, String remoteId, String name, String value, String filterValue, Double numberValue, String valueColumnId) {
        this.id = id;
        this.remoteId = remoteId;
        this.name = name;
        this.value = value;
        this.filterValue = filterValue;
        this.numberValue = numberValue;
        this.valueColumnId = valueColumnId;
    }

    public DataSource(String value) {
        this.name = value;
        this.value = value;
    }

    public DataSource(JSONObject json) {
        id = json.optString("id");
        remoteId = json.optString("remoteId");
        name = json.optString("name");
        value = json.optString("value");
        filterValue = json.optString("filterValue");
        valueColumnId = json.optString("valueColumnId");
        try {
            // optDouble returns NaN when the key is missing or not numeric; NaN and infinities
            // both become 0, so a parsed entry always holds a finite number.
            double number = json.optDouble("numberValue");
            if (Double.isNaN(number) || Double.isInfinite(number))
                number = 0;
            numberValue = number;
        } catch (Exception e) {
            numberValue = 0d;
        }
    }

    //endregion Constructor

    //region Getters and Setters

    public String getId() {
        return id;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }

    public Double getNumberValue() {
        return numberValue;
    }

    public void setNumberValue(Double numberValue) {
        // Null, NaN and infinite inputs are stored as 0, so setNumberValue(Double.NaN) leaves
        // getNumberValue() returning 0.0.
        if (numberValue == null || numberValue.isNaN() || numberValue.isInfinite())
            numberValue = 0d;
        this.numberValue = numberValue;
    }
    public String getValueColumnId() {
        return valueColumnId;
    }

    public void setValueColumnId(String valueColumnId) {
        this.valueColumnId = valueColumnId;
    }

    //endregion Getters and Setters

    //region Other Methods

    @Override
    public int hashCode() {
        // A blank filter value contributes 0, matching equals, which treats blank filter values as
        // equal. For example, value "A" with a blank filter hashes to 65 * 31 + 0 = 2015.
        int h = value == null ? 0 : value.hashCode();
        h = h * 31 + (Utilities.stringIsBlank(filterValue) ? 0 : filterValue.hashCode());

        return h;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass())
            return false;

        DataSource other = (DataSource) obj;

        // Only the value and the filter value decide equality
        if ((this.value == null ? other.value != null : !this.value.equals(other.value)))
            return false;

        // Two filter values that Utilities.stringIsBlank both reports as blank count as equal even
        // when the strings differ; otherwise they must match exactly.
        if (Utilities.stringIsBlank(filterValue)) {
            if (!Utilities.stringIsBlank(other.filterValue))
                return false;
        } else if (!this.filterValue.equals(other.filterValue))
            return false;

        return true;
    }

    /**
     * Return a list of the value properties of a list containing items of DataSource
     * @param dslist DataSource list
     * @return  List of DataSource.value properties
     */
    public static List<String> getValuesAsList(List<DataSource> dslist) {
        List<String> list = new ArrayList<>();
        for (DataSource ds : dslist) {
            list.add(ds.getValue());
        }
        return list;
    }

    //endregion Other Methods
}
