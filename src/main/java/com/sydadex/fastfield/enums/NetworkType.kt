/*
 * Network connection kinds whose JSON names and toString output use the same capitalized string,
 * so the serialized and printed forms always match.
 */
package com.sydadex.fastfield.enums

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class NetworkType(val typeString: String)
{
	@Json(name = "Wifi") WIFI("Wifi"),
	@Json(name = "Cellular") CELLULAR("Cellular"),
	@Json(name = "Ethernet") ETHERNET("Ethernet"),
	@Json(name = "None") NONE("None"),
	@Json(name = "Unknown") UNKNOWN("Unknown");
	
	override fun toString(): String {
		return typeString
	}
}
