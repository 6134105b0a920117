/*
 * Describes one account a user can switch between, with flags for whether it is the home account,
 * whether it is selected, and whether data or media posting URLs are overridden. Instances are
 * built from JSON and can be passed between Android components as a Parcelable. The parcel
 * constructor reads the fields in exactly the order writeToParcel writes them. Only the selection
 * flag can change after construction.
 */
package com.sydadex.fastfield.fieldmodels;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class FloatingUserAccount implements Parcelable {

    //region Fields

    private final int userId;
    private final int accountId;
    private final String accountUniqueId;
    private final String accountName;
    private final boolean isHomeAccount;
    private boolean isSelected;
    private final boolean hasDataPostUrlOverride;
    private final boolean hasMediaPostUrlOverride;

    //endregion Fields

    //region Constructor

    public FloatingUserAccount(JSONObject json) {
        // Absent keys fall back to 0 from optInt and false from optBoolean.
        userId = json.optInt("userId");
        accountId = json.optInt("accountId");
        accountUniqueId = json.optString("accountUniqueId");
        accountName = json.optString("accountName");
        isHomeAccount = json.optBoolean("isHomeAccount");
        isSelected = json.optBoolean("isSelected");
        hasDataPostUrlOverride = json.optBoolean("hasDataPostUrlOverride");
        hasMediaPostUrlOverride = json.optBoolean("hasMediaPostUrlOverride");
    }

    //endregion Constructor

    //region Getters and Setters

    public int getUserId() {
        return userId;
    }

    public int getAccountId() {
        return accountId;
    }

    public String getAccountUniqueId() {
        return accountUniqueId;
    }

    public String getAccountName() {
        return accountName;
    }

    public boolean isHomeAccount() {
        return isHomeAccount;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isHasDataPostUrlOverride() {
        return hasDataPostUrlOverride;
    }

    public boolean isHasMediaPostUrlOverride() {
        return hasMediaPostUrlOverride;
    }

    //endregion Getters and Setters

    //region Parcelable

    protected FloatingUserAccount(Parcel in) {
        // Reads must follow the order used in writeToParcel field for field, since a parcel stores
        // no names; swapping two reads would silently mix up values of the same type.
        userId = in.readInt();
        accountId = in.readInt();
        accountUniqueId = in.readString();
        accountName = in.readString();
        // Each boolean travels as one byte, 1 for true and 0 for false, and any nonzero byte reads
        // back as true.
        isHomeAccount = in.readByte() != 0;
        isSelected = in.readByte() != 0;
        hasDataPostUrlOverride = in.readByte() != 0;
        hasMediaPostUrlOverride = in.readByte() != 0;
    }

    /**
     * Android uses this static CREATOR to rebuild instances and arrays from a parcel.
     */
    public static final Creator<FloatingUserAccount> CREATOR = new Creator<FloatingUserAccount>() {
        @Override
        public FloatingUserAccount createFromParcel(Parcel in) {
            return new FloatingUserAccount(in);
        }

        @Override
        public FloatingUserAccount[] newArray(int size) {
            return new FloatingUserAccount[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userId);
        dest.writeInt(accountId);
        dest.writeString(accountUniqueId);
        dest.writeString(accountName);
        dest.writeByte((byte) (isHomeAccount ? 1 : 0));
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeByte((byte) (hasDataPostUrlOverride ? 1 : 0));
        dest.writeByte((byte) (hasMediaPostUrlOverride ? 1 : 0));
    }

    //endregion Parcelable
}
