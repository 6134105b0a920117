/*
 * Shows a confirmation screen after a form is published, reading the form id, name and version
 * from intent extras that the companion's start writes under the same keys. A Compose screen gets
 * those values plus the isResolvingForm state, and its callbacks call back into the activity. Back
 * (screen or system) logs and closes, the main-menu action returns to the library list, and the
 * submission action fetches the published form off the main thread and opens it. isResolvingForm
 * blocks repeated taps while a fetch runs and is cleared when it returns.
 */
package com.sydadex.fastfield.ui.formpublished

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.sydadex.fastfield.FormActivity
import com.sydadex.fastfield.LibraryDetailActivity
import com.sydadex.fastfield.LibraryListActivity
import com.sydadex.fastfield.R
import com.sydadex.fastfield.fieldmodels.Form
import com.sydadex.fastfield.ui.theme.FastFieldTheme
import com.sydadex.fastfield.utility.FormPublishedGate
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.LibraryUtils
import com.sydadex.fastfield.utility.PendoManager
import com.sydadex.fastfield.utility.Utilities
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * FormPublishedActivity — confirmation screen for a published form.
 *
 * Offers to open the published form for a new submission via
 * LibraryUtils.tryResolveAsPublishedForm, or to return to the main menu.
 */
class FormPublishedActivity : AppCompatActivity() {

    /** True while the published form is being resolved. */
    private var isResolvingForm by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without start's extras, the id and version fall back to 0 and the name to an empty
        // string, so the screen still renders and a submission attempt would resolve id 0.
        val formId = intent.getIntExtra(EXTRA_FORM_ID, 0)
        val formName = intent.getStringExtra(EXTRA_FORM_NAME) ?: ""
        val formVersion = intent.getIntExtra(EXTRA_FORM_VERSION, 0)

        // Record that this screen has been shown.
        FormPublishedGate.markSeen(this)

        // Light status-bar icons, dark navigation-bar icons.
        WindowCompat.enableEdgeToEdge(window)
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = true
        }

        // Route system back through handleBack.
        onBackPressedDispatcher.addCallback(this) {
            handleBack()
        }

        setContent {
            FastFieldTheme {
                FormPublishedScreen(
                    formName = formName,
                    formVersion = formVersion,
                    isResolvingForm = isResolvingForm,
                    onBack = ::handleBack,
                    onTrySubmission = { handleTrySubmission(formId) },
                    onBackToMainMenu = ::handleBackToMainMenu
                )
            }
        }
    }

    /**
     * Called by both the system back callback and the screen's onBack, so either exit path logs
     * the back press before closing.
     */
    fun handleBack() {
        PendoManager.trackBackPressed(TAG)
        finish()
    }

    /**
     * Resolve the published form by id and open it for a new submission.
     */
    private fun handleTrySubmission(formId: Int) {
        // Ignores a second tap while a fetch is in flight; the flag is cleared only after the
        // fetch returns.
        if (isResolvingForm) return
        // Offline mode or no network shows an alert without setting the flag, so the user can tap
        // again later.
        if (GlobalState.getInstance().isWorkOffline || !Utilities.isNetworkAvailable()) {
            Utilities.showGenericAlertDialog(
                this,
                getString(R.string.no_internet_connection),
                getString(R.string.no_internet_connection_msg),
                true
            )
            return
        }
        // Set before launching so the screen receives the busy state for the whole fetch.
        isResolvingForm = true
        lifecycleScope.launch {
            // One-element array lets the IO call report a status code alongside its nullable Form;
            // it is read only after withContext returns.
            val resultBox = IntArray(1)
            val form: Form? = withContext(Dispatchers.IO) {
                LibraryUtils.tryResolveAsPublishedForm(this@FormPublishedActivity, formId, resultBox)
            }
            // If the activity finished or was destroyed during the fetch, the coroutine stops
            // before showing any dialog or touching state.
            if (isFinishing || isDestroyed) return@launch
            isResolvingForm = false
            // Checked before the null test, so an account-mismatch status shows the logout dialog
            // rather than the generic error, even when no form came back.
            if (LibraryUtils.isAccountMismatchStatus(resultBox[0])) {
                Utilities.showAccountMismatchLogoutDialog(this@FormPublishedActivity)
                return@launch
            }
            if (form == null) {
                Utilities.showGenericAlertDialog(
                    this@FormPublishedActivity,
                    getString(R.string.error),
                    getString(R.string.something_went_wrong),
                    true
                )
                return@launch
            }
            // Don't open the form if the activity is no longer in the foreground.
            if (!LibraryUtils.isActivityResumed(this@FormPublishedActivity)) {
                Utilities.logInfo(TAG, "handleTrySubmission() - activity backgrounded, not opening published form")
                return@launch
            }
            // Stamps the new instance with the device's current time as ISO-8601 text including
            // the offset.
            form.creationTimeStamp = OffsetDateTime.now().toString()
            LibraryUtils.startFormInstance(form, this@FormPublishedActivity)
            // In single-pane mode, open the library detail screen beneath the form.
            if (!GlobalState.getInstance().isTwoPane) {
                startActivity(Intent(this@FormPublishedActivity, LibraryDetailActivity::class.java)
                    .putExtra("menuCurrentSelection", 2))
            }
            startActivity(Intent(this@FormPublishedActivity, FormActivity::class.java))
            // Finishing after both starts keeps this confirmation screen out of the back stack
            // once the form is open.
            finish()
        }
    }

    fun handleBackToMainMenu() {
        val intent = Intent(this, LibraryListActivity::class.java).apply {
            // CLEAR_TOP removes activities above an existing LibraryListActivity in the task, and
            // SINGLE_TOP reuses that instance instead of creating another.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        startActivity(intent)
        finish()
    }

    companion object {
        private const val TAG = "FormPublishedActivity"
        private const val EXTRA_FORM_ID = "formPublished.formId"
        private const val EXTRA_FORM_NAME = "formPublished.formName"
        private const val EXTRA_FORM_VERSION = "formPublished.formVersion"

        /**
         * Lets Java callers invoke FormPublishedActivity.start without going through Companion.
         */
        @JvmStatic
        fun start(context: Context, formId: Int, formName: String, formVersion: Int) {
            context.startActivity(
                Intent(context, FormPublishedActivity::class.java).apply {
                    putExtra(EXTRA_FORM_ID, formId)
                    putExtra(EXTRA_FORM_NAME, formName)
                    putExtra(EXTRA_FORM_VERSION, formVersion)
                }
            )
        }
    }
}
