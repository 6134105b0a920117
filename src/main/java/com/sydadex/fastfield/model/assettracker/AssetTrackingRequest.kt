/*
 * Closed set of tracking requests, each fixing its AssetEventType at construction; five singletons
 * carry no data, and only FormAction carries a FormInformation payload.
 */
package com.sydadex.fastfield.model.assettracker

sealed class AssetTrackingRequest(
    val eventType: AssetEventType,
) {
    object CheckIn : AssetTrackingRequest(AssetEventType.CHECK_IN)
    object BreakStart : AssetTrackingRequest(AssetEventType.BREAK_START)
    object BreakEnd : AssetTrackingRequest(AssetEventType.BREAK_END)
    object CheckOut : AssetTrackingRequest(AssetEventType.CHECK_OUT)
    object LocationUpdate : AssetTrackingRequest(AssetEventType.LOCATION_UPDATE)
    data class FormAction(val formInformation: FormInformation) : AssetTrackingRequest(AssetEventType.FORM_ACTION)
}
