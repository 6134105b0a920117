/*
 * Describes one form field attached to a task: its key, an optional sub-form instance guid and
 * repeating-section index that locate it, plus a display name, field type, attached flag and list
 * of photo paths. Task creates these from JSON and writes key, guid and index back, while the
 * whole object travels in Parcels through CREATOR and the protected Parcel constructor.
 */
package com.sydadex.fastfield.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.sydadex.fastfield.enums.FieldType;

import java.util.ArrayList;
import java.util.List;

public class TaskAttachment implements Parcelable {
    public static final Parcelable.Creator<TaskAttachment> CREATOR = new Parcelable.Creator<TaskAttachment>() {
        @Override
        public TaskAttachment createFromParcel(Parcel source) {
            return new TaskAttachment(source);
        }

        @Override
        public TaskAttachment[] newArray(int size) {
            return new TaskAttachment[size];
        }
    };

    private String fieldKey;
    private String fieldName;
    private String subFormInstanceGuid;
    /**
     * Boxed so null can mean the field is not inside a repeating section; in a Parcel a flag byte
     * marks null.
     */
    private Integer repeatingSectionIndex;
    /**
     * Not written to the Parcel, so it is null after a Parcel round trip.
     */
    private FieldType fieldType;
    private boolean attached;

    public List<String> getPhotoPaths() {
        return photoPaths;
    }

    public void setPhotoPaths(List<String> photoPaths) {
        this.photoPaths = photoPaths;
    }

    /**
     * Starts as an empty list so getPhotoCount and addPhotoPath work on a new attachment.
     */
    private List<String> photoPaths = new ArrayList<>();

    public TaskAttachment() {

    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public boolean isAttached() {
        return attached;
    }

    public void setAttached(boolean attached) {
        this.attached = attached;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(FieldType fieldType) {
        this.fieldType = fieldType;
    }

    /**
     * Counts the held list; a new attachment gives 0.
     */
    public int getPhotoCount(){   return photoPaths.size(); }

    public void addPhotoPath(String photoPath){
        this.photoPaths.add(photoPath);
    }

    public String getSubFormInstanceGuid() {
        return subFormInstanceGuid;
    }

    public void setSubFormInstanceGuid(String subFormInstanceGuid) {
        this.subFormInstanceGuid = subFormInstanceGuid;
    }

    public Integer getRepeatingSectionIndex() {
        return repeatingSectionIndex;
    }

    public void setRepeatingSectionIndex(Integer repeatingSectionIndex) {
        this.repeatingSectionIndex = repeatingSectionIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match TaskAttachment(Parcel); fieldType is not included.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.fieldKey);
        dest.writeString(this.fieldName);
        dest.writeString(this.subFormInstanceGuid);
        if (this.repeatingSectionIndex == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.repeatingSectionIndex);
        }
        dest.writeByte(this.attached ? (byte) 1 : (byte) 0);
        dest.writeStringList(this.photoPaths);
    }

    /**
     * Reads back in write order, including the flag byte before the optional index; the photo list
     * is rebuilt as a new ArrayList.
     */
    protected TaskAttachment(Parcel in) {
        this.fieldKey = in.readString();
        this.fieldName = in.readString();
        this.subFormInstanceGuid = in.readString();
        if (in.readByte() == 0) {
            this.repeatingSectionIndex = null;
        } else {
            this.repeatingSectionIndex = in.readInt();
        }
        this.attached = in.readByte() != 0;
        this.photoPaths = in.createStringArrayList();
    }


}
