/*
 * Renders the whole login form in one scrolling column and turns user input into callback calls.
 * The caller decides which sign-in methods show, whether a request is busy, and which org options
 * and offline support an e-mail has. Form values live in remembered states keyed on seedKey, while
 * lookups keyed on the trimmed e-mail rerun only when that e-mail changes. Two submit actions wrap
 * the same states: one for the Log In button and one for the keyboard Done keys. canSubmit gates
 * both with the e-mail and password rules that submitLoginScreen checks, plus the busy flag. While
 * busy, every field and button is disabled.
 */
package com.sydadex.fastfield.ui.login

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.sydadex.fastfield.R

/**
 * The login form. Field values live here and are reset to the initial values whenever [seedKey]
 * changes; everything the user does is reported through the callbacks.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LoginScreen(
    versionName: String,
    initialEmail: String,
    hasStoredPassword: Boolean,
    initialSaveCredentials: Boolean,
    initialWorkOffline: Boolean,
    seedKey: Int,
    whiteLabel: Boolean,
    showEmailLogin: Boolean,
    showSso: Boolean,
    showQuickbase: Boolean,
    showGoogle: Boolean,
    showApple: Boolean,
    showStartTrial: Boolean,
    forceRevealOrgId: Boolean,
    busy: Boolean,
    devBannerText: String?,
    onOrgOptionsFor: (String) -> List<OrgOption>,
    onWorkOfflineAvailableFor: (String) -> Boolean,
    onSignIn: (String, String, String?, Boolean, Boolean) -> Unit,
    onForgotPassword: (String, String?) -> Unit,
    onForgotOrgId: (String) -> Unit,
    onWorkOfflineChanged: (Boolean) -> Unit,
    onSso: () -> Unit,
    onQuickbase: () -> Unit,
    onGoogle: () -> Unit,
    onApple: () -> Unit,
    onStartTrial: () -> Unit,
) {
    // The colors come from the LocalLoginColors composition local instead of a parameter, unlike
    // the dialogs, which take them directly.
    val colors = LocalLoginColors.current

    // Re-seeded whenever seedKey changes.
    val email = remember(seedKey) { mutableStateOf(initialEmail) }
    // The password always starts empty. A saved password is never put into the field; its
    // existence is only signalled through hasStoredPassword.
    val password = remember(seedKey) { mutableStateOf("") }
    // The org ID starts empty on every reseed, even when the seeded e-mail already has org
    // options.
    val orgId = remember(seedKey) { mutableStateOf("") }
    val saveCredentials = remember(seedKey) { mutableStateOf(initialSaveCredentials) }
    val workOffline = remember(seedKey) { mutableStateOf(initialWorkOffline) }
    // Set only by the show-org-ID link and cleared only by a reseed, so once revealed the field
    // stays even if the e-mail's org options become empty.
    val orgIdRevealed = remember(seedKey) { mutableStateOf(false) }

    // Computed on every composition. The keyed remembers below reuse their results while this
    // trimmed string is unchanged, so adding a leading or trailing space does not trigger a new
    // lookup.
    val trimmedEmail = email.value.trim()
    // The lookup runs during composition, once per change of the trimmed e-mail, so it runs again
    // after each typed character.
    val orgOptions = remember(trimmedEmail) { onOrgOptionsFor(trimmedEmail) }
    val workOfflineAvailable = remember(trimmedEmail) { onWorkOfflineAvailableFor(trimmedEmail) }
    // The org field shows if the caller forces it, the user revealed it, or the e-mail has known
    // org options. For example, an e-mail with two saved orgs shows the field and two shortcut
    // buttons without any tap.
    val showOrgId = forceRevealOrgId || orgIdRevealed.value || orgOptions.isNotEmpty()

    // The stored password stands in while the field is empty and the seeded e-mail is unchanged.
    val usingStoredPassword = hasStoredPassword && password.value.isEmpty() &&
        trimmedEmail.equals(initialEmail.trim(), ignoreCase = true)

    // Remembered without keys, so the same requesters survive reseeds. Both are attached to the
    // org field and passed to revealOrgId.
    val orgIdBringIntoView = remember { BringIntoViewRequester() }
    val orgIdFocusRequester = remember { FocusRequester() }

    // Runs on the first composition and again whenever offline availability for the current e-mail
    // or the seed changes. It receives the local switch state along with the caller's callback.
    LaunchedEffect(workOfflineAvailable, seedKey) {
        resetWorkOffline(workOfflineAvailable, onWorkOfflineChanged, workOffline)
    }
    // Keyed on forceRevealOrgId alone, so it runs on the first composition and on each change of
    // that flag in either direction. When the flag is true, showOrgId is true in the same
    // composition, so the org field carrying both requesters is already composed when the effect
    // starts.
    LaunchedEffect(forceRevealOrgId) {
        revealOrgId(forceRevealOrgId, orgIdBringIntoView, orgIdFocusRequester)
    }

    // Receives the form's MutableStates themselves, plus the two booleans computed in this
    // composition.
    val submit = LoginSubmitAction(
        onSignIn = onSignIn,
        usingStoredPassword = usingStoredPassword,
        orgId = orgId,
        showOrgId = showOrgId,
        email = email,
        password = password,
        saveCredentials = saveCredentials,
    )
    // Has the same inputs as submit and is used only by the Done actions of the password and org
    // fields.
    val submitFromKeyboard = LoginSubmitRetryAction(
        onSignIn = onSignIn,
        usingStoredPassword = usingStoredPassword,
        orgId = orgId,
        showOrgId = showOrgId,
        email = email,
        password = password,
        saveCredentials = saveCredentials,
    )
    // Example: with the seeded e-mail, a stored password and an empty password field,
    // usingStoredPassword is true and Log In is enabled. Changing only the e-mail's case keeps it
    // enabled. Changing to another e-mail disables it until a password is typed.
    val canSubmit = !busy && trimmedEmail.isNotEmpty() &&
        (usingStoredPassword || password.value.isNotEmpty())

    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = colors.onBackground,
        unfocusedTextColor = colors.onBackground,
        focusedContainerColor = colors.fieldBackground,
        unfocusedContainerColor = colors.fieldBackground,
        disabledContainerColor = colors.fieldBackground,
        focusedBorderColor = colors.accent,
        unfocusedBorderColor = colors.fieldBorder,
        focusedLabelColor = colors.accent,
        unfocusedLabelColor = colors.onBackgroundMuted,
        focusedPlaceholderColor = colors.onBackgroundMuted,
        unfocusedPlaceholderColor = colors.onBackgroundMuted,
        cursorColor = colors.accent,
    )
    val accentButton = ButtonDefaults.buttonColors(
        containerColor = colors.accent,
        contentColor = colors.onAccent,
    )

    // The whole screen scrolls as one column, so content taller than the viewport stays reachable.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .verticalScroll(rememberScrollState()),
    ) {
        // A null text omits the strip. An empty string would still draw a thin accent bar made of
        // the 4dp padding.
        if (devBannerText != null) {
            Text(
                text = devBannerText,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.accent)
                    .padding(4.dp),
                color = colors.onAccent,
                textAlign = TextAlign.Center,
            )
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // White-label mode hides the logo and puts nothing in its place.
            if (!whiteLabel) {
                Image(
                    painter = painterResource(R.drawable.header_logo),
                    contentDescription = stringResource(R.string.app_name),
                    modifier = Modifier
                        .padding(vertical = 24.dp)
                        .height(56.dp),
                )
            }

            // Without e-mail login, the fields, Log In button, save option and forgot links are
            // all skipped. Only the alternative sign-in buttons, the trial button and the version
            // remain.
            if (showEmailLogin) {
                OutlinedTextField(
                    value = email.value,
                    onValueChange = { email.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    singleLine = true,
                    label = { Text(stringResource(R.string.login_email)) },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Next,
                    ),
                    colors = fieldColors,
                )
                // The placeholder shows only while the stored password stands in; any typed
                // character hides it and makes usingStoredPassword false. When the org field is
                // shown, the keyboard key is Next, which moves focus instead of submitting, and
                // onDone is not used.
                OutlinedTextField(
                    value = password.value,
                    onValueChange = { password.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    singleLine = true,
                    label = { Text(stringResource(R.string.password)) },
                    placeholder = if (usingStoredPassword) {
                        { Text(stringResource(R.string.login_stored_password)) }
                    } else {
                        null
                    },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = if (showOrgId) ImeAction.Next else ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = { if (canSubmit) submitFromKeyboard() }),
                    colors = fieldColors,
                )

                // Shows either the org field with its shortcut buttons or the link that reveals
                // it, never both.
                if (showOrgId) {
                    // Done here submits only while canSubmit holds, the same gate as the Log In
                    // button.
                    OutlinedTextField(
                        value = orgId.value,
                        onValueChange = { orgId.value = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .bringIntoViewRequester(orgIdBringIntoView)
                            .focusRequester(orgIdFocusRequester),
                        enabled = !busy,
                        singleLine = true,
                        label = { Text(stringResource(R.string.organization_id)) },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { if (canSubmit) submitFromKeyboard() }),
                        colors = fieldColors,
                    )
                    // Organizations this e-mail signed in to before; a tap fills the field.
                    orgOptions.forEach { option ->
                        TextButton(
                            onClick = { orgId.value = option.orgId },
                            enabled = !busy,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(option.label, color = colors.link)
                        }
                    }
                } else {
                    // The reveal state is keyed on seedKey, so a reseed hides the field again
                    // unless org options or forceRevealOrgId keep it visible.
                    TextButton(onClick = { orgIdRevealed.value = true }, enabled = !busy) {
                        Text(stringResource(R.string.login_show_org_id), color = colors.link)
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This choice is kept only locally and reaches the caller only as an argument
                    // of a sign-in call.
                    Checkbox(
                        checked = saveCredentials.value,
                        onCheckedChange = { saveCredentials.value = it },
                        enabled = !busy,
                        colors = CheckboxDefaults.colors(
                            checkedColor = colors.accent,
                            uncheckedColor = colors.onBackgroundMuted,
                            checkmarkColor = colors.onAccent,
                        ),
                    )
                    Text(stringResource(R.string.login_save_credentials), color = colors.onBackground)
                }

                // The switch is hidden when the current e-mail has no offline support. Its state
                // is not cleared here; that is left to the reset effect.
                if (workOfflineAvailable) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            stringResource(R.string.login_work_offline),
                            modifier = Modifier.weight(1f),
                            color = colors.onBackground,
                        )
                        // Updates the local state and reports the change to the caller
                        // immediately, unlike the checkbox.
                        Switch(
                            checked = workOffline.value,
                            onCheckedChange = {
                                workOffline.value = it
                                onWorkOfflineChanged(it)
                            },
                            enabled = !busy,
                        )
                    }
                }

                // Uses the button submit action, enabled only when canSubmit holds.
                Button(
                    onClick = submit,
                    enabled = canSubmit,
                    modifier = Modifier.fillMaxWidth(),
                    colors = accentButton,
                ) {
                    Text(stringResource(R.string.log_in))
                }

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Passes the trimmed e-mail, even if it is empty. The org ID is passed only
                    // while the field is visible and non-blank after trimming; otherwise it is
                    // null, so "  " gives null.
                    TextButton(
                        onClick = {
                            onForgotPassword(trimmedEmail, if (showOrgId) orgId.value.trim().ifEmpty { null } else null)
                        },
                        enabled = !busy,
                    ) {
                        Text(stringResource(R.string.login_forgot_password), color = colors.link)
                    }
                    // Forgot org ID appears only together with the org field and receives the
                    // trimmed e-mail, which may be empty.
                    if (showOrgId) {
                        TextButton(onClick = { onForgotOrgId(trimmedEmail) }, enabled = !busy) {
                            Text(stringResource(R.string.login_forgot_org_id), color = colors.link)
                        }
                    }
                }
            }

            // The whole alternative sign-in block, divider included, is skipped when all four
            // flags are false.
            if (showSso || showQuickbase || showGoogle || showApple) {
                // The "or" divider separates the form from these buttons, so it is drawn only when
                // the form is shown.
                if (showEmailLogin) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        HorizontalDivider(Modifier.weight(1f), color = colors.divider)
                        Text(
                            stringResource(R.string.login_or),
                            modifier = Modifier.padding(horizontal = 8.dp),
                            color = colors.onBackgroundMuted,
                        )
                        HorizontalDivider(Modifier.weight(1f), color = colors.divider)
                    }
                }
                if (showSso) {
                    OutlinedButton(onClick = onSso, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.login_with_sso), color = colors.onBackground)
                    }
                }
                if (showQuickbase) {
                    OutlinedButton(onClick = onQuickbase, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.login_with_sso_email), color = colors.onBackground)
                    }
                }
                // Google and Apple share one centered row; with only one of them shown, that
                // button is centered on its own.
                if (showGoogle || showApple) {
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally)) {
                        if (showGoogle) {
                            SocialIconButton(
                                iconRes = R.drawable.ic_google,
                                background = googleButtonBackground,
                                border = BorderStroke(1.dp, googleButtonStroke),
                                iconSize = 22.dp,
                                contentDescription = stringResource(R.string.sign_in_with_google),
                                enabled = !busy,
                                onClick = onGoogle,
                                pendoTagValue = "login_google_button",
                            )
                        }
                        if (showApple) {
                            SocialIconButton(
                                iconRes = R.drawable.ic_apple,
                                background = appleButtonBackground,
                                border = null,
                                iconSize = 20.dp,
                                contentDescription = stringResource(R.string.sign_in_with_apple),
                                enabled = !busy,
                                onClick = onApple,
                                pendoTagValue = "login_apple_button",
                            )
                        }
                    }
                }
            }

            if (showStartTrial) {
                Button(
                    onClick = onStartTrial,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                    colors = accentButton,
                ) {
                    Text(stringResource(R.string.login_start_trial))
                }
            }

            // The column's 12dp spacing applies on both sides of this spacer, so the version text
            // sits 12 + 16 + 12 = 40dp below the item above it.
            Spacer(Modifier.height(16.dp))
            Text(
                stringResource(R.string.login_version, versionName),
                color = colors.onBackgroundMuted,
            )
        }
    }
}

/**
 * Sends the form's current contents to [onSignIn]: the trimmed e-mail, the typed password (empty
 * when the stored one is used), the trimmed org ID (empty while the field is hidden), the save
 * choice and whether the stored password stands in. Does nothing without an e-mail or a password.
 */
internal fun submitLoginScreen(
    onSignIn: (String, String, String, Boolean, Boolean) -> Unit,
    usingStoredPassword: Boolean,
    orgId: MutableState<String>,
    showOrgId: Boolean,
    email: MutableState<String>,
    password: MutableState<String>,
    saveCredentials: MutableState<Boolean>,
) {
    // Repeats canSubmit's e-mail and password checks but not the busy check. An e-mail of only
    // whitespace trims to empty and returns here.
    val trimmedEmail = email.value.trim()
    if (trimmedEmail.isEmpty()) return
    if (!usingStoredPassword && password.value.isEmpty()) return
    // The argument order is e-mail, password, org ID, save flag, stored-password flag. For
    // example, with the stored password in use and the org field hidden, the call is (email, "",
    // "", save, true). The org ID is sent as "", not null, unlike in the forgot-password call.
    onSignIn(
        trimmedEmail,
        if (usingStoredPassword) "" else password.value,
        if (showOrgId) orgId.value.trim() else "",
        saveCredentials.value,
        usingStoredPassword,
    )
}
