/*
 * Outcome of trying to establish a portal session: it either succeeded or failed.
 */
package com.sydadex.fastfield.data

sealed interface PortalHandoffResult {
    data object Success : PortalHandoffResult
    data object Failed : PortalHandoffResult
}
