/*
 * Draws the four-step trial sign-up wizard as stateless Compose UI. SignupScreen picks one step
 * composable from state.step and places it in a shared scrolling column. Each step reads only
 * SignupUiState and reports edits and taps through the callbacks it was given. While
 * state.isSubmitting is set, the text fields and most controls are disabled and a spinner appears.
 * ErrorText turns the state's SignupError into a message, and PasswordRule marks each password
 * requirement. Every result shown here comes from the state or from SignupValidation, not from
 * checks made in this code.
 */
package com.sydadex.fastfield.ui.signup

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.sydadex.fastfield.R
import com.sydadex.fastfield.ui.login.SocialIconButton
import com.sydadex.fastfield.ui.login.SocialProvider
import com.sydadex.fastfield.ui.login.appleButtonBackground
import com.sydadex.fastfield.ui.login.googleButtonBackground
import com.sydadex.fastfield.ui.login.googleButtonStroke
import com.sydadex.fastfield.ui.phone.PhoneField
import com.sydadex.fastfield.ui.phone.defaultPhoneFieldColors
import com.sydadex.fastfield.utility.PhoneNumberSupport
import com.sydadex.fastfield.utility.SignupValidation
import com.sydadex.fastfield.viewmodels.SignupError
import com.sydadex.fastfield.viewmodels.SignupStep
import com.sydadex.fastfield.viewmodels.SignupUiState
import com.sydadex.fastfield.viewmodels.TeamSize

/** Renders the sign-up step in [state]; every input goes back through the callbacks. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SignupScreen(
    state: SignupUiState,
    phoneSupport: PhoneNumberSupport,
    onBack: () -> Unit,
    onEmailChange: (String) -> Unit,
    onContinueFromEmail: () -> Unit,
    onSocialSignIn: (SocialProvider) -> Unit,
    onLogIn: () -> Unit,
    onNameChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onPhoneRegionChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onTogglePasswordVisibility: () -> Unit,
    onCreateAccount: () -> Unit,
    onCompanyNameChange: (String) -> Unit,
    onTeamSizeSelected: (TeamSize) -> Unit,
    onFinishSetup: () -> Unit,
    onSkipForNow: () -> Unit,
    onRetryHandoff: () -> Unit,
) {
    // The title is formatted from state.stepNumber, so the step count comes from the state, not
    // from the step composable being shown.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.signup_step_of, state.stepNumber)) },
                navigationIcon = {
                    if (state.step == SignupStep.EMAIL || state.step == SignupStep.DETAILS) {
                        // The back arrow is drawn only on the Email and Details steps. Team and
                        // Loading have no toolbar back, although system Back still reaches the
                        // activity's handler.
                        IconButton(onClick = onBack) {
                            Icon(
                                painter = painterResource(R.drawable.arrow_left),
                                contentDescription = stringResource(R.string.back),
                            )
                        }
                    }
                },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The column applies the scaffold padding before verticalScroll, so content never
            // scrolls under the top bar, and applies the 24/16 dp padding after it, so that
            // padding scrolls with the content. The first three steps are ColumnScope extensions
            // so they can align children inside this column. LoadingStep builds its own centered
            // column instead.
            when (state.step) {
                SignupStep.EMAIL -> EmailStep(state, onEmailChange, onContinueFromEmail, onSocialSignIn, onLogIn)
                SignupStep.DETAILS -> DetailsStep(
                    state, phoneSupport, onNameChange, onPhoneChange, onPhoneRegionChange,
                    onPasswordChange, onTogglePasswordVisibility, onCreateAccount,
                )
                SignupStep.TEAM -> TeamStep(state, onCompanyNameChange, onTeamSizeSelected, onFinishSetup, onSkipForNow)
                SignupStep.LOADING -> LoadingStep(state, onRetryHandoff)
            }
        }
    }
}

/**
 * The first step collects the email and offers the two social providers and a link for users who
 * already have an account. The Next button's enablement comes only from state.continueEnabled.
 */
@Composable
private fun ColumnScope.EmailStep(
    state: SignupUiState,
    onEmailChange: (String) -> Unit,
    onContinueFromEmail: () -> Unit,
    onSocialSignIn: (SocialProvider) -> Unit,
    onLogIn: () -> Unit,
) {
    Text(stringResource(R.string.signup_email_title), style = MaterialTheme.typography.headlineSmall)
    // signupUnavailable adds a standing error above the field, separate from the per-action error
    // that ErrorText shows below. The field itself stays usable.
    if (state.signupUnavailable) {
        Text(stringResource(R.string.signup_unavailable), color = MaterialTheme.colorScheme.error)
    }
    // The email keyboard type only changes the soft keyboard layout. The value is not checked
    // here, and an InvalidEmail result comes back through state.error.
    OutlinedTextField(
        value = state.email,
        onValueChange = onEmailChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.isSubmitting,
        singleLine = true,
        label = { Text(stringResource(R.string.login_email)) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
    )
    // The error sits between the field and Next, so a rejected email is reported right under it.
    ErrorText(state.error)
    Button(
        onClick = onContinueFromEmail,
        enabled = state.continueEnabled,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(stringResource(R.string.next))
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
    ) {
        // Both social buttons pass their provider to onSocialSignIn, which in the activity starts
        // that provider's sign-in. They are disabled while a submission runs, so a second sign-up
        // cannot start meanwhile.
        SocialIconButton(
            iconRes = R.drawable.ic_google,
            background = googleButtonBackground,
            border = BorderStroke(1.dp, googleButtonStroke),
            iconSize = 22.dp,
            contentDescription = stringResource(R.string.sign_in_with_google),
            enabled = !state.isSubmitting,
            onClick = { onSocialSignIn(SocialProvider.GOOGLE) },
            pendoTagValue = "signup_google_button",
        )
        SocialIconButton(
            iconRes = R.drawable.ic_apple,
            background = appleButtonBackground,
            border = null,
            iconSize = 20.dp,
            contentDescription = stringResource(R.string.sign_in_with_apple),
            enabled = !state.isSubmitting,
            onClick = { onSocialSignIn(SocialProvider.APPLE) },
            pendoTagValue = "signup_apple_button",
        )
    }
    // The spinner appears under the social buttons during a submission. The log-in link below it
    // stays enabled.
    if (state.isSubmitting) {
        CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
    }
    TextButton(onClick = onLogIn, modifier = Modifier.align(Alignment.CenterHorizontally)) {
        Text(stringResource(R.string.signup_have_account))
    }
}

/**
 * The second step shows the email already entered, then a name field, an optional phone field and
 * a password field with a live checklist. Create account follows only state.createAccountEnabled,
 * so the checklist guides the user but does not block submission.
 */
@Composable
private fun ColumnScope.DetailsStep(
    state: SignupUiState,
    phoneSupport: PhoneNumberSupport,
    onNameChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onPhoneRegionChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onTogglePasswordVisibility: () -> Unit,
    onCreateAccount: () -> Unit,
) {
    Text(stringResource(R.string.signup_details_title), style = MaterialTheme.typography.headlineSmall)
    // The email is plain text here, and this step has no field for changing it.
    Text(state.email)
    OutlinedTextField(
        value = state.name,
        onValueChange = onNameChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.isSubmitting,
        singleLine = true,
        label = { Text(stringResource(R.string.signup_name)) },
    )
    // The phone field exists only when the state's phoneFieldEnabled is set; the activity reports
    // this same flag at screen start. The region and the national number are separate values, so
    // the region picker and the digits update independently.
    if (state.phoneFieldEnabled) {
        PhoneField(
            region = state.phoneRegion,
            nationalNumber = state.phone,
            onNationalNumberChange = onPhoneChange,
            onRegionChange = onPhoneRegionChange,
            support = phoneSupport,
            colors = defaultPhoneFieldColors(),
            enabled = !state.isSubmitting,
        )
    }
    // The visibility toggle is a text button in the trailing slot and is not disabled while
    // submitting. It only flips showPassword, which switches between no transformation and
    // PasswordVisualTransformation.
    OutlinedTextField(
        value = state.password,
        onValueChange = onPasswordChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.isSubmitting,
        singleLine = true,
        label = { Text(stringResource(R.string.password)) },
        visualTransformation = if (state.showPassword) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        trailingIcon = {
            TextButton(onClick = onTogglePasswordVisibility) {
                // The button's label names the action a tap will take, so it reads the opposite of
                // the current visibility.
                Text(stringResource(if (state.showPassword) R.string.signup_hide else R.string.show))
            }
        },
    )
    // The requirements are recomputed from the current password on every recomposition, so each
    // keystroke updates the checklist. The length rule's text is formatted with
    // SignupValidation.MIN_PASSWORD_LENGTH, so the label follows that constant.
    val rules = SignupValidation.passwordRequirements(state.password)
    PasswordRule(rules.hasMinLength, stringResource(R.string.signup_rule_length, SignupValidation.MIN_PASSWORD_LENGTH))
    PasswordRule(rules.hasUppercase, stringResource(R.string.signup_rule_uppercase))
    PasswordRule(rules.hasLowercase, stringResource(R.string.signup_rule_lowercase))
    PasswordRule(rules.hasDigit, stringResource(R.string.signup_rule_digit))
    ErrorText(state.error)
    Button(
        onClick = onCreateAccount,
        enabled = state.createAccountEnabled,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(stringResource(R.string.signup_create_account))
    }
    // This spinner shows under Create account while the account request is running.
    if (state.isSubmitting) {
        CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
    }
}

/**
 * The third step asks for a company name and a team size, then offers Done or Skip for now. Done
 * follows state.finishEnabled, and Skip is disabled only while submitting.
 */
@Composable
private fun ColumnScope.TeamStep(
    state: SignupUiState,
    onCompanyNameChange: (String) -> Unit,
    onTeamSizeSelected: (TeamSize) -> Unit,
    onFinishSetup: () -> Unit,
    onSkipForNow: () -> Unit,
) {
    Text(stringResource(R.string.signup_team_title), style = MaterialTheme.typography.headlineSmall)
    OutlinedTextField(
        value = state.companyName,
        onValueChange = onCompanyNameChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.isSubmitting,
        singleLine = true,
        label = { Text(stringResource(R.string.signup_company_name)) },
    )
    Text(stringResource(R.string.signup_team_size))
    // There is one row per TeamSize entry, in declaration order. Both the whole row and its radio
    // button call onTeamSizeSelected. The selection shown comes from state.teamSize, so a tap
    // shows nothing until the view model updates the state.
    TeamSize.entries.forEach { size ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !state.isSubmitting) { onTeamSizeSelected(size) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(
                selected = state.teamSize == size,
                onClick = { onTeamSizeSelected(size) },
                enabled = !state.isSubmitting,
            )
            Text(size.label)
        }
    }
    // Team-step errors appear above Done, in the same place as on the other steps.
    ErrorText(state.error)
    Button(
        onClick = onFinishSetup,
        enabled = state.finishEnabled,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(stringResource(R.string.done))
    }
    TextButton(
        onClick = onSkipForNow,
        enabled = !state.isSubmitting,
        modifier = Modifier.align(Alignment.CenterHorizontally),
    ) {
        Text(stringResource(R.string.signup_skip_for_now))
    }
    if (state.isSubmitting) {
        CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
    }
}

/**
 * The final step shows a spinner and the setting-up text while state.error is null. Once an error
 * is set, it shows that message and a Try again button that calls onRetryHandoff. It is not a
 * ColumnScope extension and makes its own centered column, pushed 48 dp down.
 */
@Composable
private fun LoadingStep(state: SignupUiState, onRetryHandoff: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        if (state.error == null) {
            CircularProgressIndicator()
            Text(stringResource(R.string.signup_setting_up))
        } else {
            ErrorText(state.error)
            Button(onClick = onRetryHandoff) {
                Text(stringResource(R.string.signup_try_again))
            }
        }
    }
}

/**
 * A met rule gets one marker prefix and the primary color. An unmet rule gets another prefix and
 * the muted onSurfaceVariant color.
 */
@Composable
private fun PasswordRule(met: Boolean, text: String) {
    Text(
        text = (if (met) "\u2713 " else "\u2022 ") + text,
        color = if (met) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Each fixed SignupError case maps to a string resource, and Server shows the message it carries
 * unchanged. A null error returns before any Text is emitted, so callers can pass state.error
 * without checking it.
 */
@Composable
private fun ErrorText(error: SignupError?) {
    val text = when (error) {
        null -> return
        SignupError.AccountExists -> stringResource(R.string.signup_error_account_exists)
        SignupError.Generic -> stringResource(R.string.something_went_wrong)
        SignupError.InvalidEmail -> stringResource(R.string.signup_error_invalid_email)
        SignupError.InvalidPhone -> stringResource(R.string.signup_error_invalid_phone)
        is SignupError.Server -> error.message
    }
    Text(text, color = MaterialTheme.colorScheme.error)
}
