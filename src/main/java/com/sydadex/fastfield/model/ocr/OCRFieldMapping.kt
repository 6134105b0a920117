/*
 * Describes one OCR field mapping and copies it through a Parcel by hand. It holds an id, an
 * optional field key, name and type, a section id, a list of bounding-box floats and optional edit
 * options. The write order is three strings, a presence flag plus the enum name for fieldType, the
 * section id, a length-prefixed float list, and then a presence flag for the nested edit options.
 * createFromParcel must read in exactly that order.
 */
package com.sydadex.fastfield.model.ocr

import android.os.Parcel
import android.os.Parcelable
import com.sydadex.fastfield.enums.FieldType
import com.squareup.moshi.JsonClass
import java.util.ArrayList
import java.util.UUID

@JsonClass(generateAdapter = true)
data class OCRFieldMapping(
    val id: String = UUID.randomUUID().toString(),
    val fieldKey: String? = null,
    val fieldName: String? = null,
    val fieldType: FieldType? = null,
    val sectionUniqueId: String? = null,
    val boundingBox: List<Float>,
    val editOptions: OCRFieldEditOptions? = null
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(fieldKey)
        dest.writeString(fieldName)
        // The enum is sent as its name, and FieldType.valueOf on the reading side throws
        // IllegalArgumentException for a name it does not recognise.
        if (fieldType == null) {dest.writeInt(0)}
        else { dest.writeInt(1); dest.writeString(fieldType.name) }
        dest.writeString(sectionUniqueId)

        // write list
        dest.writeInt(boundingBox.size)
        // The size is written first so the reader knows how many floats follow. For example, a box
        // of 4 values is written as the int 4 followed by 4 floats.
        for (i in boundingBox) {
            dest.writeFloat(i)
        }

        // editOptions
        if (editOptions == null) { dest.writeInt(0) }
        else { dest.writeInt(1); editOptions.writeToParcel(dest, flags) }
    }

    companion object CREATOR : Parcelable.Creator<OCRFieldMapping> {
        override fun createFromParcel(parcel: Parcel): OCRFieldMapping {
            // writeToParcel always writes a non-null id, so the !! holds for parcels it produced.
            val id = parcel.readString()!!
            val fieldKey = parcel.readString()
            val fieldName = parcel.readString()
            val fieldType: FieldType? = if (parcel.readInt() == 0) null else FieldType.valueOf(parcel.readString()!!)
            val sectionUniqueId = parcel.readString()

            // read list
            val size = parcel.readInt()
            val bBoxList = ArrayList<Float>(size)
            repeat(size) {
                bBoxList.add(parcel.readFloat())
            }

            // This is read last to match the write order, and the nested CREATOR reads its own
            // presence flags from the same parcel.
            val editOptions = if (parcel.readInt() == 0) null else OCRFieldEditOptions.CREATOR.createFromParcel(parcel)

            return OCRFieldMapping(
                id,
                fieldKey,
                fieldName,
                fieldType,
                sectionUniqueId,
                bBoxList,
                editOptions
            )
        }

        override fun newArray(size: Int): Array<OCRFieldMapping?> {
            return arrayOfNulls(size)
        }
    }
}
