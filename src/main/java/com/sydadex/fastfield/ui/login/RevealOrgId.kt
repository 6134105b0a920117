package com.sydadex.fastfield.ui.login

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/**
 * Waits one frame, then brings the org ID field into view and focuses it.
 * Failures of either step are ignored.
 */
internal suspend fun revealOrgId(
    forceRevealOrgId: Boolean,
    orgIdBringIntoView: BringIntoViewRequester,
    orgIdFocusRequester: FocusRequester,
) {
    if (!forceRevealOrgId) return
    // Waiting for the next frame lets the field be laid out before it is scrolled to and focused.
    withFrameNanos { }
    runCatching { orgIdBringIntoView.bringIntoView() }
    runCatching { orgIdFocusRequester.requestFocus() }
}
