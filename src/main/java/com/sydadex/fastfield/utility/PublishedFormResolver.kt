package com.sydadex.fastfield.utility

import android.app.Activity
import com.sydadex.fastfield.R
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.JvmStatic

/**
 * Resolves a draft `form_id` as a published form on the activity's coroutine scope and opens it.
 * Progress/unavailable UI is delegated to callbacks.
 */
object PublishedFormResolver {

    private const val TAG = "PublishedFormResolver"

    /**
     * Resolves a draft form_id as a published form on IO. If found and the activity is resumed, opens it.
     *
     * @param cancelled When set to `true` before resolution finishes, the result is discarded and no UI is shown.
     *   Pass null to always handle the result.
     */
    @JvmStatic
    fun resolveAndOpen(
        activity: Activity,
        formId: Int,
        callbacks: LibraryUtils.PublishedFormCallbacks,
        cancelled: AtomicBoolean?
    ) {
        LibraryUtils.activityCoroutineScope(activity).launch {
            // Single-element array used as an out-parameter. The resolve call fills in the sync
            // status.
            val syncStatusCode = IntArray(1)
            val publishedForm = withContext(Dispatchers.IO) {
                LibraryUtils.tryResolveAsPublishedForm(activity, formId, syncStatusCode)
            }
            // Checked after the IO work. A cancel set during resolving suppresses all UI,
            // including hiding the progress indicator.
            if (cancelled?.get() == true) return@launch
            if (activity.isFinishing || activity.isDestroyed) return@launch

            // Progress is hidden before any outcome, so every later branch leaves it dismissed.
            callbacks.runProgressHide(activity)

            // An account mismatch takes precedence over the generic error dialog for a nonzero
            // status.
            if (LibraryUtils.isAccountMismatchStatus(syncStatusCode[0])) {
                Utilities.showAccountMismatchLogoutDialog(activity)
                return@launch
            }
            if (syncStatusCode[0] != 0) {
                Utilities.showInfoDialog(
                    activity,
                    activity.getString(R.string.error),
                    activity.getString(R.string.could_not_load_draft_forms),
                    null,
                    "published_handoff_error_ok_button",
                    "published_handoff_error_dialog"
                )
                return@launch
            }
            if (publishedForm == null) {
                // A true return means the callback handled the unavailable case. Otherwise the
                // default dialog is shown.
                if (!callbacks.runUnavailable(activity)) {
                    LibraryUtils.showDraftUnavailableDialog(
                        activity, null,
                        "published_handoff_unavailable_ok_button",
                        "published_handoff_unavailable_dialog"
                    )
                }
                return@launch
            }
            // Only opening the form is skipped when the activity is backgrounded. The dialogs
            // above are still shown.
            if (!LibraryUtils.isActivityResumed(activity)) {
                Utilities.logInfo(TAG, "resolveAndOpen() - activity backgrounded, not opening published form")
                return@launch
            }

            LibraryUtils.startPublishedFormInstance(activity, publishedForm)
            callbacks.runOpened(activity)
        }
    }
}
