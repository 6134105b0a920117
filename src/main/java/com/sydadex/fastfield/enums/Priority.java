/*
 * Defines four task priorities, each with a stored name, a display name read from the app's string
 * resources, and a color resource id. Display names are resolved through GlobalState.getInstance()
 * once, when the enum class first loads, so that instance must exist by then, and the stored text
 * stays fixed afterwards. get maps a stored name back to its constant through a map filled in the
 * static block.
 */
package com.sydadex.fastfield.enums;

import com.google.gson.annotations.SerializedName;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.utility.GlobalState;

import java.util.HashMap;
import java.util.Map;

public enum Priority {

    @SerializedName("None")
    NONE("None", GlobalState.getInstance().getString(R.string.none), R.color.formListPriorityNone),

    @SerializedName("Low")
    LOW("Low", GlobalState.getInstance().getString(R.string.low), R.color.formListPriorityLow),

    @SerializedName("Medium")
    MEDIUM("Medium", GlobalState.getInstance().getString(R.string.medium), R.color.formListPriorityMedium),

    @SerializedName("High")
    HIGH("High", GlobalState.getInstance().getString(R.string.high), R.color.formListPriorityHigh);

    private static final Map<String, Priority> lookup = new HashMap<>();

    static {
        for (Priority p : Priority.values()) {
            lookup.put(p.priorityName(), p);
        }
    }

    private final String priorityName;

    private final String priorityNameLocalized;

    /**
     * A color resource id, not a color value; it must be resolved through resources before
     * drawing.
     */
    private final int priorityColor;

    Priority(String priorityName, String priorityNameLocalized, int priorityColor) {
        this.priorityName = priorityName;
        this.priorityNameLocalized = priorityNameLocalized;
        this.priorityColor = priorityColor;
    }

    public String priorityName() {
        return priorityName;
    }

    public String priorityNameLocalized() {
        return priorityNameLocalized;
    }

    public int priorityColor() {
        return priorityColor;
    }

    /**
     * Case-sensitive; returns null for a null or unknown name, so get("low") finds nothing.
     */
    public static Priority get(String priority) {
        return lookup.get(priority);
    }
}
