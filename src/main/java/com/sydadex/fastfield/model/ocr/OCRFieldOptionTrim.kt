/*
 * Holds optional counts for trimming at the start and end of a field's text. Moshi can build an
 * adapter for it, and it can be carried through an Android Parcel.
 */
package com.sydadex.fastfield.model.ocr

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OCRFieldOptionTrim(
    val trimFirst: Int? = null,
    val trimLast: Int? = null
): Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Each nullable Int is written as a 0 or 1 presence flag, followed by the value only when the
     * flag is 1. For example, trimFirst = 2 and trimLast = null write 1, 2, 0.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        if (trimFirst != null) {
            dest.writeInt(1)
            dest.writeInt(trimFirst)
        } else {
            dest.writeInt(0)
        }
        if (trimLast != null) {
            dest.writeInt(1)
            dest.writeInt(trimLast)
        } else {
            dest.writeInt(0)
        }
    }

    class Creator : Parcelable.Creator<OCRFieldOptionTrim> {
        /**
         * Kotlin evaluates the arguments left to right, so the first flag-and-value pair becomes
         * trimFirst. This reading order must match writeToParcel.
         */
        override fun createFromParcel(source: Parcel): OCRFieldOptionTrim {
            return OCRFieldOptionTrim(
                if (source.readInt() == 0) null else source.readInt(),
                if (source.readInt() == 0) null else source.readInt()
            )
        }

        override fun newArray(size: Int): Array<OCRFieldOptionTrim?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OCRFieldOptionTrim> = Creator()
    }
}
