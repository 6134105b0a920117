/*
 * Holds one user's names together with the group they belong to. It is filled through setters and
 * passed between components as a Parcelable. A user in several groups appears as several of these
 * objects, differing only in the group fields. No equals override exists, so two objects with the
 * same fields are still distinct.
 */
package com.sydadex.fastfield.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user in one of the account's groups (one entry per user per group).
 */
public class UserGroupUser implements Parcelable {

    private String firstName;
    private String lastName;
    private String userName;
    private String groupName;
    private String groupUniqueId;

    /**
     * Every field stays null until a setter fills it.
     */
    public UserGroupUser() {}

    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }

    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }

    public String getGroupName() { return groupName; }
    public void setGroupName(String groupName) { this.groupName = groupName; }

    public String getGroupUniqueId() { return groupUniqueId; }
    public void setGroupUniqueId(String groupUniqueId) { this.groupUniqueId = groupUniqueId; }

    // MARK: - Parcelable

    protected UserGroupUser(Parcel in) {
        // Reads the five strings in the order writeToParcel wrote them. Changing the order on one
        // side only would shift every field into the wrong slot.
        firstName = in.readString();
        lastName = in.readString();
        userName = in.readString();
        groupName = in.readString();
        groupUniqueId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so unset fields come back null after the round trip.
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(userName);
        dest.writeString(groupName);
        dest.writeString(groupUniqueId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserGroupUser> CREATOR = new Creator<UserGroupUser>() {
        @Override
        public UserGroupUser createFromParcel(Parcel in) {
            return new UserGroupUser(in);
        }

        @Override
        public UserGroupUser[] newArray(int size) {
            return new UserGroupUser[size];
        }
    };
}
