/*
 * Holds the optional trim and find-and-replace settings for an OCR field and copies them through a
 * Parcel by hand. Each option is written as a 0/1 presence flag and then, when present, that
 * option's own parcel data. The CREATOR reads the same flags in the same order, so writeToParcel
 * and createFromParcel must be changed together.
 */
package com.sydadex.fastfield.model.ocr

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OCRFieldEditOptions(
    val trimOptions: OCRFieldOptionTrim? = null,
    val findAndReplaceOptions: OCRFieldOptionFindReplace? = null
)
 : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // trimOptions
        if (trimOptions == null) { dest.writeInt(0) }
        else { dest.writeInt(1); trimOptions.writeToParcel(dest, flags) }

        // findAndReplaceOptions
        if (findAndReplaceOptions == null) { dest.writeInt(0) }
        else { dest.writeInt(1); findAndReplaceOptions.writeToParcel(dest, flags) }
    }

    companion object CREATOR : Parcelable.Creator<OCRFieldEditOptions> {
        override fun createFromParcel(parcel: Parcel): OCRFieldEditOptions {
            // Arguments are evaluated left to right, so the trim flag and its data are read before
            // the find-and-replace flag. Any nonzero flag counts as present.
            return OCRFieldEditOptions(
                if (parcel.readInt() != 0) OCRFieldOptionTrim.CREATOR.createFromParcel(parcel) else null,
                if (parcel.readInt() != 0) OCRFieldOptionFindReplace.CREATOR.createFromParcel(parcel) else null
            )
        }

        override fun newArray(size: Int): Array<OCRFieldEditOptions?> {
            return arrayOfNulls(size)
        }
    }
}
