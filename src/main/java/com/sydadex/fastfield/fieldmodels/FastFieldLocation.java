/*
 * Holds one location, with coordinates, accuracy and address parts, built in one of three ways.
 * The Location constructor copies only the coordinates and accuracy; the JSON constructor reads
 * every field and accepts either of two keys for the formatted address and the user-defined flag;
 * the Parcel constructor restores what writeToParcel wrote. writeToParcel and the Parcel
 * constructor must keep the same field order and types, or every value after the first mismatch is
 * read into the wrong field. Anything a source does not supply stays 0, null or false.
 */
package com.sydadex.fastfield.fieldmodels;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A captured location: coordinates, accuracy and the address parts of a location picker or a
 * geo-tagged field. Read from the JSON the form sends ("formatted_address", "horizontal_accuracy",
 * ...) and passed between screens as a Parcelable.
 */
public class FastFieldLocation implements Parcelable {

    //region Fields

    private double latitude;
    private double longitude;
    private double altitude;
    /**
     * Horizontal and vertical accuracy are kept as doubles, whatever the source's type.
     */
    private double horizontal_accuracy;
    private double vertical_accuracy;
    private String address;
    private String formattedAddress;
    private String featureName;
    private String subThoroughfare;
    private String thoroughfare;
    private String subLocality;
    private String locality;
    private String subAdminArea;
    private String adminArea;
    private String postalCode;
    private String countryCode;
    private String countryName;
    private String phone;
    private String premises;
    private String url;
    /**
     * Stored and passed along only; nothing in this class reads it.
     */
    private String selectedMapType;
    /**
     * Read in the JSON constructor from either "isUserDefinedLocation" or "userDefinedLocation".
     */
    private boolean userDefinedLocation;

    //endregion Fields

    //region Constructors

    public FastFieldLocation() {}

    /**
     * Only coordinates and accuracy are copied; every address field stays null.
     */
    public FastFieldLocation(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        altitude = location.getAltitude();
        // getAccuracy returns a float, which is widened to double here.
        horizontal_accuracy = location.getAccuracy();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The vertical accuracy getter exists only from API 26, so older devices leave it at
            // 0.
            vertical_accuracy = location.getVerticalAccuracyMeters();
        }
    }

    public FastFieldLocation(JSONObject json) {
        // A missing or non-numeric coordinate becomes 0, so a missing latitude and a real latitude
        // of 0 cannot be told apart.
        latitude = json.optDouble("latitude", 0);
        longitude = json.optDouble("longitude", 0);
        altitude = json.optDouble("altitude", 0);
        horizontal_accuracy = json.optDouble("horizontal_accuracy", 0);
        vertical_accuracy = json.optDouble("vertical_accuracy", 0);
        // Read through the helper below, so a missing key or a JSON null gives null rather than an
        // empty or "null" string.
        address = optString(json, "address");
        // The form sends "formatted_address"; a location saved with the form keeps its field name.
        formattedAddress = optString(json, json.has("formatted_address") ? "formatted_address" : "formattedAddress");
        featureName = optString(json, "featureName");
        subThoroughfare = optString(json, "subThoroughfare");
        thoroughfare = optString(json, "thoroughfare");
        subLocality = optString(json, "subLocality");
        locality = optString(json, "locality");
        subAdminArea = optString(json, "subAdminArea");
        adminArea = optString(json, "adminArea");
        postalCode = optString(json, "postalCode");
        countryCode = optString(json, "countryCode");
        countryName = optString(json, "countryName");
        phone = optString(json, "phone");
        premises = optString(json, "premises");
        url = optString(json, "url");
        selectedMapType = optString(json, "selectedMapType");
        // "isUserDefinedLocation" wins when present; otherwise "userDefinedLocation" is used, and
        // false if neither key exists.
        userDefinedLocation = json.optBoolean("isUserDefinedLocation", json.optBoolean("userDefinedLocation"));
    }

    private static String optString(JSONObject json, String key) {
        // isNull is true both for a missing key and for JSON null, so both map to Java null; only
        // a present value goes through optString.
        return json.isNull(key) ? null : json.optString(key);
    }

    //endregion Constructors

    //region Getters and setters

    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }

    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }

    public double getAltitude() { return altitude; }
    public void setAltitude(double altitude) { this.altitude = altitude; }

    public double getHorizontal_accuracy() { return horizontal_accuracy; }
    public void setHorizontal_accuracy(double horizontal_accuracy) { this.horizontal_accuracy = horizontal_accuracy; }

    public double getVertical_accuracy() { return vertical_accuracy; }
    public void setVertical_accuracy(double vertical_accuracy) { this.vertical_accuracy = vertical_accuracy; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public String getFormattedAddress() { return formattedAddress; }
    public void setFormattedAddress(String formattedAddress) { this.formattedAddress = formattedAddress; }

    public String getFeatureName() { return featureName; }
    public void setFeatureName(String featureName) { this.featureName = featureName; }

    public String getSubThoroughfare() { return subThoroughfare; }
    public void setSubThoroughfare(String subThoroughfare) { this.subThoroughfare = subThoroughfare; }

    public String getThoroughfare() { return thoroughfare; }
    public void setThoroughfare(String thoroughfare) { this.thoroughfare = thoroughfare; }

    public String getSubLocality() { return subLocality; }
    public void setSubLocality(String subLocality) { this.subLocality = subLocality; }

    public String getLocality() { return locality; }
    public void setLocality(String locality) { this.locality = locality; }

    public String getSubAdminArea() { return subAdminArea; }
    public void setSubAdminArea(String subAdminArea) { this.subAdminArea = subAdminArea; }

    public String getAdminArea() { return adminArea; }
    public void setAdminArea(String adminArea) { this.adminArea = adminArea; }

    public String getPostalCode() { return postalCode; }
    public void setPostalCode(String postalCode) { this.postalCode = postalCode; }

    public String getCountryCode() { return countryCode; }
    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }

    public String getCountryName() { return countryName; }
    public void setCountryName(String countryName) { this.countryName = countryName; }

    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }

    public String getPremises() { return premises; }
    public void setPremises(String premises) { this.premises = premises; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public String getSelectedMapType() { return selectedMapType; }
    public void setSelectedMapType(String selectedMapType) { this.selectedMapType = selectedMapType; }

    public boolean isUserDefinedLocation() { return userDefinedLocation; }
    // Kotlin callers use the property name userDefinedLocation.
    public boolean getUserDefinedLocation() { return userDefinedLocation; }
    /**
     * Sets the value behind both isUserDefinedLocation and getUserDefinedLocation.
     */
    public void setUserDefinedLocation(boolean userDefinedLocation) { this.userDefinedLocation = userDefinedLocation; }

    //endregion Getters and setters

    //region Parcelable

    protected FastFieldLocation(Parcel in) {
        // The five doubles come first, in the same order writeToParcel writes them.
        latitude = in.readDouble();
        longitude = in.readDouble();
        altitude = in.readDouble();
        horizontal_accuracy = in.readDouble();
        vertical_accuracy = in.readDouble();
        // The sixteen strings follow, from address to selectedMapType; writeString and readString
        // carry null, so empty fields survive the trip.
        address = in.readString();
        formattedAddress = in.readString();
        featureName = in.readString();
        subThoroughfare = in.readString();
        thoroughfare = in.readString();
        subLocality = in.readString();
        locality = in.readString();
        subAdminArea = in.readString();
        adminArea = in.readString();
        postalCode = in.readString();
        countryCode = in.readString();
        countryName = in.readString();
        phone = in.readString();
        premises = in.readString();
        url = in.readString();
        selectedMapType = in.readString();
        // The flag is written as a single byte, so any nonzero byte reads as true.
        userDefinedLocation = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor exactly: five doubles, sixteen strings,
        // one byte.
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(altitude);
        dest.writeDouble(horizontal_accuracy);
        dest.writeDouble(vertical_accuracy);
        dest.writeString(address);
        dest.writeString(formattedAddress);
        dest.writeString(featureName);
        dest.writeString(subThoroughfare);
        dest.writeString(thoroughfare);
        dest.writeString(subLocality);
        dest.writeString(locality);
        dest.writeString(subAdminArea);
        dest.writeString(adminArea);
        dest.writeString(postalCode);
        dest.writeString(countryCode);
        dest.writeString(countryName);
        dest.writeString(phone);
        dest.writeString(premises);
        dest.writeString(url);
        dest.writeString(selectedMapType);
        // Parcel has no plain boolean write here, so the flag travels as byte 1 or 0.
        dest.writeByte((byte) (userDefinedLocation ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android rebuilds the object through this static CREATOR when it unparcels an intent extra or
     * saved state.
     */
    public static final Creator<FastFieldLocation> CREATOR = new Creator<FastFieldLocation>() {
        @Override
        public FastFieldLocation createFromParcel(Parcel in) {
            return new FastFieldLocation(in);
        }

        @Override
        public FastFieldLocation[] newArray(int size) {
            // Gives an empty array of the requested size for the platform to fill.
            return new FastFieldLocation[size];
        }
    };

    //endregion Parcelable
}
