/*
 * A user group of the account, built from JSON, with setters, by copy or from a Parcel. allowEdit
 * starts true and is changed only by JSON or a parcel. accountId is never read from JSON and stays
 * 0 until setAccountId. Equality uses the unique id and name only.
 */
package com.sydadex.fastfield.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import java.util.Objects;

/**
 * A user group of the account. Two groups are equal when their unique ids and names are.
 */
public class UserGroup implements Parcelable {

    private int accountId;
    private String name;
    private String uniqueId;
    private boolean allowEdit = true;

    public UserGroup() {}

    public UserGroup(JSONObject json) {
        name = json.optString("name");
        uniqueId = json.optString("uniqueId");
        // A missing allowEdit key keeps editing allowed.
        allowEdit = json.optBoolean("allowEdit", true);
    }

    /**
     * Returns a separate object with the same four fields. The two compare equal, and later setter
     * calls on one leave the other unchanged.
     */
    public UserGroup copy() {
        UserGroup group = new UserGroup();
        group.accountId = accountId;
        group.name = name;
        group.uniqueId = uniqueId;
        group.allowEdit = allowEdit;
        return group;
    }

    public int getAccountId() { return accountId; }
    public void setAccountId(int accountId) { this.accountId = accountId; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getUniqueId() { return uniqueId; }
    public void setUniqueId(String uniqueId) { this.uniqueId = uniqueId; }

    public boolean isAllowEdit() { return allowEdit; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UserGroup)) return false;
        UserGroup that = (UserGroup) o;
        // accountId and allowEdit take no part, so groups with the same id and name are equal
        // across accounts. hashCode uses the same two fields, which keeps hash-based collections
        // consistent.
        return Objects.equals(uniqueId, that.uniqueId) && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uniqueId, name);
    }

    // MARK: - Parcelable

    protected UserGroup(Parcel in) {
        // Same order as writeToParcel. allowEdit travels as a byte, 1 for true and 0 for false.
        accountId = in.readInt();
        name = in.readString();
        uniqueId = in.readString();
        allowEdit = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(accountId);
        dest.writeString(name);
        dest.writeString(uniqueId);
        dest.writeByte((byte) (allowEdit ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserGroup> CREATOR = new Creator<UserGroup>() {
        @Override
        public UserGroup createFromParcel(Parcel in) {
            return new UserGroup(in);
        }

        @Override
        public UserGroup[] newArray(int size) {
            return new UserGroup[size];
        }
    };
}
