/*
 * Holds one find-and-replace option, with a mode that defaults to "all" and optional find and
 * replace texts. Moshi can build an adapter for it, and it can be carried through an Android
 * Parcel.
 */
package com.sydadex.fastfield.model.ocr

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OCRFieldOptionFindReplace(
    val mode: String = "all",
    val findText: String? = null,
    val replaceText: String? = null
): Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the three strings in declaration order. createFromParcel reads them back in the same
     * order, so both must change together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(mode)
        dest.writeString(findText)
        dest.writeString(replaceText)
    }

    class Creator : Parcelable.Creator<OCRFieldOptionFindReplace> {
        /**
         * mode is never null when writeToParcel writes it, so the !! only fails on a parcel
         * written some other way.
         */
        override fun createFromParcel(source: Parcel): OCRFieldOptionFindReplace {
            return OCRFieldOptionFindReplace(
                mode = source.readString()!!,
                findText = source.readString(),
                replaceText = source.readString()
            )
        }

        override fun newArray(size: Int): Array<OCRFieldOptionFindReplace?> {
            return arrayOfNulls(size)
        }
    }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OCRFieldOptionFindReplace> = Creator()
    }
}
