/*
 * Represents an account entry that can be built from a JSON object or passed between Android
 * components as a Parcel. fromJson reads every field leniently with defaults, while writeToParcel
 * and createFromParcel must handle the same fields in the same order and types, because Parcel
 * reads are positional. Booleans travel as ints.
 */
package com.sydadex.fastfield.model

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONArray
import org.json.JSONObject

/**
 * @param linkedProviders social-OAuth providers (eg. "google", "apple") that
 * can be used to authenticate this account. When missing from the JSON it
 * deserializes as an empty list.
 *
 * @param allowsSocial whether social login is allowed for this account. The
 * provider entries may still be present when this is false.
 */
data class AvailableAccount(
    val accountGuid: String,
    val accountName: String,
    val accountId: Int,
    val switchType: String,
    val isCurrentAccount: Boolean,
    val isHomeAccount: Boolean,
    val orgId: String? = null,
    val linkedProviders: List<String> = emptyList(),
    val allowsSocial: Boolean = true,
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AvailableAccount> = object : Parcelable.Creator<AvailableAccount> {
            // Reads fields in exactly the order writeToParcel writes them; any nonzero int decodes
            // as true.
            override fun createFromParcel(parcel: Parcel): AvailableAccount {
                return AvailableAccount(
                    accountGuid = parcel.readString()!!,
                    accountName = parcel.readString()!!,
                    accountId = parcel.readInt(),
                    switchType = parcel.readString()!!,
                    isCurrentAccount = parcel.readInt() != 0,
                    isHomeAccount = parcel.readInt() != 0,
                    orgId = parcel.readString(),
                    linkedProviders = parcel.createStringArrayList()!!,
                    allowsSocial = parcel.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<AvailableAccount?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Missing keys fall back to an empty string, 0 or false, except allowsSocial, which
         * defaults to true so absence permits social login.
         */
        fun fromJson(json: JSONObject): AvailableAccount {
            val providersArray: JSONArray? = json.optJSONArray("linkedProviders")
            val providers = mutableListOf<String>()
            if (providersArray != null) {
                for (i in 0 until providersArray.length()) {
                    // Entries for which optString yields null are skipped, and the rest keep their
                    // array order.
                    providersArray.optString(i, null)?.let { providers.add(it) }
                }
            }
            return AvailableAccount(
                accountGuid = json.optString("accountGuid"),
                accountName = json.optString("accountName"),
                accountId = json.optInt("accountId"),
                switchType = json.optString("switchType"),
                isCurrentAccount = json.optBoolean("isCurrentAccount"),
                isHomeAccount = json.optBoolean("isHomeAccount"),
                orgId = if (json.isNull("orgId")) null else json.optString("orgId", null),
                linkedProviders = providers,
                allowsSocial = json.optBoolean("allowsSocial", true)
            )
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(accountGuid)
        dest.writeString(accountName)
        dest.writeInt(accountId)
        dest.writeString(switchType)
        dest.writeInt(if (isCurrentAccount) 1 else 0)
        dest.writeInt(if (isHomeAccount) 1 else 0)
        // writeString accepts null, which is why orgId is read back with readString and no !!.
        dest.writeString(orgId)
        // Pairs with createStringArrayList on the read side; swapping either call breaks decoding
        // of every later field.
        dest.writeStringList(linkedProviders)
        dest.writeInt(if (allowsSocial) 1 else 0)
    }
}
