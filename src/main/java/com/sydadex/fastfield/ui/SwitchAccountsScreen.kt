/*
 * Renders the account-switching screen entirely from a SwitchAccountsState and passes every user
 * action out through callbacks, so it holds no switching logic of its own. The state's screen
 * value picks the loading, error or list body, an offline banner can sit above that body, and a
 * blocking overlay covers the content while a switch is being finalized. Each list row turns an
 * AvailableAccount into a name, an organization line and either provider badges or a type label
 * from typeLabelRes. Whenever passwordPromptFor is non-null, a dialog asks for a password or a
 * Google/Apple sign-in and reports the result against that same account.
 */
package com.sydadex.fastfield.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.annotation.StringRes

import com.sydadex.fastfield.R
import com.sydadex.fastfield.model.AvailableAccount
import com.sydadex.fastfield.model.canSwitchViaApple
import com.sydadex.fastfield.model.canSwitchViaGoogle
import com.sydadex.fastfield.model.canSwitchViaSocial
import com.sydadex.fastfield.model.socialWasRevoked
import com.sydadex.fastfield.ui.login.SocialIconButton
import com.sydadex.fastfield.ui.login.SocialProvider
import com.sydadex.fastfield.ui.login.appleButtonBackground
import com.sydadex.fastfield.ui.login.googleButtonBackground
import com.sydadex.fastfield.ui.login.googleButtonStroke
import com.sydadex.fastfield.viewmodels.SwitchAccountsScreen
import com.sydadex.fastfield.viewmodels.SwitchAccountsState
import com.sydadex.fastfield.viewmodels.SwitchType

import sdk.pendo.io.pendoScreenId
import sdk.pendo.io.pendoTag

/**
 * Top-level entry point that maps state to UI and wires callbacks; inside the body,
 * SwitchAccountsScreen.LOADING and the others refer to the imported enum of the same name, not to
 * this function. The prompt dialog is composed outside the Surface, so it can appear over any body
 * state, including loading or error.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SwitchAccountsScreen(
    state: SwitchAccountsState,
    snackbarHostState: SnackbarHostState,
    onBack: () -> Unit,
    onReload: () -> Unit,
    onAccountTapped: (AvailableAccount) -> Unit,
    onPasswordSubmit: (AvailableAccount, String) -> Unit,
    onPasswordPromptDismiss: () -> Unit,
    onSocialProviderTapped: (AvailableAccount, SocialProvider) -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .pendoScreenId("switch_accounts_screen"),
        color = MaterialTheme.colorScheme.background
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(text = stringResource(R.string.switch_account)) },
                    navigationIcon = {
                        IconButton(
                            onClick = onBack,
                            modifier = Modifier.pendoTag("switch_accounts_back_button"),
                        ) {
                            Icon(
                                painter = painterResource(R.drawable.arrow_left),
                                contentDescription = stringResource(R.string.back)
                            )
                        }
                    }
                )
            },
            snackbarHost = { SnackbarHost(hostState = snackbarHostState) }
        ) { innerPadding ->
            Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                // The banner is independent of the screen value, so it can stack above the
                // loading, error or list body.
                if (state.isOffline) OfflineBanner()
                when (state.screen) {
                    // The Column has already applied the scaffold's innerPadding, so each body
                    // view gets zero padding to avoid insetting twice.
                    SwitchAccountsScreen.LOADING -> LoadingView(PaddingValues(0.dp))
                    SwitchAccountsScreen.ERROR -> ErrorView(
                        message = state.errorMessage,
                        messageRes = state.errorMessageRes,
                        onReload = onReload,
                        innerPadding = PaddingValues(0.dp),
                    )
                    SwitchAccountsScreen.LIST -> AccountsList(
                        state = state,
                        innerPadding = PaddingValues(0.dp),
                        onAccountTapped = onAccountTapped,
                    )
                }
            }
            // Composed after the Column in the scaffold body so it is drawn over the list, and it
            // does not take innerPadding, so it covers the whole body area.
            if (state.isFinalizingSwitch) FinalizingSwitchOverlay()
        }
    }

    // The dialog's submit and social callbacks capture this account, so the caller always receives
    // the account that opened the prompt together with the password or provider.
    state.passwordPromptFor?.let { account ->
        CredentialsSwitchDialog(
            account = account,
            onDismiss = onPasswordPromptDismiss,
            onPasswordSubmit = { onPasswordSubmit(account, it) },
            onSocialProviderTapped = { onSocialProviderTapped(account, it) },
        )
    }
}

@Composable
private fun OfflineBanner() {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.tertiaryContainer,
    ) {
        Text(
            text = stringResource(R.string.you_are_offline),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onTertiaryContainer,
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Dims the body with a translucent scrim and shows a centered card with a spinner and a status
 * message.
 */
@Composable
private fun FinalizingSwitchOverlay() {
    // Remembered so the tap-absorbing clickable keeps one interaction source across
    // recompositions; with indication set to null, the swallowed taps show no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.32f))
            // Swallows taps so the content underneath can't be used while switching.
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = {},
            ),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .background(
                    color = MaterialTheme.colorScheme.surface,
                    shape = RoundedCornerShape(16.dp),
                )
                .padding(horizontal = 32.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator()
            Text(
                text = stringResource(R.string.switching_to_account),
                modifier = Modifier.padding(top = 12.dp),
            )
        }
    }
}

@Composable
private fun LoadingView(innerPadding: PaddingValues) {
    Box(modifier = Modifier.fillMaxSize().padding(innerPadding), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator()
            Text(
                text = stringResource(R.string.retrieving_account_list),
                modifier = Modifier.padding(top = 12.dp),
            )
        }
    }
}

@Composable
private fun ErrorView(message: String?, @StringRes messageRes: Int?, onReload: () -> Unit, innerPadding: PaddingValues) {
    Box(
        modifier = Modifier.fillMaxSize().padding(innerPadding).padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = messageRes?.let { stringResource(it) }
                    ?: message
                    ?: stringResource(R.string.error_switching_account_msg),
                style = MaterialTheme.typography.bodyLarge,
            )
            // Reload only invokes the callback; moving back to LOADING or LIST is left to whoever
            // updates the state.
            Button(
                onClick = onReload,
                modifier = Modifier.padding(top = 16.dp).pendoTag("switch_accounts_reload_button"),
            ) {
                Text("Reload")
            }
        }
    }
}

/**
 * Shows either an empty-state message or a lazy list of rows, deriving each row's switching flags
 * from the shared state.
 */
@Composable
private fun AccountsList(
    state: SwitchAccountsState,
    innerPadding: PaddingValues,
    onAccountTapped: (AvailableAccount) -> Unit,
) {
    // With no accounts, the function returns early and the LazyColumn is never composed.
    if (state.accounts.isEmpty()) {
        Box(
            modifier = Modifier.fillMaxSize().padding(innerPadding),
            contentAlignment = Alignment.Center,
        ) {
            Text(stringResource(R.string.no_accounts_available))
        }
        return
    }
    LazyColumn(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
        // Items are keyed by accountGuid so row state follows an account when the list changes;
        // LazyColumn requires keys to be unique, so two accounts with the same guid would fail at
        // runtime.
        items(
            items = state.accounts,
            key = { it.accountGuid },
        ) { account ->
            AccountRow(
                account = account,
                isSwitching = state.isSwitching &&
                    (state.switchingTarget?.accountGuid == account.accountGuid),
                isAnySwitching = state.isSwitching,
                onClick = { onAccountTapped(account) },
            )
        }
    }
}

/**
 * One account row: the headline is the name, the supporting area holds the org id plus badges or a
 * label, and the trailing slot shows the switching or current-account marker.
 */
@Composable
fun AccountRow(
    account: AvailableAccount,
    isSwitching: Boolean,
    isAnySwitching: Boolean,
    onClick: () -> Unit,
) {
    // Resolved before the ListItem slots; it is null when typeLabelRes hides the label, as for a
    // home account with the GUEST type.
    val typeLabelText = typeLabelRes(account)?.let { stringResource(it) }
    // A row accepts taps only when no switch is running and it is not the current account; the
    // modifier chain below adds clickable only in that case.
    val isRowClickable = !isAnySwitching && !account.isCurrentAccount
    ListItem(
        headlineContent = {
            Text(
                text = account.accountName +
                    if (account.isHomeAccount) " " + stringResource(R.string.home_account_suffix) else "",
                fontWeight = if (account.isCurrentAccount) FontWeight.SemiBold else FontWeight.Normal,
            )
        },
        supportingContent = {
            Column(horizontalAlignment = Alignment.Start) {
                // Null, empty and whitespace-only org ids all skip this line.
                if (!account.orgId.isNullOrBlank()) {
                    Text("${stringResource(R.string.organization_id)}: ${account.orgId}")
                }
                // PASSWORD accounts show provider badges instead of typeLabelRes's text, so that
                // function's PASSWORD mapping only matters if it is used elsewhere; UNKNOWN still
                // falls through to the text label.
                if (SwitchType.fromWire(account.switchType) == SwitchType.PASSWORD) {
                    ProviderBadgeRow(account)
                } else if (typeLabelText != null) {
                    Text(
                        text = typeLabelText,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        trailingContent = {
            when {
                // The spinner takes precedence over the checkmark, and rows that are neither
                // switching nor current leave the trailing slot empty.
                isSwitching -> CircularProgressIndicator(modifier = Modifier.padding(end = 4.dp))
                account.isCurrentAccount -> Icon(
                    painter = painterResource(R.drawable.check),
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .pendoTag("switch_accounts_row")
            .let { if (isRowClickable) it.clickable(onClick = onClick) else it },
    )
}

/**
 * Small pill-shaped label used for the provider badges.
 */
@Composable
private fun ProviderBadge(text: String) {
    Surface(
        shape = RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Lists the sign-in options a password-type account offers, falling back to a single password
 * badge when neither social provider applies.
 */
@Composable
private fun ProviderBadgeRow(account: AvailableAccount) {
    val allowsGoogle = account.canSwitchViaGoogle
    val allowsApple = account.canSwitchViaApple
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Google and Apple can both appear, in that order; with both flags false, only the
        // password-required badge is shown.
        if (allowsGoogle) ProviderBadge(stringResource(R.string.google))
        if (allowsApple) ProviderBadge(stringResource(R.string.apple))
        if (!allowsGoogle && !allowsApple) {
            ProviderBadge(stringResource(R.string.password_required))
        }
    }
}

/**
 * Prompt for re-authenticating into an account, which is either a password field with a submit
 * button or social sign-in buttons, depending on canSwitchViaSocial.
 */
@Composable
private fun CredentialsSwitchDialog(
    account: AvailableAccount,
    onDismiss: () -> Unit,
    onPasswordSubmit: (String) -> Unit,
    onSocialProviderTapped: (SocialProvider) -> Unit,
) {
    // Saveable, so typed text survives configuration changes while the dialog is shown; when the
    // dialog leaves composition, the stored value is dropped and the field starts empty next time.
    var password by rememberSaveable { mutableStateOf("") }
    val allowsGoogle = account.canSwitchViaGoogle
    val allowsApple = account.canSwitchViaApple
    // This flag chooses the layout (title, buttons versus field, confirm button), while the two
    // flags above choose the prompt text and which provider buttons appear.
    val isSocialLogin = account.canSwitchViaSocial
    val focusRequester = remember { FocusRequester() }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = stringResource(
                    if (isSocialLogin) R.string.sign_in_required
                    else R.string.password_required,
                ),
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Checked in order, so an account allowing both providers gets the Google prompt;
                // with neither, the password prompt is formatted with the account name.
                val prompt = when {
                    allowsGoogle -> stringResource(R.string.sign_in_with_google_to_switch_account)
                    allowsApple -> stringResource(R.string.sign_in_with_apple_to_switch_account)
                    else -> stringResource(R.string.enter_password_for_account, account.accountName)
                }
                Text(prompt)

                // The revoked notice is shown independently of the social/password branch, so it
                // can appear above either layout.
                if (account.socialWasRevoked) {
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = MaterialTheme.colorScheme.tertiaryContainer,
                    ) {
                        Text(
                            text = stringResource(R.string.social_login_revoked_message),
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                            color = MaterialTheme.colorScheme.onTertiaryContainer,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }

                // Social mode offers only provider buttons and reports the chosen provider;
                // nothing typed is collected.
                if (isSocialLogin) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(
                            16.dp,
                            Alignment.CenterHorizontally,
                        ),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each provider button is added only when its flag allows it, and the row
                        // centers whichever buttons are present with 16dp between them.
                        if (allowsGoogle) {
                            SocialIconButton(
                                iconRes = R.drawable.ic_google,
                                background = googleButtonBackground,
                                border = BorderStroke(1.dp, googleButtonStroke),
                                iconSize = 22.dp,
                                contentDescription = stringResource(R.string.sign_in_with_google),
                                enabled = true,
                                onClick = { onSocialProviderTapped(SocialProvider.GOOGLE) },
                                pendoTagValue = "switch_accounts_google_button",
                            )
                        }
                        if (allowsApple) {
                            SocialIconButton(
                                iconRes = R.drawable.ic_apple,
                                background = appleButtonBackground,
                                border = null,
                                iconSize = 20.dp,
                                contentDescription = stringResource(R.string.sign_in_with_apple),
                                enabled = true,
                                onClick = { onSocialProviderTapped(SocialProvider.APPLE) },
                                pendoTagValue = "switch_accounts_apple_button",
                            )
                        }
                    }
                } else {
                    // The Password content type in the semantics, together with the password
                    // keyboard and no autocorrect, marks this field as a password to the system;
                    // the visual transformation masks the characters on screen.
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        modifier = Modifier
                            .focusRequester(focusRequester)
                            .semantics { contentType = ContentType.Password },
                        placeholder = { Text(stringResource(R.string.password)) },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Password,
                        ),
                        singleLine = true,
                    )
                    // Focus is requested only when the password field exists; the requester is
                    // attached to nothing in the social layout. Runs in the dialog's own content,
                    // after the field is composed, and again whenever the field reappears.
                    LaunchedEffect(Unit) {
                        focusRequester.requestFocus()
                    }
                }
            }
        },
        confirmButton = {
            if (!isSocialLogin) {
                // Only present in password mode, and disabled while the field is empty, so the
                // callback never receives an empty string; the text is not trimmed, so "  " is
                // enabled and is submitted exactly as typed.
                TextButton(
                    onClick = { onPasswordSubmit(password) },
                    enabled = password.isNotEmpty(),
                    modifier = Modifier.pendoTag("switch_accounts_password_submit_button"),
                ) {
                    Text(stringResource(R.string.switch_workspace))
                }
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.pendoTag("switch_accounts_password_cancel_button"),
            ) {
                Text(stringResource(R.string.cancel))
            }
        },
        shape = RoundedCornerShape(16.dp),
        containerColor = Color.White,
        tonalElevation = 0.dp,
    )
}

/**
 * Maps the wire switch type to a label resource, or returns null to show no label. The when
 * expression has no else branch, so a new SwitchType case will not compile until it is mapped
 * here.
 */
private fun typeLabelRes(account: AvailableAccount): Int? {
    val switchType = SwitchType.fromWire(account.switchType)
    // A home account of the GUEST type gets no label; the same type on a non-home account is
    // labeled as guest.
    if (account.isHomeAccount && switchType == SwitchType.GUEST) return null
    return when (switchType) {
        SwitchType.QB_SSO -> R.string.quickbase
        SwitchType.SAML_SSO -> R.string.sso
        SwitchType.GUEST -> R.string.guest
        // UNKNOWN shares the password-required label, so any unrecognized wire value falls back to
        // it.
        SwitchType.PASSWORD, SwitchType.UNKNOWN -> R.string.password_required
    }
}
