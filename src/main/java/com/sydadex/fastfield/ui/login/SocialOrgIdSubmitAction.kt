/*
 * Adapts submitSocialOrgId to a no-argument function object, forwarding the confirm callback and
 * the org ID state holder.
 */
package com.sydadex.fastfield.ui.login

import androidx.compose.runtime.MutableState

internal class SocialOrgIdSubmitAction(
    private val onConfirm: (String) -> Unit,
    private val orgId: MutableState<String>,
) : () -> Unit {
    override fun invoke() = submitSocialOrgId(onConfirm = onConfirm, orgId = orgId)
}
