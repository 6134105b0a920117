/*
 * Names each kind of form field and pairs it with one string that serves two roles: Gson's JSON
 * name (through SerializedName) and the key for lookup by name. A static block runs once when the
 * class loads and fills a map from each name to its constant. get reads only that map.
 */
package com.sydadex.fastfield.enums;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum FieldType {

    /**
     * On every constant the SerializedName text and the constructor argument are identical, so
     * Gson's names and get agree; changing only one of them would make JSON parsing and name
     * lookup disagree.
     */
    @SerializedName("AudioPicker")
    AUDIO_PICKER("AudioPicker"),

    @SerializedName("BarCodeReader")
    BARCODE_READER("BarCodeReader"),

    @SerializedName("ComputedLabel")
    COMPUTED_LABEL("ComputedLabel"),

    @SerializedName("DatePicker")
    DATE_PICKER("DatePicker"),

    @SerializedName("DocumentViewer")
    DOCUMENT_VIEWER("DocumentViewer"),

    @SerializedName("FormattedInput")
    FORMATTED_INPUT("FormattedInput"),

    @SerializedName("GlobalListPicker")
    GLOBAL_LIST_PICKER("GlobalListPicker"),

    @SerializedName("InlinePhoto")
    INLINE_PHOTO("InlinePhoto"),

    @SerializedName("ListPicker")
    LIST_PICKER("ListPicker"),

    @SerializedName("LocationPicker")
    LOCATION_PICKER("LocationPicker"),

    @SerializedName("LookupListPicker")
    LOOKUP_LIST_PICKER("LookupListPicker"),

    @SerializedName("MultiLineEntry")
    MULTI_LINE_ENTRY("MultiLineEntry"),

    @SerializedName("MultiPhotoPicker")
    MULTI_PHOTO_PICKER("MultiPhotoPicker"),

    @SerializedName("NFCReader")
    NFC_READER("NFCReader"),

    @SerializedName("PhotoPicker")
    PHOTO_PICKER("PhotoPicker"),

    @SerializedName("RatingSelector")
    RATING_SELECTOR("RatingSelector"),

    @SerializedName("RequiredAcknowledgment")
    REQUIRED_ACKNOWLEDGMENT("RequiredAcknowledgment"),

    @SerializedName("SignatureCapture")
    SIGNATURE_CAPTURE("SignatureCapture"),

    @SerializedName("SingleLineEntryAlpha")
    SINGLE_LINE_ENTRY_ALPHA("SingleLineEntryAlpha"),

    @SerializedName("SingleLineEntryNumeric")
    SINGLE_LINE_ENTRY_NUMERIC("SingleLineEntryNumeric"),

    @SerializedName("SubFormPicker")
    SUB_FORM_PICKER("SubFormPicker"),

    @SerializedName("SwitchPicker")
    SWITCH_PICKER("SwitchPicker"),

    @SerializedName("TextLabel")
    TEXT_LABEL("TextLabel"),

    @SerializedName("ThreeState")
    THREE_STATE("ThreeState"),

    @SerializedName("Timer")
    TIMER("Timer"),

    @SerializedName("Variable")
    VARIABLE("Variable"),

    @SerializedName("VideoPicker")
    VIDEO_PICKER("VideoPicker"),

    @SerializedName("WebLink")
    WEB_LINK("WebLink");

    /**
     * Filled once in the static block and only read after that; keys match case-sensitively.
     */
    private static final Map<String, FieldType> lookup = new HashMap<>();

    static {
        // Enum constants are created before this static block runs, so values() already holds all
        // of them here. No two constants share a name, so no entry overwrites another.
        for (FieldType f : FieldType.values()) {

            // Map each field type name to its enum value so types can be looked up by name.
            lookup.put(f.fieldTypeName(), f);
        }
    }

    private final String fieldTypeName;

    FieldType(String fieldTypeName) {
        this.fieldTypeName = fieldTypeName;
    }


    public String fieldTypeName() {
        return fieldTypeName;
    }

    /**
     * Returns null for a null or unknown name; for example, get("Timer") gives TIMER but
     * get("TIMER") gives null.
     */
    public static FieldType get(String type) {
        return lookup.get(type);
    }

}
