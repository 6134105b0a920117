/*
 * Wraps one attachment read from JSON and can be passed between Android components as a
 * Parcelable. Its two strings are written and read in the same order.
 */
package com.sydadex.fastfield.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A file attached to a dispatch: the media key of the stored file and its comment.
 */
public class DispatchAttachment implements Parcelable {

    private String mediaKey;
    private String stringValue;

    public DispatchAttachment(JSONObject json) {
        // An explicit JSON null or a missing key leaves mediaKey null, while stringValue falls
        // back to an empty string in the same case.
        mediaKey = json.isNull("mediaKey") ? null : json.optString("mediaKey");
        stringValue = json.isNull("stringValue") ? "" : json.optString("stringValue");
    }

    public String getMediaKey() { return mediaKey; }

    public String getStringValue() { return stringValue; }

    // MARK: - Parcelable

    protected DispatchAttachment(Parcel in) {
        // The fields are read in the order writeToParcel writes them; changing one order without
        // the other swaps the values.
        mediaKey = in.readString();
        stringValue = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mediaKey);
        dest.writeString(stringValue);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DispatchAttachment> CREATOR = new Creator<DispatchAttachment>() {
        @Override
        public DispatchAttachment createFromParcel(Parcel in) {
            return new DispatchAttachment(in);
        }

        @Override
        public DispatchAttachment[] newArray(int size) {
            return new DispatchAttachment[size];
        }
    };
}
