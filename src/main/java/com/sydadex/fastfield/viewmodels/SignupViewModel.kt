package com.sydadex.fastfield.viewmodels

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sydadex.fastfield.data.PortalHandoffResult
import com.sydadex.fastfield.data.SignupDataSource
import com.sydadex.fastfield.data.SignupPreflightResult
import com.sydadex.fastfield.data.SignupResult
import com.sydadex.fastfield.data.TeamInfoResult
import com.sydadex.fastfield.utility.PhoneNumberGate
import com.sydadex.fastfield.utility.SignupValidation
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * Owns the sign-up wizard (Email → Your Details → Your Team → Loading).
 * All transitions happen here so the composable is a pure renderer of
 * [uiState].
 *
 * The Loading step hands off to the portal via
 * [SignupDataSource.establishPortalSession], or via
 * [SignupDataSource.establishPortalSessionWithFirebase] after a social
 * sign-up.
 */
class SignupViewModel(
    private val savedStateHandle: SavedStateHandle,
    private val dataSource: SignupDataSource,
    private val analytics: SignupAnalytics = SignupAnalytics.NoOp,
    private val phoneGate: PhoneNumberGate = PhoneNumberGate.Permissive,
) : ViewModel() {

    private val _uiState = MutableStateFlow(
        savedStateHandle.get<SignupUiState>(STATE_KEY) ?: SignupUiState(),
    )
    val uiState: StateFlow<SignupUiState> = _uiState.asStateFlow()

    /**
     * The extra buffer slot lets tryEmit succeed without suspending when a collector is slow.
     * Events emitted while nothing collects are dropped, since there is no replay.
     */
    private val _events = MutableSharedFlow<SignupEvent>(extraBufferCapacity = 1)
    val events: SharedFlow<SignupEvent> = _events.asSharedFlow()

    /** Portal base URL resolved once from the trial environment, shared by
     *  the sign-up POST and the hand-off. Kept in saved state. */
    private var apiBaseUrl: String?
        get() = savedStateHandle[API_BASE_URL_KEY]
        set(value) { savedStateHandle[API_BASE_URL_KEY] = value }

    /** Org id returned by the sign-up POST. */
    private var orgId: String? = null

    /** Antiforgery token from the sign-up POST; passed to the team-info
     *  update. Kept in saved state. */
    private var antiforgeryToken: String?
        get() = savedStateHandle[ANTIFORGERY_TOKEN_KEY]
        set(value) { savedStateHandle[ANTIFORGERY_TOKEN_KEY] = value }

    /** True after a social sign-up: no local password exists, so the
     *  Loading hand-off exchanges [firebaseIdToken] instead of POSTing the
     *  password form. */
    private var isSocialSignup = false

    /** Firebase ID token held for the post-sign-up hand-off exchange
     *  (never rendered). */
    private var firebaseIdToken: String? = null

    /**
     * Whether the sign-up start analytics event has already been
     * reported by this ViewModel.
     */
    private var startedLogged = false

    /**
     * This fetch and a later caller can overlap. Until one of them stores a Ready URL, each caller
     * does its own fetch.
     */
    init {
        // Resolve the API base URL up front.
        viewModelScope.launch {
            ensureApiBaseUrl()
        }
    }

    fun setPhoneFieldEnabled(enabled: Boolean) = setState { it.copy(phoneFieldEnabled = enabled) }

    /**
     * Records that the sign-up screen has been entered and reports the
     * start event the first time only.
     */
    fun onScreenStarted(phoneFieldEnabled: Boolean) {
        setPhoneFieldEnabled(phoneFieldEnabled)
        if (!startedLogged) {
            startedLogged = true
            analytics.signupStarted(phoneFieldEnabled)
        }
    }

    /** Fetch the environment once to learn the API base URL. Returns null
     *  when it can't be resolved; a disabled sign-up is flagged in state. */
    private suspend fun ensureApiBaseUrl(): String? {
        // Only a Ready result is cached. SignupDisabled and Error leave apiBaseUrl null, so every
        // later caller fetches the environment again.
        apiBaseUrl?.let { return it }

        when (val result = dataSource.fetchTrialEnvironment()) {
            is SignupPreflightResult.Ready -> apiBaseUrl = result.environment.apiBaseUrl
            is SignupPreflightResult.SignupDisabled -> setState { it.copy(signupUnavailable = true) }
            is SignupPreflightResult.Error -> Unit
        }

        return apiBaseUrl
    }

    // --- Step 1: email -------------------------------------------------

    fun onEmailChange(value: String) = setState {
        // Only an InvalidEmail error is cleared by typing. Server and AccountExists errors stay
        // until the next submit.
        it.copy(
            email = value,
            error = if (it.error is SignupError.InvalidEmail) null else it.error,
        )
    }

    /** Validate the email and advance to Your Details. Fully offline — no
     *  POST here; the sign-up POST fires from [onCreateAccount]. */
    fun onContinueFromEmail() {
        if (SignupValidation.isValidEmail(_uiState.value.email)) {
            analytics.stepCompleted(step = 1, phoneFieldEnabled = _uiState.value.phoneFieldEnabled)
            setState { it.copy(step = SignupStep.DETAILS, error = null) }
        } else {
            setState { it.copy(error = SignupError.InvalidEmail) }
        }
    }

    // --- Step 2: your details -----------------------------------------

    fun onNameChange(value: String) = setState { it.copy(name = value) }

    fun onPhoneChange(value: String) = setState {
        // Editing the number clears InvalidPhone so the user isn't told it is wrong while still
        // correcting it.
        it.copy(
            phone = value,
            error = if (it.error is SignupError.InvalidPhone) null else it.error,
        )
    }

    /** Updates the phone region picked by the user. */
    fun onPhoneRegionChange(regionCode: String) = setState {
        it.copy(
            phoneRegion = regionCode,
            error = if (it.error is SignupError.InvalidPhone) null else it.error,
        )
    }

    /** Sets the phone region to a default [regionCode]. */
    fun setDefaultPhoneRegion(regionCode: String) = setState {
        it.copy(phoneRegion = regionCode)
    }

    fun onPasswordChange(value: String) = setState { it.copy(password = value) }

    fun onTogglePasswordVisibility() = setState { it.copy(showPassword = !it.showPassword) }

    /** Validate the details and POST the sign-up form. On success, capture
     *  the org id + antiforgery token and advance to the team screen. */
    fun onCreateAccount() {
        // This snapshot is what gets submitted. Edits made while the POST is running are not sent.
        val state = _uiState.value
        if (!state.createAccountEnabled) return

        // An entered phone number must pass the gate before submitting.
        val hasPhone = state.phoneFieldEnabled && state.phone.isNotBlank()
        if (hasPhone && !phoneGate.isValid(state.phoneRegion, state.phone)) {
            setState { it.copy(error = SignupError.InvalidPhone) }
            return
        }

        setState { it.copy(isSubmitting = true, error = null) }

        viewModelScope.launch {
            val baseUrl = ensureApiBaseUrl()
            // This also covers a disabled sign-up: signupUnavailable is set in state, and the submit
            // reports Generic.
            if (baseUrl == null) {
                setState { it.copy(isSubmitting = false, error = SignupError.Generic) }
                return@launch
            }

            // Only send a phone when one was entered. Format to E.164 via
            // the gate; if it can't be formatted, send the trimmed input.
            val phoneForSubmission = if (hasPhone) {
                // If the gate can't format the number, the trimmed input is sent as typed. For
                // example, " 555 0100 " is sent as "555 0100".
                phoneGate.toE164(state.phoneRegion, state.phone) ?: state.phone.trim()
            } else {
                null
            }

            val result = dataSource.signup(
                apiBaseUrl = baseUrl,
                email = state.email.trim(),
                name = state.name.trim(),
                phone = phoneForSubmission,
                password = state.password,
            )

            when (result) {
                is SignupResult.Success -> {
                    orgId = result.orgId
                    antiforgeryToken = result.antiforgeryToken
                    analytics.stepCompleted(step = 2, phoneFieldEnabled = state.phoneFieldEnabled)
                    setState { it.copy(isSubmitting = false, step = SignupStep.TEAM, error = null) }
                }
                SignupResult.AccountExists ->
                    setState { it.copy(isSubmitting = false, error = SignupError.AccountExists) }
                is SignupResult.Validation ->
                    setState { it.copy(isSubmitting = false, error = SignupError.Server(result.message)) }
                SignupResult.Failed ->
                    setState { it.copy(isSubmitting = false, error = SignupError.Generic) }
            }
        }
    }

    // --- Social sign-up entry ------------------------------------------

    /**
     * A social sign-in produced a Firebase ID token. Post it to the
     * sign-up endpoint; on success advance to Your Team as the password
     * path does, except the Loading screen later exchanges this same
     * token for the portal session.
     */
    fun onSocialSignup(idToken: String) {
        // A second tap while a submit is running is ignored.
        if (_uiState.value.isSubmitting) return
        setState { it.copy(isSubmitting = true, error = null) }

        viewModelScope.launch {
            val baseUrl = ensureApiBaseUrl()
            if (baseUrl == null) {
                setState { it.copy(isSubmitting = false, error = SignupError.Generic) }
                return@launch
            }

            when (val result = dataSource.signupWithSocial(baseUrl, idToken)) {
                is SignupResult.Success -> {
                    orgId = result.orgId
                    antiforgeryToken = result.antiforgeryToken
                    // The token is kept only after a successful POST, because the Loading hand-off
                    // needs this same token.
                    firebaseIdToken = idToken
                    // This switches the hand-off in enterLoadingAndHandoff from the email and
                    // password form to the token exchange.
                    isSocialSignup = true
                    setState { it.copy(isSubmitting = false, step = SignupStep.TEAM, error = null) }
                }
                SignupResult.AccountExists ->
                    setState { it.copy(isSubmitting = false, error = SignupError.AccountExists) }
                is SignupResult.Validation ->
                    setState { it.copy(isSubmitting = false, error = SignupError.Server(result.message)) }
                SignupResult.Failed ->
                    setState { it.copy(isSubmitting = false, error = SignupError.Generic) }
            }
        }
    }

    /**
     * The social provider sign-in itself failed. Shows the provider's
     * message when there is one, otherwise a generic error.
     */
    fun onSocialSignInFailed(message: String?) = setState {
        // A null or blank provider message falls back to Generic.
        it.copy(
            isSubmitting = false,
            error = message?.takeIf(String::isNotBlank)
                ?.let(SignupError::Server)
                ?: SignupError.Generic,
        )
    }

    // --- Step 3: your team --------------------------------------------

    fun onCompanyNameChange(value: String) = setState { it.copy(companyName = value) }

    fun onTeamSizeSelected(size: TeamSize) = setState { it.copy(teamSize = size) }

    /**
     * Send the company name + team size, then advance to the Loading
     * screen's portal hand-off. A failed update shows an error instead.
     */
    fun onFinishSetup() {
        val state = _uiState.value
        if (!state.finishEnabled) return

        val baseUrl = apiBaseUrl
        val token = antiforgeryToken
        // apiBaseUrl and antiforgeryToken are kept in saved state, so a restored team step still
        // sends the update. Without them this path reports Generic.
        if (baseUrl == null || token == null) {
            setState { it.copy(error = SignupError.Generic) }
            return
        }

        setState { it.copy(isSubmitting = true, error = null) }

        viewModelScope.launch {
            val result = dataSource.updateTeamInfo(
                apiBaseUrl = baseUrl,
                companyName = state.companyName.trim(),
                estimatedNumberOfUsers = state.teamSize?.wireValue,
                antiforgeryToken = token,
            )

            when (result) {
                TeamInfoResult.Success -> enterLoadingAndHandoff()
                is TeamInfoResult.Validation ->
                    setState { it.copy(isSubmitting = false, error = SignupError.Server(result.message)) }
                TeamInfoResult.Failed ->
                    setState { it.copy(isSubmitting = false, error = SignupError.Generic) }
            }
        }
    }

    /**
     * "Skip for now": jump to the Loading screen + portal hand-off without
     * sending company name or team size.
     */
    fun onSkipForNow() {
        enterLoadingAndHandoff()
    }

    /** "Try again" on the error card — the hand-off can be retried. */
    fun onRetryHandoff() {
        // A retry is only honoured on the Loading screen, where a failed hand-off leaves its
        // error.
        if (_uiState.value.step == SignupStep.LOADING) {
            enterLoadingAndHandoff()
        }
    }

    private fun enterLoadingAndHandoff() {
        val phoneFieldEnabled = _uiState.value.phoneFieldEnabled
        // Both completion events are reported once the hand-off succeeds.
        // Loading has no submit button, so isSubmitting is cleared here and the spinner comes from
        // the step itself.
        setState { it.copy(step = SignupStep.LOADING, isSubmitting = false, error = null) }
        viewModelScope.launch {
            // This is read after the step change, using the email and password still held in
            // memory.
            val state = _uiState.value
            val baseUrl = ensureApiBaseUrl()

            val result = when {
                baseUrl == null -> PortalHandoffResult.Failed
                !isSocialSignup -> dataSource.establishPortalSession(
                    apiBaseUrl = baseUrl,
                    email = state.email.trim(),
                    password = state.password,
                )
                else -> firebaseIdToken?.let { idToken ->
                    dataSource.establishPortalSessionWithFirebase(baseUrl, idToken)
                } ?: PortalHandoffResult.Failed
            }

            when (result) {
                // The launch event waits until a collector is subscribed.
                PortalHandoffResult.Success -> {
                    analytics.stepCompleted(step = 3, phoneFieldEnabled = phoneFieldEnabled)
                    analytics.signupCompleted(phoneFieldEnabled = phoneFieldEnabled)
                    _events.subscriptionCount.first { it > 0 }
                    _events.emit(SignupEvent.LaunchAuthenticatedApp)
                }
                // The step stays at LOADING, so onRetryHandoff can run the hand-off again.
                PortalHandoffResult.Failed ->
                    setState { it.copy(error = SignupError.Generic) }
            }
        }
    }

    fun onBack() {
        val state = _uiState.value
        when (state.step) {
            SignupStep.EMAIL -> _events.tryEmit(SignupEvent.Exit)
            SignupStep.DETAILS -> setState { it.copy(step = SignupStep.EMAIL) }
            // TEAM is only reached after the sign-up POST succeeds, so Back is ignored from then
            // on.
            SignupStep.TEAM,
            SignupStep.LOADING,
            -> Unit
        }
    }

    /**
     * Returns false when the single buffer slot is already taken.
     */
    fun onLogInClick(): Boolean = _events.tryEmit(SignupEvent.GoToLogin)

    /**
     * Every change is mirrored into saved state, but the password is blanked and isSubmitting and
     * error are cleared. A restored screen therefore never shows a spinner or an old error, and
     * the password must be typed again.
     */
    private fun setState(reduce: (SignupUiState) -> SignupUiState) {
        _uiState.value = reduce(_uiState.value)
        // The password and transient flags are never persisted.
        savedStateHandle[STATE_KEY] = _uiState.value.copy(
            password = "",
            isSubmitting = false,
            error = null,
        )
    }

    private companion object {
        const val STATE_KEY = "signup_ui_state"
        const val API_BASE_URL_KEY = "signup_api_base_url"
        const val ANTIFORGERY_TOKEN_KEY = "signup_antiforgery_token"
    }
}
