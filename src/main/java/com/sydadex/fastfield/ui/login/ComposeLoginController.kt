/*
 * Connects an activity's imperative calls to a Compose login UI. The controller holds Compose
 * snapshot state, the activity changes it through main-thread setters, and each change recomposes
 * whatever reads it inside the content that install() mounts. install() must run first: it seeds
 * the form values, white-label flag and dev banner, and wires Callbacks into LoginScreen. Later
 * reseed() calls replace the form values and bump a key so the screen applies them again. A
 * loading dialog (spinner or counted progress) and a social OrgID picker are drawn over the screen
 * while their visibility flags are set.
 */
package com.sydadex.fastfield.ui.login

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.annotation.MainThread
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.sydadex.fastfield.ui.theme.FastFieldTheme

/**
 * Imperative holder the activity talks to. The login composables read the snapshot state held
 * here; the activity changes it through the setters below.
 */
class ComposeLoginController {

    /**
     * Passed to LoginScreen as busy; reseed() always clears it.
     */
    private var busyState by mutableStateOf(false)
    private var forceRevealOrgIdState by mutableStateOf(false)

    // Social OrgID picker state and its pending callbacks.
    private var socialOrgIdVisibleState by mutableStateOf(false)
    private var socialOrgIdOptionsState by mutableStateOf<List<OrgOption>>(emptyList())
    /**
     * Plain fields rather than snapshot state, because they are only read when a picker button is
     * clicked. They stay set after the picker closes until the next showSocialOrgIdPrompt
     * overwrites them.
     */
    private var socialOrgIdOnConfirm: ((org: String) -> Unit)? = null
    private var socialOrgIdOnCancel: (() -> Unit)? = null

    // Button visibility.
    private var showEmailLogin by mutableStateOf(true)
    private var showSso by mutableStateOf(false)
    private var showQuickbase by mutableStateOf(false)
    private var showGoogle by mutableStateOf(false)
    private var showApple by mutableStateOf(false)
    private var showStartTrial by mutableStateOf(false)

    // Set in install(); reseed() only updates the four below.
    private var whiteLabelState by mutableStateOf(false)
    /**
     * install() is the only writer, so the banner and white-label colours keep their install-time
     * values across reseeds.
     */
    private var devBannerTextState by mutableStateOf<String?>(null)

    // reseed() inputs; bumping seedKeyState tells LoginScreen to re-apply them.
    private var initialEmailState by mutableStateOf("")
    private var hasStoredPasswordState by mutableStateOf(false)
    private var initialSaveCredentialsState by mutableStateOf(false)
    private var initialWorkOfflineState by mutableStateOf(false)
    /**
     * reseed() only ever increments this key, so LoginScreen gets a new seedKey even when the four
     * values equal the previous ones. For example, two reseeds with an empty email move the key
     * from 0 to 1 to 2.
     */
    private var seedKeyState by mutableStateOf(0)

    /**
     * Loading dialog state; the dialog is composed only while this is true.
     */
    private var loadingVisibleState by mutableStateOf(false)
    private var loadingMessageState by mutableStateOf("")
    private var loadingCancelState by mutableStateOf<Runnable?>(null)
    private var loadingIsCountingState by mutableStateOf(false)
    private var loadingCurrentState by mutableStateOf(0)
    /**
     * Divisor for the progress fraction. It starts at 1 and startLoadingCount coerces it to at
     * least 1, so the division in install() never divides by zero.
     */
    private var loadingMaxState by mutableStateOf(1)

    @MainThread fun setBusy(value: Boolean) { busyState = value }

    /** Reveal the OrgID field in the already-on-screen form. */
    @MainThread fun setForceRevealOrgId(value: Boolean) { forceRevealOrgIdState = value }

    /**
     * Reseed the mounted screen with new initial values. Also clears busy, the forced OrgID reveal
     * and the loading dialog.
     */
    @MainThread
    fun reseed(
        initialEmail: String,
        hasStoredPassword: Boolean,
        initialSaveCredentials: Boolean,
        initialWorkOffline: Boolean,
    ) {
        this.initialEmailState = initialEmail
        this.hasStoredPasswordState = hasStoredPassword
        this.initialSaveCredentialsState = initialSaveCredentials
        this.initialWorkOfflineState = initialWorkOffline
        busyState = false
        forceRevealOrgIdState = false
        // Hides the dialog, drops any cancel Runnable and leaves counting mode, so a fresh screen
        // never shows a stale dialog.
        setLoading(false, "", null)
        // Incremented last, after the new values are written, so the screen sees those values once
        // the key changes.
        seedKeyState++
    }

    /** Show or hide the loading dialog over the login screen; [onCancel] is handed to the dialog. */
    @MainThread fun setLoading(visible: Boolean, message: String, onCancel: Runnable?) {
        this.loadingVisibleState = visible
        this.loadingMessageState = message
        this.loadingCancelState = onCancel
        // Every setLoading call leaves counting mode and zeroes the count, so calling it during a
        // count switches the dialog back to the spinner. loadingMaxState is left as it was.
        this.loadingIsCountingState = false
        this.loadingCurrentState = 0
    }

    @MainThread fun setLoadingMessage(message: String) { this.loadingMessageState = message }

    /** Begin a determinate progress count that replaces the indeterminate spinner. */
    @MainThread
    fun startLoadingCount(maxValue: Int, message: String) {
        // A zero or negative maxValue becomes 1, for example startLoadingCount(0, "Syncing")
        // counts out of 1.
        this.loadingMaxState = maxValue.coerceAtLeast(1)
        this.loadingCurrentState = 0
        this.loadingIsCountingState = true
        this.loadingMessageState = message
        // Also shows the dialog if it was hidden. The cancel Runnable is kept from the last
        // setLoading call, which is null after a reseed.
        this.loadingVisibleState = true
    }

    /** Return to the indeterminate spinner. */
    @MainThread
    fun stopLoadingCount(message: String) {
        // Current and max are left untouched and the dialog stays visible; the next
        // startLoadingCount resets both.
        this.loadingIsCountingState = false
        this.loadingMessageState = message
    }

    @MainThread
    fun incrementLoadingProgress(delta: Int) {
        // Clamped to 0..max. With a max of 10 and a current value of 9, a delta of 5 gives 10 and
        // a delta of -20 gives 0. Progress also moves outside counting mode, but the dialog is
        // then given null and shows no fraction.
        this.loadingCurrentState = (this.loadingCurrentState + delta).coerceIn(0, loadingMaxState)
    }

    /** Show or hide the shared spinner, with empty message and no cancel, during a silent sign-in. */
    @MainThread fun setTrialSilentLogin(value: Boolean) {
        // Because this goes through setLoading, it also ends any count and replaces an existing
        // cancel Runnable with null.
        setLoading(value, "", null)
    }

    /** Show the OrgID picker for a social login. */
    @MainThread
    fun showSocialOrgIdPrompt(
        options: List<OrgOption>,
        onConfirm: (org: String) -> Unit,
        onCancel: () -> Unit,
    ) {
        this.socialOrgIdOptionsState = options
        this.socialOrgIdOnConfirm = onConfirm
        this.socialOrgIdOnCancel = onCancel
        // Calling this again while the picker is open replaces the options and both callbacks, so
        // the earlier callbacks never run.
        socialOrgIdVisibleState = true
    }

    /** Apply login button visibility. */
    @MainThread
    fun setButtonVisibility(
        emailLogin: Boolean,
        sso: Boolean,
        quickbase: Boolean,
        google: Boolean,
        apple: Boolean,
        startTrial: Boolean,
    ) {
        // Each flag is passed straight to LoginScreen under the matching show parameter.
        this.showEmailLogin = emailLogin
        this.showSso = sso
        this.showQuickbase = quickbase
        this.showGoogle = google
        this.showApple = apple
        this.showStartTrial = startTrial
    }

    /**
     * Mount the Compose login screen on [activity]. Seeds the reseed() inputs and layers the
     * loading and social OrgID dialogs over the screen.
     */
    @MainThread
    fun install(
        activity: ComponentActivity,
        versionName: String,
        initialEmail: String,
        hasStoredPassword: Boolean,
        initialSaveCredentials: Boolean,
        initialWorkOffline: Boolean,
        whiteLabel: Boolean,
        devBannerText: String?,
        callbacks: Callbacks,
    ) {
        // Written before setContent so the first composition already reads these values.
        // seedKeyState keeps its current value.
        this.whiteLabelState = whiteLabel
        this.devBannerTextState = devBannerText
        this.initialEmailState = initialEmail
        this.hasStoredPasswordState = hasStoredPassword
        this.initialSaveCredentialsState = initialSaveCredentials
        this.initialWorkOfflineState = initialWorkOffline

        // versionName and callbacks are captured by this lambda, not held in state. Only a new
        // install() call can change them, and it replaces the activity's content.
        activity.setContent {
            FastFieldTheme(darkTheme = false, dynamicColor = false) {
                // Supplies LocalLoginColors, which both dialogs below read.
                ProvideLoginColors(whiteLabel = whiteLabelState) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        LoginScreen(
                            versionName = versionName,
                            initialEmail = initialEmailState,
                            hasStoredPassword = hasStoredPasswordState,
                            initialSaveCredentials = initialSaveCredentialsState,
                            initialWorkOffline = initialWorkOfflineState,
                            seedKey = seedKeyState,
                            whiteLabel = whiteLabelState,
                            showEmailLogin = showEmailLogin,
                            showSso = showSso,
                            showQuickbase = showQuickbase,
                            showGoogle = showGoogle,
                            showApple = showApple,
                            showStartTrial = showStartTrial,
                            forceRevealOrgId = forceRevealOrgIdState,
                            busy = busyState,
                            devBannerText = devBannerTextState,
                            onOrgOptionsFor = callbacks::orgOptionsFor,
                            onWorkOfflineAvailableFor = callbacks::workOfflineAvailableFor,
                            onSignIn = callbacks::onSignIn,
                            onForgotPassword = callbacks::onForgotPassword,
                            onForgotOrgId = callbacks::onForgotOrgId,
                            onWorkOfflineChanged = callbacks::onWorkOfflineChanged,
                            onSso = callbacks::onSso,
                            onQuickbase = callbacks::onQuickbase,
                            onGoogle = callbacks::onGoogle,
                            onApple = callbacks::onApple,
                            onStartTrial = callbacks::onStartTrial,
                        )

                        // Composed after LoginScreen inside the Box, so the dialog draws over the
                        // form.
                        if (loadingVisibleState) {
                            LoginLoadingDialog(
                                colors = LocalLoginColors.current,
                                message = loadingMessageState,
                                onCancel = loadingCancelState,
                                progress = if (loadingIsCountingState) {
                                    // Determinate fraction: a current value of 3 with a max of 4
                                    // gives 0.75. The else branch passes null for the spinner.
                                    loadingCurrentState.toFloat() / loadingMaxState
                                } else {
                                    null
                                },
                            )
                        }

                        // The flag is cleared before the stored callback runs, so that callback
                        // may call showSocialOrgIdPrompt to reopen the picker with new options.
                        if (socialOrgIdVisibleState) {
                            SocialOrgIdDialog(
                                colors = LocalLoginColors.current,
                                options = socialOrgIdOptionsState,
                                onLogin = { org ->
                                    socialOrgIdVisibleState = false
                                    socialOrgIdOnConfirm?.invoke(org)
                                },
                                onCancel = {
                                    socialOrgIdVisibleState = false
                                    socialOrgIdOnCancel?.invoke()
                                },
                            )
                        }
                    }
                }
            }
        }
    }

    /** Operations the activity implements; LoginScreen only calls back. */
    interface Callbacks {
        /**
         * LoginScreen gets these as method references (onOrgOptionsFor, onSignIn and so on). The
         * controller never calls them itself.
         */
        fun orgOptionsFor(email: String): List<OrgOption>
        fun workOfflineAvailableFor(email: String): Boolean
        fun onSignIn(email: String, password: String, orgId: String?, saveCredentials: Boolean, useStoredPassword: Boolean)
        fun onForgotPassword(email: String, orgId: String?)
        fun onForgotOrgId(email: String)
        fun onWorkOfflineChanged(checked: Boolean)
        fun onSso()
        fun onQuickbase()
        fun onGoogle()
        fun onApple()
        fun onStartTrial()
    }
}
