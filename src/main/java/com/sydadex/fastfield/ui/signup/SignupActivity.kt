/*
 * Runs the trial sign-up wizard: it builds a SignupViewModel from a saved-state handle, the
 * sign-up repository, analytics and the phone-number support, then draws SignupScreen from the
 * view model's uiState flow. Every user action on the screen is forwarded to a view-model method.
 * One-shot events read from viewModel.events decide whether the activity opens StartActivity or
 * just finishes. Social sign-up goes through SocialAuthManager, and its token or error is passed
 * back to the view model. The default phone region is set only on a fresh start, so a recreated
 * activity does not reset the region the view model already holds.
 */
package com.sydadex.fastfield.ui.signup

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.sydadex.fastfield.StartActivity
import com.sydadex.fastfield.data.SignupRepository
import com.sydadex.fastfield.ui.login.SocialAuthManager
import com.sydadex.fastfield.ui.login.SocialAuthResult
import com.sydadex.fastfield.ui.login.SocialProvider
import com.sydadex.fastfield.ui.theme.FastFieldTheme
import com.sydadex.fastfield.utility.PhoneNumberSupport
import com.sydadex.fastfield.viewmodels.SignupEvent
import com.sydadex.fastfield.viewmodels.SignupViewModel
import com.sydadex.fastfield.viewmodels.TrialFlowSignupAnalytics

/**
 * Trial sign-up wizard (Email → Your Details → Your Team → Loading). [SignupViewModel] owns every
 * step; this activity renders its state, runs the social sign-in providers and acts on its events.
 */
class SignupActivity : AppCompatActivity() {

    /**
     * The factory runs only when viewModels first creates the view model for this activity's
     * store. After a configuration change the existing instance is returned, and these
     * dependencies are not built again.
     */
    private val viewModel: SignupViewModel by viewModels {
        viewModelFactory {
            initializer {
                SignupViewModel(
                    savedStateHandle = createSavedStateHandle(),
                    dataSource = SignupRepository.create(application),
                    analytics = TrialFlowSignupAnalytics(applicationContext),
                    phoneGate = PhoneNumberSupport.get(applicationContext),
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The screen's phone field needs its own reference to the phone support, so it is fetched
        // here the same way the factory fetches it.
        val phoneSupport = PhoneNumberSupport.get(applicationContext)
        // savedInstanceState is null only on a first launch, not after rotation. The device's
        // default region is therefore applied once, and a region chosen later is not overwritten
        // here.
        if (savedInstanceState == null) {
            viewModel.setDefaultPhoneRegion(phoneSupport.defaultRegion(this))
        }
        // This runs on every onCreate, including recreations. It passes whether the phone field is
        // enabled in the current state.
        viewModel.onScreenStarted(viewModel.uiState.value.phoneFieldEnabled)

        setContent {
            // collectAsState recomposes the screen each time the view model emits a new
            // SignupUiState.
            val state by viewModel.uiState.collectAsState()

            // Keyed on Unit, the effect starts once when the content enters the composition and is
            // not restarted by recomposition. It keeps collecting events until the content leaves
            // the composition.
            LaunchedEffect(Unit) {
                viewModel.events.collect { event ->
                    when (event) {
                        SignupEvent.LaunchAuthenticatedApp -> {
                            // The new trial's authenticate result waits in GlobalState (pending
                            // trial auth); the login screen picks it up and opens the app.
                            startActivity(
                                Intent(this@SignupActivity, StartActivity::class.java)
                                    .putExtra("isInitialLogin", true)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                            )
                            // FLAG_ACTIVITY_CLEAR_TOP brings an existing StartActivity forward and
                            // clears the activities above it in the task. Finishing here removes
                            // the wizard, so Back cannot return to it.
                            finish()
                        }
                        // Unlike the authenticated path, this intent has no CLEAR_TOP flag, so
                        // StartActivity is started normally on top of the task. The wizard still
                        // finishes.
                        SignupEvent.GoToLogin -> {
                            startActivity(
                                Intent(this@SignupActivity, StartActivity::class.java)
                                    .putExtra("isInitialLogin", true),
                            )
                            finish()
                        }
                        // Exit closes the wizard without opening another screen, leaving whatever
                        // is beneath it in the task.
                        SignupEvent.Exit -> finish()
                    }
                }
            }

            // Both system Back and the toolbar arrow go through the view model, so the view model,
            // not the activity, decides what Back does on each step.
            BackHandler { viewModel.onBack() }

            // The sign-up screen is pinned to the fixed light palette, whatever the system dark
            // mode or dynamic-color support.
            FastFieldTheme(darkTheme = false, dynamicColor = false) {
                SignupScreen(
                    state = state,
                    phoneSupport = phoneSupport,
                    onBack = viewModel::onBack,
                    onEmailChange = viewModel::onEmailChange,
                    onContinueFromEmail = viewModel::onContinueFromEmail,
                    onSocialSignIn = ::startSocialSignup,
                    onLogIn = { viewModel.onLogInClick() },
                    onNameChange = viewModel::onNameChange,
                    onPhoneChange = viewModel::onPhoneChange,
                    onPhoneRegionChange = viewModel::onPhoneRegionChange,
                    onPasswordChange = viewModel::onPasswordChange,
                    onTogglePasswordVisibility = viewModel::onTogglePasswordVisibility,
                    onCreateAccount = viewModel::onCreateAccount,
                    onCompanyNameChange = viewModel::onCompanyNameChange,
                    onTeamSizeSelected = viewModel::onTeamSizeSelected,
                    onFinishSetup = viewModel::onFinishSetup,
                    onSkipForNow = viewModel::onSkipForNow,
                    onRetryHandoff = viewModel::onRetryHandoff,
                )
            }
        }
    }

    /**
     * A new SocialAuthManager is made for each tap. A returned token goes to onSocialSignup, and
     * an error's message goes to onSocialSignInFailed.
     */
    private fun startSocialSignup(provider: SocialProvider) {
        SocialAuthManager(this).signIn(provider) { result ->
            when (result) {
                is SocialAuthResult.Token -> viewModel.onSocialSignup(result.idToken)
                // A dismissed provider sheet leaves the form as it was.
                SocialAuthResult.Cancelled -> Unit
                is SocialAuthResult.Error -> viewModel.onSocialSignInFailed(result.message)
            }
        }
    }
}
