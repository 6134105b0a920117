/*
 * Runs the trial-signup flow against the portal: a preflight read of the trial environment, an
 * email or social signup that yields an org id and token, a team-info update, and a handoff that
 * authenticates against the new tenant host. Each public method runs on the injected dispatcher
 * and turns HTTP failures, missing bodies and thrown errors into a Failed or Error result instead
 * of throwing. The signup calls fetch a reCAPTCHA token first and stop before any request when it
 * is null or empty. The two handoff methods share GlobalState: they force an auth base URL while
 * authenticating, clear it in finally, and on success leave the pending trial credentials, base
 * URL and authenticate result there.
 */
package com.sydadex.fastfield.data

import android.app.Application
import com.sydadex.fastfield.gatekeeper.GatekeeperException
import com.sydadex.fastfield.model.SignupRequest
import com.sydadex.fastfield.model.SocialSignupRequest
import com.sydadex.fastfield.model.UpdateTeamInfoRequest
import com.sydadex.fastfield.network.TrialSignupApi
import com.sydadex.fastfield.network.TrialSignupClient
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.LibraryUtils
import com.sydadex.fastfield.utility.Utilities
import java.util.TimeZone
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Production [SignupDataSource]: talks to the portal via [TrialSignupApi] for the trial preflight, signup and
 * team-info calls, and hands the new trial account off to a portal session.
 */
class SignupRepository(
    internal val api: TrialSignupApi,
    private val portalBaseUrl: String,
    private val recaptcha: RecaptchaTokenProvider,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : SignupDataSource {

    override suspend fun fetchTrialEnvironment(): SignupPreflightResult = withContext(ioDispatcher) {
        try {
            val url = portalBaseUrl.trimEnd('/') + "/trial"
            // A non-success response or a missing body surfaces as an Error rather than a guess.
            val response = api.getTrialEnvironment(url)
            val environment = response.body()
            if (!response.isSuccessful || environment == null) {
                SignupPreflightResult.Error("Unexpected /trial response (HTTP ${response.code()})")
            } else if (!environment.allowDirectSignup) {
                // Tenant disabled direct trial signup.
                SignupPreflightResult.SignupDisabled(environment)
            } else {
                SignupPreflightResult.Ready(environment)
            }
        } catch (t: Throwable) {
            Utilities.logError(TAG, "fetchTrialEnvironment failed: ${t.message}")
            // The message may be null when the throwable carries none, so Error can hold no text.
            SignupPreflightResult.Error(t.message)
        }
    }

    override suspend fun signup(
        apiBaseUrl: String,
        email: String,
        name: String,
        phone: String?,
        password: String,
    ): SignupResult = withContext(ioDispatcher) {
        // Fetch a token per attempt and send it in the request body's `recaptchaToken`.
        val token = recaptcha.fetchToken(RECAPTCHA_ACTION)
        // Both null and "" abort here, before the try, so no signup request is ever sent without a
        // token.
        if (token.isNullOrEmpty()) {
            // No token: fail the submit rather than calling the portal without one.
            Utilities.logError(TAG, "signup aborted: no reCAPTCHA token")
            return@withContext SignupResult.Failed
        }

        try {
            val request = SignupRequest(
                email = email,
                name = name,
                password = password,
                phone = phone,
                recaptchaToken = token,
                // The device's time zone id.
                timeZoneId = TimeZone.getDefault().id,
            )
            val url = apiBaseUrl.trimEnd('/') + "/portal/trialcommand"
            // A failed call or missing body falls through to a generic Failed.
            val response = api.signupWithEmail(url, request)
            val body = response.body()
            // Branch order matters: trialCreateFailed = false wins even if goToLogin is set, and
            // goToLogin is only read once creation failed. Example: trialCreateFailed = true,
            // goToLogin = false, error = "  " falls to Validation with GENERIC_ERROR.
            when {
                !response.isSuccessful || body == null -> SignupResult.Failed
                // The response token is returned as antiforgeryToken, the same name as the
                // parameter updateTeamInfo sends with its request.
                !body.trialCreateFailed -> SignupResult.Success(orgId = body.orgId, antiforgeryToken = body.token)
                body.goToLogin -> SignupResult.AccountExists
                else -> SignupResult.Validation(body.error?.takeIf { it.isNotBlank() } ?: GENERIC_ERROR)
            }
        } catch (t: Throwable) {
            Utilities.logError(TAG, "signup failed: ${t.message}")
            SignupResult.Failed
        }
    }

    /**
     * Mirrors signup: same reCAPTCHA action, same trialcommand path and same outcome mapping, but
     * it posts the Firebase ID token in place of email, name, phone and password.
     */
    override suspend fun signupWithSocial(apiBaseUrl: String, firebaseIdToken: String): SignupResult =
        withContext(ioDispatcher) {
            val token = recaptcha.fetchToken(RECAPTCHA_ACTION)
            if (token.isNullOrEmpty()) {
                Utilities.logError(TAG, "social signup aborted: no reCAPTCHA token")
                return@withContext SignupResult.Failed
            }

            try {
                val request = SocialSignupRequest(
                    idToken = firebaseIdToken,
                    recaptchaToken = token,
                    timeZoneId = TimeZone.getDefault().id,
                )
                val url = apiBaseUrl.trimEnd('/') + "/portal/trialcommand"
                val response = api.signupWithSocial(url, request)
                val body = response.body()
                when {
                    !response.isSuccessful || body == null -> SignupResult.Failed
                    !body.trialCreateFailed -> SignupResult.Success(orgId = body.orgId, antiforgeryToken = body.token)
                    body.goToLogin -> SignupResult.AccountExists
                    else -> SignupResult.Validation(body.error?.takeIf { it.isNotBlank() } ?: GENERIC_ERROR)
                }
            } catch (t: Throwable) {
                Utilities.logError(TAG, "social signup failed: ${t.message}")
                SignupResult.Failed
            }
        }

    /**
     * No reCAPTCHA token is fetched here; the request goes to /portal/command rather than the
     * trialcommand path, and a null antiforgeryToken is passed through as is.
     */
    override suspend fun updateTeamInfo(
        apiBaseUrl: String,
        companyName: String,
        estimatedNumberOfUsers: String?,
        antiforgeryToken: String?,
    ): TeamInfoResult = withContext(ioDispatcher) {
        try {
            val request = UpdateTeamInfoRequest(
                companyName = companyName,
                estimatedNumberOfUsers = estimatedNumberOfUsers,
            )
            val url = apiBaseUrl.trimEnd('/') + "/portal/command"
            val response = api.updateTeamInfo(url, token = antiforgeryToken, request = request)
            val body = response.body()
            when {
                !response.isSuccessful || body == null -> TeamInfoResult.Failed
                // Only the success flag decides; a false flag with a null or blank error yields
                // Validation with GENERIC_ERROR.
                body.success -> TeamInfoResult.Success
                else -> TeamInfoResult.Validation(body.error?.takeIf { it.isNotBlank() } ?: GENERIC_ERROR)
            }
        } catch (t: Throwable) {
            Utilities.logError(TAG, "updateTeamInfo failed: ${t.message}")
            TeamInfoResult.Failed
        }
    }

    override suspend fun establishPortalSession(
        apiBaseUrl: String,
        email: String,
        password: String,
    ): PortalHandoffResult = withContext(ioDispatcher) {
        // Force authenticate() against the new tenant host for the duration of this call.
        val globals = GlobalState.getInstance()
        try {
            // Set inside the try so the finally block clears it even when authenticate throws.
            globals.setForceAuthBaseUrl(apiBaseUrl)
            val result = LibraryUtils().authenticate(email, password, "")
            // A null result logs authResultCode -1, so -1 in the log means authenticate returned
            // nothing at all.
            if (result == null || Utilities.stringIsBlank(result.sessionToken)) {
                // No result or no session token: fail rather than continue without a session.
                Utilities.logError(
                    TAG,
                    "portal handoff: trial authenticate returned no session token against $apiBaseUrl " +
                        "(authResultCode ${result?.code ?: -1})",
                )
                PortalHandoffResult.Failed
            } else {
                // Stash the credentials and the fresh authenticate result for the trial handoff.
                globals.setPendingTrialAuth(email, password)
                globals.setPendingTrialAuthBaseUrl(apiBaseUrl)
                globals.setPendingTrialAuthenticateResult(result)
                PortalHandoffResult.Success
            }
        } catch (t: Throwable) {
            // Only a GatekeeperException supplies a status code; any other throwable logs code 0.
            val code = (t as? GatekeeperException)?.statusCode ?: 0
            val message = "establishPortalSession failed against $apiBaseUrl (code $code): ${t.message}"
            Utilities.logError(TAG, message)
            // The failure is reported twice, once as an error line and once with the throwable
            // itself.
            Utilities.logException(t, message)
            PortalHandoffResult.Failed
        } finally {
            // Always clear the override, success or failure.
            globals.setForceAuthBaseUrl(null)
        }
    }

    /**
     * Same flow as establishPortalSession, with the override set and cleared the same way, but the
     * session comes from the Firebase ID token instead of an email and password.
     */
    override suspend fun establishPortalSessionWithFirebase(
        apiBaseUrl: String,
        firebaseIdToken: String,
    ): PortalHandoffResult = withContext(ioDispatcher) {
        // Same forced-host mechanism as the email path, but exchanging the Firebase token for a session.
        val globals = GlobalState.getInstance()
        try {
            globals.setForceAuthBaseUrl(apiBaseUrl)
            val result = LibraryUtils().authenticateWithFirebaseToken(firebaseIdToken, "", null)
            if (result == null || Utilities.stringIsBlank(result.sessionToken)) {
                Utilities.logError(
                    TAG,
                    "portal handoff (social): authenticate returned no session token against $apiBaseUrl " +
                        "(authResultCode ${result?.code ?: -1})",
                )
                PortalHandoffResult.Failed
            } else {
                // Stash the fresh authenticate result; there are no credentials to stash on this path.
                globals.setPendingTrialAuth("", "")
                globals.setPendingTrialAuthBaseUrl(apiBaseUrl)
                globals.setPendingTrialAuthenticateResult(result)
                PortalHandoffResult.Success
            }
        } catch (t: Throwable) {
            val code = (t as? GatekeeperException)?.statusCode ?: 0
            val message = "establishPortalSessionWithFirebase failed against $apiBaseUrl (code $code): ${t.message}"
            Utilities.logError(TAG, message)
            Utilities.logException(t, message)
            PortalHandoffResult.Failed
        } finally {
            // Cleared on every exit, as in the email path, so later authenticate calls no longer
            // use the tenant host.
            globals.setForceAuthBaseUrl(null)
        }
    }

    companion object {
        /**
         * Log tag shared by every error and exception this class logs.
         */
        private const val TAG = "SignupRepository"
        /**
         * Fallback text for Validation results when the portal gives a failure without a usable
         * error message.
         */
        private const val GENERIC_ERROR = "Unable to create your trial account. Please try again."

        /**
         * Public and shared by both signup methods, so email and social attempts request their
         * reCAPTCHA tokens under the same action name.
         */
        const val RECAPTCHA_ACTION = "trial_signup"

        /** The portal root the trial `/trial` GET is resolved against: the portal of the app's server. */
        private fun portalBaseUrl(): String = GlobalState.getInstance().portalBaseUrl

        /**
         * Builds the production wiring: the API client and the /trial URL both take their root
         * from GlobalState's portalBaseUrl, the reCAPTCHA provider is bound to the application,
         * and the dispatcher keeps its Dispatchers.IO default.
         */
        fun create(application: Application): SignupRepository =
            SignupRepository(
                api = TrialSignupClient.create(portalBaseUrl()),
                portalBaseUrl = portalBaseUrl(),
                recaptcha = RecaptchaEnterpriseTokenProvider(application),
            )
    }
}
