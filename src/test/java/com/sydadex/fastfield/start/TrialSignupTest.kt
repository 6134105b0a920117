/*
 * Runs the trial sign-up wizard end to end against the stub server, then checks the account record
 * the server stored and the login that follows. The wizard is driven through Compose text and
 * click actions on SignupActivity, which the test launches itself from the intent the welcome
 * screen recorded. The remote config flag that shows Sign Up is set as a default and polled until
 * it reads true before the welcome screen opens. A second test checks that an already registered
 * e-mail is refused and that the welcome screen hides Sign Up while the flag is off. A third
 * drives SignupViewModel directly and rebuilds it from a copy of its SavedStateHandle to check the
 * team step after process death.
 */
package com.sydadex.fastfield.start

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.sydadex.fastfield.LibraryListActivity
import com.sydadex.fastfield.R
import com.sydadex.fastfield.StartActivity
import com.sydadex.fastfield.WelcomeActivity
import com.sydadex.fastfield.ui.signup.SignupActivity
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.viewmodels.SignupStep
import com.sydadex.fastfield.viewmodels.SignupViewModel
import com.sydadex.fastfield.viewmodels.TeamSize
import androidx.lifecycle.SavedStateHandle
import com.google.gson.JsonPrimitive
import com.sydadex.fastfield.data.SignupRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.sydadex.fastfield.stubserver.StubServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The trial sign-up wizard, from the welcome screen's Sign Up to the new account's main menu. */
@RunWith(RobolectricTestRunner::class)
class TrialSignupTest : StartAreaSupport() {

    /**
     * The empty rule finds the Compose content of whichever activity ActivityScenario launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun signUpCreatesTheTrialAccountAndLogsIntoIt() {
        val config = FirebaseRemoteConfig.getInstance()
        // setDefaultsAsync finishes in the background, so the flag is polled. Without the wait,
        // the welcome screen could render before the flag is on.
        config.setDefaultsAsync(mapOf("android_is_trial_flow_active" to true))
        waitFor("the trial flag") { config.getBoolean("android_is_trial_flow_active") }

        val email = "new.owner@trial.test"
        // Clicking Sign Up only records a SignupActivity start, which the test launches next from
        // that intent.
        ActivityScenario.launch(WelcomeActivity::class.java).use {
            compose.onNodeWithText(app.getString(R.string.sign_up)).performClick()
        }
        ActivityScenario.launch<SignupActivity>(waitForStart(SignupActivity::class.java)).use {
            // Fields are found by their label text, so each label must be showing when input is
            // typed.
            compose.onNodeWithText(app.getString(R.string.login_email)).performTextInput(email)
            compose.onNodeWithText(app.getString(R.string.next)).performClick()

            compose.onNodeWithText(app.getString(R.string.signup_name)).performTextInput("Nora Owner")
            // The phone field is taken as the second node with a set-text action on this step. A
            // field added before it would change which node this index reaches.
            compose.onAllNodes(hasSetTextAction())[1].performTextInput("2015550123")
            compose.onNodeWithText(app.getString(R.string.password)).performTextInput("TrialPass1")
            compose.onNodeWithText(app.getString(R.string.signup_create_account)).performScrollTo().performClick()
            // Account creation goes to the server, so the test waits until the team step's company
            // name field appears.
            waitFor("the team step") {
                compose.onAllNodes(androidx.compose.ui.test.hasText(app.getString(R.string.signup_company_name))).fetchSemanticsNodes().isNotEmpty()
            }

            compose.onNodeWithText(app.getString(R.string.signup_company_name)).performTextInput("Owner Builders")
            // The team size is picked by its label. The same enum value's wireValue is what the
            // server must record.
            compose.onNodeWithText(TeamSize.TWO_TO_TEN.label).performScrollTo().performClick()
            compose.onNodeWithText(app.getString(R.string.done)).performScrollTo().performClick()
            // Finishing opens the login screen as an initial login.
            assertTrue(waitForStart(StartActivity::class.java).getBooleanExtra("isInitialLogin", false))
        }
        // single() also fails if more than one trial account was created.
        val trial = server.trialAccounts().single()
        assertEquals(email, trial.get("email").asString)
        assertEquals("Owner Builders", trial.get("companyName").asString)
        assertEquals(TeamSize.TWO_TO_TEN.wireValue, trial.get("estimatedNumberOfUsers").asString)

        // The login screen takes over the session the wizard opened on the trial's server.
        ActivityScenario.launch<StartActivity>(started(StartActivity::class.java)).use {
            // The recorded StartActivity intent is launched and must reach the main menu with no
            // credentials typed in.
            waitForStart(LibraryListActivity::class.java)
        }
        // The current account must be the id the stub gave the new trial account.
        assertEquals(trial.get("accountId").asInt, GlobalState.getInstance().currentAccountId)
        config.setDefaultsAsync(mapOf("android_is_trial_flow_active" to false))
    }

    @Test
    fun takenEmailIsRefusedAndWelcomeHidesSignUpWhileTheFlagIsOff() {
        // SignupActivity is launched directly, without the welcome screen or the flag.
        ActivityScenario.launch(SignupActivity::class.java).use {
            // The seed user's e-mail is already registered, so creating the account must be
            // refused.
            compose.onNodeWithText(app.getString(R.string.login_email)).performTextInput(StubServer.SEED_USER)
            compose.onNodeWithText(app.getString(R.string.next)).performClick()
            compose.onNodeWithText(app.getString(R.string.signup_name)).performTextInput("Field User")
            compose.onAllNodes(hasSetTextAction())[1].performTextInput("2015550123")
            compose.onNodeWithText(app.getString(R.string.password)).performTextInput("TrialPass1")
            compose.onNodeWithText(app.getString(R.string.signup_create_account)).performScrollTo().performClick()
            waitFor("the account-exists error") {
                compose.onAllNodes(androidx.compose.ui.test.hasText(app.getString(R.string.signup_error_account_exists))).fetchSemanticsNodes().isNotEmpty()
            }
        }
        // The refusal must leave no trial account on the server.
        assertTrue(server.trialAccounts().isEmpty())

        val config = FirebaseRemoteConfig.getInstance()
        config.setDefaultsAsync(mapOf("android_is_trial_flow_active" to false))
        // Polls until the false default takes effect, as with turning the flag on.
        waitFor("the trial flag off") { !config.getBoolean("android_is_trial_flow_active") }
        ActivityScenario.launch(WelcomeActivity::class.java).use {
            // With the flag off, Log In stays and Sign Up is absent.
            compose.onNodeWithText(app.getString(R.string.log_in)).assertExists()
            compose.onNodeWithText(app.getString(R.string.sign_up)).assertDoesNotExist()
        }
    }

    @Test
    fun teamStepRestoredAfterProcessDeathSendsTheTeamInfo() {
        // A fresh handle that the first view model writes its saved state into.
        val saved = SavedStateHandle()
        val wizard = SignupViewModel(saved, SignupRepository.create(app))
        wizard.onEmailChange("restored.owner@trial.test")
        // The wizard's handlers are called in the order its screens would call them.
        wizard.onContinueFromEmail()
        wizard.onNameChange("Rita Owner")
        wizard.onPhoneChange("2015550123")
        wizard.onPasswordChange("TrialPass1")
        wizard.onCreateAccount()
        // onCreateAccount is answered asynchronously, and the step becomes TEAM once the account
        // exists.
        waitFor("the team step") { wizard.uiState.value.step == SignupStep.TEAM }

        // A new process gets only what the wizard saved.
        val restored = SignupViewModel(SavedStateHandle(saved.keys().associateWith { saved.get<Any>(it) }), SignupRepository.create(app))
        // The restored model holds only the copied saved state, yet it must still reach the
        // account with the team info.
        restored.onCompanyNameChange("Restored Builders")
        restored.onTeamSizeSelected(TeamSize.TWO_TO_TEN)
        restored.onFinishSetup()
        // Either LOADING or an error ends the wait, so a failed finish shows up in the assertion
        // below rather than as a timeout.
        waitFor("the finish to be answered") { restored.uiState.value.step == SignupStep.LOADING || restored.uiState.value.error != null }
        // get returns a JSON element, hence the JsonPrimitive comparison. single() also proves no
        // second account was created.
        assertEquals(JsonPrimitive("Restored Builders"), server.trialAccounts().single().get("companyName"))
    }
}
