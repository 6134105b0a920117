/*
 * Immutable value pairing an org id with an optional alias.
 */
package com.sydadex.fastfield.model

data class OrgSuggestion(val orgId: String, val orgAlias: String?)
