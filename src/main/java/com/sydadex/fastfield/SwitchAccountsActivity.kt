/*
 * Runs the account-switching flow. It reads the offline flag from the launching intent, starts the
 * view model, and renders a Compose screen whose callbacks go straight to the view model. The view
 * model answers with one-shot events, which are turned into a snackbar, the two-factor dialog, an
 * SSO activity launch, a logout prompt or a successful finish. The two-factor dialog is looked up
 * again by its fragment tag, so later invalid-code and success events reach the same instance.
 * Results from the SSO activity and the social sign-in callback go back into the view model.
 */
package com.sydadex.fastfield

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient
import com.sydadex.fastfield.model.AvailableAccount
import com.sydadex.fastfield.ui.SwitchAccountsScreen
import com.sydadex.fastfield.ui.login.SocialAuthManager
import com.sydadex.fastfield.ui.login.SocialAuthResult
import com.sydadex.fastfield.ui.login.SocialProvider
import com.sydadex.fastfield.ui.theme.FastFieldTheme
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.viewmodels.SwitchAccountsEvent
import com.sydadex.fastfield.viewmodels.SwitchAccountsViewModel
import kotlinx.coroutines.launch

/**
 * Entry point for switching between accounts.
 *
 * State lives in [SwitchAccountsViewModel]; this activity is a thin shell that:
 *  - renders the Compose UI bound to the view model's state,
 *  - bridges dialogs/intents (TFA dialog, SSO activity, social sign-in)
 *    and translates one-shot events from the view model into Android UI,
 *  - finishes with `RESULT_OK` when a switch completes.
 */
class SwitchAccountsActivity : AppCompatActivity(), TwoFactorDialogFragment.TwoFactorSwitchListener {

    /**
     * Scoped to the activity by viewModels(), so the same instance and its state survive
     * configuration changes.
     */
    private val viewModel: SwitchAccountsViewModel by viewModels()

    /**
     * Registered as a property initializer so registration happens before the activity is started,
     * as the Activity Result API requires.
     */
    private val ssoLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        GlobalState.getInstance().setSsoLoginInProgress(false)
        // The SSO-in-progress flag is cleared before the result is checked, so both outcomes reset
        // it. Any code other than RESULT_OK, including RESULT_CANCELED, counts as a cancellation.
        if (result.resultCode == RESULT_OK) {
            viewModel.onSsoCompleted()
        } else {
            viewModel.onSsoCancelled()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars, and the light-appearance flags switch the bar
        // icons to dark.
        WindowCompat.enableEdgeToEdge(window)
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }

        // A missing extra defaults to false, which starts the normal online switch.
        val isOffline = intent.getBooleanExtra("intentExtraOfflineSwitch", false)
        viewModel.start(isOffline)

        setContent {
            val state by viewModel.state.collectAsState()
            val snackbarHostState = remember { SnackbarHostState() }

            // Pump one-shot events into Android UI: dialogs, intents, snackbars.
            LaunchedEffect(Unit) {
                // Events are handled one at a time. showSnackbar suspends until the snackbar is
                // dismissed, so any later event waits until then.
                viewModel.events.collect { event ->
                    when (event) {
                        is SwitchAccountsEvent.ShowError ->
                            snackbarHostState.showSnackbar(getString(event.messageRes))
                        is SwitchAccountsEvent.ShowTwoFactorDialog -> showTwoFactorDialog(event)
                        // If no dialog is showing, the invalid-code event is silently dropped.
                        SwitchAccountsEvent.TwoFactorInvalidCode -> findTfaDialog()?.showInvalidCodeError()
                        SwitchAccountsEvent.SwitchComplete -> {
                            // The dialog is dismissed before the activity finishes, so it does not
                            // outlive the switch.
                            findTfaDialog()?.dismissAfterSuccess()
                            finishWithSuccess()
                        }
                        is SwitchAccountsEvent.OpenSsoUrl -> launchSsoActivity(event.url, event.switchType)
                        SwitchAccountsEvent.SessionInvalidLogout -> showSessionInvalidLogoutDialog()
                    }
                }
            }

            FastFieldTheme {
                SwitchAccountsScreen(
                    state = state,
                    snackbarHostState = snackbarHostState,
                    onBack = { finish() },
                    onReload = { viewModel.reload() },
                    onAccountTapped = viewModel::onAccountTapped,
                    onPasswordSubmit = viewModel::submitPasswordSwitch,
                    onPasswordPromptDismiss = viewModel::onPasswordPromptDismissed,
                    onSocialProviderTapped = ::startSocialSwitch,
                )
            }
        }
    }

    private fun showTwoFactorDialog(event: SwitchAccountsEvent.ShowTwoFactorDialog) {
        // After recreation the fragment manager restores the tagged dialog, and this check stops a
        // second copy being stacked on top of it.
        if (isFinishing || findTfaDialog() != null) return
        val userName = GlobalState.getInstance().currentUserName ?: ""
        // A stored but empty org id is turned into null, so the dialog gets either a real id or
        // null.
        val orgId = GlobalState.getInstance().sharedPreferences.getString("loginOrgId", null)
            .takeIf { !it.isNullOrEmpty() }
        val dialog = TwoFactorDialogFragment.newInstanceForSwitchAccount(
            userName,
            event.hasGA,
            event.hasSMS,
            event.hasBU,
            orgId
        )
        // Back presses and outside taps cannot close the dialog, so it ends only through its own
        // controls, which report back through the listener methods.
        dialog.isCancelable = false
        dialog.show(supportFragmentManager, TAG_TFA)
    }

    /** TFA dialog submitted a code: forward it to the view model to complete the switch. */
    override fun onTwoFactorSwitchCodeSubmit(code: String) {
        viewModel.onTfaCodeSubmitted(code)
    }

    /** TFA dialog was dismissed without completing the switch. */
    override fun onTwoFactorSwitchCancel() {
        viewModel.onTfaCancel()
    }

    private fun findTfaDialog(): TwoFactorDialogFragment? =
        supportFragmentManager.findFragmentByTag(TAG_TFA) as? TwoFactorDialogFragment

    private fun launchSsoActivity(url: String, switchType: String) {
        // The SSO URL goes to SSOActivity through shared preferences under "ssoUrl", not through
        // intent extras.
        GatekeeperApiClient.getInstance().clearAuthorization()
        GlobalState.getInstance().sharedPreferences.edit().putString("ssoUrl", url).apply()

        val intent = Intent(this, SSOActivity::class.java).apply {
            // The match ignores case, so "QB-SSO" also sets isQuickbaseLogin to true.
            putExtra("isQuickbaseLogin", "qb-sso".equals(switchType, ignoreCase = true))
        }
        ssoLauncher.launch(intent)
    }

    private fun startSocialSwitch(account: AvailableAccount, provider: SocialProvider) {
        // The view model can refuse the switch by returning false, and then no provider sign-in is
        // started.
        if (!viewModel.onSocialSwitchInitiated(account)) return
        SocialAuthManager(this).signIn(provider) { result ->
            when (result) {
                is SocialAuthResult.Token -> viewModel.submitSocialSwitch(account, result.idToken)
                SocialAuthResult.Cancelled -> viewModel.onSocialSwitchCancelled()
                is SocialAuthResult.Error -> viewModel.onSocialSwitchFailed()
            }
        }
    }

    private fun finishWithSuccess() {
        lifecycleScope.launch {
            // The result is set before finish() so the caller receives RESULT_OK.
            setResult(RESULT_OK)
            finish()
        }
    }

    private fun showSessionInvalidLogoutDialog() {
        // Showing a dialog on a finishing or destroyed activity would fail, so the prompt is
        // skipped in that case.
        if (isFinishing || isDestroyed) return
        AlertDialog.Builder(this)
            .setTitle(R.string.session_state)
            .setMessage(R.string.session_timeout_msg_extended)
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { _, _ ->
                val returnIntent = Intent(this, StartActivity::class.java)
                // StartActivity is started with type "logout", and this activity finishes so it
                // does not stay on the back stack.
                returnIntent.putExtra("type", "logout")
                startActivity(returnIntent)
                finish()
            }
            .show()
    }

    companion object {
        /**
         * This one tag is shared by show() and findFragmentByTag(), which is how every lookup
         * finds the dialog.
         */
        private const val TAG_TFA = "SwitchAccountsTfa"
    }
}
