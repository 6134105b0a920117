/*
 * Pairs an org ID with its label; data class equality compares both fields.
 */
package com.sydadex.fastfield.ui.login

data class OrgOption(
    val orgId: String,
    val label: String,
)
