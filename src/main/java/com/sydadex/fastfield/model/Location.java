/*
 * Holds a place's coordinates and address, read from JSON or rebuilt from a Parcel. Coordinates
 * are boxed Doubles so that "no value" can be told apart from zero in every path.
 */
package com.sydadex.fastfield.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The place of a form or dispatch: coordinates (either may be missing) and an address.
 */
public class Location implements Parcelable {

    private Double latitude;
    private Double longitude;
    private String address;

    public Location(Double latitude, Double longitude, String address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }

    public Location(JSONObject json) {
        // A missing or JSON-null coordinate becomes null, which the distance sort treats as having
        // no position. A value that is not numeric becomes NaN instead.
        latitude = json.isNull("latitude") || !json.has("latitude") ? null : json.optDouble("latitude");
        longitude = json.isNull("longitude") || !json.has("longitude") ? null : json.optDouble("longitude");
        // A missing or JSON-null address stays null rather than becoming an empty string.
        address = json.isNull("address") ? null : json.optString("address");
    }

    public Double getLatitude() { return latitude; }

    public Double getLongitude() { return longitude; }

    public String getAddress() { return address; }

    // MARK: - Parcelable

    protected Location(Parcel in) {
        // readValue and writeValue carry a type tag, so null coordinates survive the round trip.
        // The read order must match writeToParcel.
        latitude = (Double) in.readValue(Double.class.getClassLoader());
        longitude = (Double) in.readValue(Double.class.getClassLoader());
        address = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(latitude);
        dest.writeValue(longitude);
        dest.writeString(address);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Location> CREATOR = new Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel in) {
            return new Location(in);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };
}
