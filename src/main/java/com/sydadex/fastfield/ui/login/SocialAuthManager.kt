/*
 * Signs a user in with Google or Apple through Firebase Auth and reduces the outcome to a
 * SocialAuthResult holding a Firebase ID token and the user's email. Google goes through
 * Credential Manager to get a Google ID token, which firebaseSignIn turns into a Firebase
 * credential sign-in. Apple goes straight through Firebase's OAuth provider flow. Both paths end
 * by reading the signed-in user's ID token and report an Error when it is null or empty. signIn
 * wraps the suspending methods for callback-style callers, and the Task.await extension bridges
 * Play services tasks into coroutines.
 */
package com.sydadex.fastfield.ui.login

import android.app.Activity
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.tasks.Task
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.OAuthProvider
import com.sydadex.fastfield.utility.Utilities
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

internal class SocialAuthManager(private val activity: Activity) {

    /**
     * Fetched on first use and shared by the Apple path and firebaseSignIn.
     */
    private val firebaseAuth: FirebaseAuth by lazy { FirebaseAuth.getInstance() }

    // Bridges callback-based callers to the suspending sign-in methods.

    fun signIn(provider: SocialProvider, callback: SocialAuthCallback) {
        val lifecycleOwner = activity as? LifecycleOwner
        // Without a lifecycle there is no scope to run in, so the error is delivered at once on
        // the calling thread.
        if (lifecycleOwner == null) {
            callback.onResult(SocialAuthResult.Error(null))
            return
        }
        // The coroutine belongs to the activity's lifecycle scope. If the activity is destroyed
        // before sign-in finishes, the coroutine is cancelled and the callback is never invoked.
        lifecycleOwner.lifecycleScope.launch {
            // This when is exhaustive over the enum, so adding a provider will not compile until a
            // branch is added here.
            val result = when (provider) {
                SocialProvider.GOOGLE -> signInWithGoogle()
                SocialProvider.APPLE -> signInWithApple()
            }
            callback.onResult(result)
        }
    }

    // Picks a Google account through Credential Manager, then signs in to Firebase with its ID token.

    suspend fun signInWithGoogle(): SocialAuthResult {
        // A missing client ID fails before any account picker is shown.
        val webClientId = webClientId() ?: return SocialAuthResult.Error(null)
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(
                GetSignInWithGoogleOption.Builder(webClientId).build(),
            )
            .build()
        // Cancelled and NoCredential both become SocialAuthResult.Cancelled, so callers cannot
        // tell a dismissed picker from having no Google account.
        return when (val attempt = requestGoogleCredential(request)) {
            is CredentialAttempt.Token ->
                firebaseSignIn(GoogleAuthProvider.getCredential(attempt.idToken, null))
            CredentialAttempt.Cancelled, CredentialAttempt.NoCredential -> SocialAuthResult.Cancelled
            is CredentialAttempt.Error -> SocialAuthResult.Error(attempt.message)
        }
    }

    /**
     * Lets requestGoogleCredential return distinct outcomes without exceptions; signInWithGoogle
     * maps them to SocialAuthResult.
     */
    private sealed interface CredentialAttempt {
        data class Token(val idToken: String) : CredentialAttempt
        data object Cancelled : CredentialAttempt
        data object NoCredential : CredentialAttempt
        data class Error(val message: String?) : CredentialAttempt
    }

    // Requests a Google ID token credential on the IO dispatcher; cancellation and a missing account are reported apart from errors.

    private suspend fun requestGoogleCredential(request: GetCredentialRequest): CredentialAttempt {
        // The two specific catches must stay ahead of GetCredentialException, their supertype, or
        // the general branch would swallow cancellation and no-account cases.
        try {
            val result = withContext(Dispatchers.IO) {
                CredentialManager.create(activity).getCredential(activity, request)
            }
            val credential = result.credential
            // Only a custom credential of the Google ID token type is accepted; any other type is
            // logged and becomes an Error with no message.
            if (credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                return CredentialAttempt.Token(
                    GoogleIdTokenCredential.createFrom(credential.data).idToken,
                )
            }
            Utilities.logError(
                TAG,
                "Google sign-in: unexpected credential type ${credential.type}",
            )
            return CredentialAttempt.Error(null)
        } catch (e: GetCredentialCancellationException) {
            // A user cancel is logged at info level only and never reaches Utilities.logError.
            Log.i(TAG, "Google sign-in cancelled: ${e.type}: ${e.message}")
            return CredentialAttempt.Cancelled
        } catch (e: NoCredentialException) {
            Log.w(TAG, "Google sign-in: no credential: ${e.type}: ${e.message}")
            // No selectable Google account.
            Utilities.logError(
                TAG,
                "Google sign-in: no credential: ${e.type}: ${e.message}",
            )
            return CredentialAttempt.NoCredential
        } catch (e: GetCredentialException) {
            Utilities.logError(TAG, "Google sign-in failed: ${e.message}")
            return CredentialAttempt.Error(e.message)
        }
    }

    // Apple sign-in through Firebase's OAuth provider; reuses a pending Firebase Auth result if one exists.

    suspend fun signInWithApple(): SocialAuthResult {
        // Requests the email and name scopes from Apple.
        val providerBuilder = OAuthProvider.newBuilder(APPLE_PROVIDER_ID).apply {
            setScopes(listOf("email", "name"))
        }
        val provider = providerBuilder.build()
        return try {
            // When a provider flow is already pending, its result is awaited instead of launching
            // a second flow.
            val signIn = firebaseAuth.pendingAuthResult
                ?: firebaseAuth.startActivityForSignInWithProvider(activity, provider)
            val authResult = signIn.await()
            // getIdToken(false) returns the cached token unless it has expired, rather than
            // forcing a refresh.
            val tokenResult = authResult.user?.getIdToken(false)?.await()
            val token = tokenResult?.token
            if (token.isNullOrEmpty()) {
                SocialAuthResult.Error(null)
            } else {
                SocialAuthResult.Token(idToken = token, email = authResult.user?.email)
            }
        } catch (e: FirebaseAuthException) {
            // The Apple sheet being closed maps to Cancelled without being logged; every other
            // Firebase error is logged and returned with its message.
            if (e.errorCode == ERROR_WEB_CONTEXT_CANCELED) {
                SocialAuthResult.Cancelled
            } else {
                Utilities.logError(TAG, "Apple sign-in failed: ${e.errorCode} ${e.message}")
                SocialAuthResult.Error(e.message)
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being caught by the
            // Throwable branch and turned into an Error.
            throw e
        } catch (e: Throwable) {
            Utilities.logError(TAG, "Apple sign-in failed: ${e.message}")
            SocialAuthResult.Error(e.message)
        }
    }

    /**
     * Exchanges a provider credential for a Firebase sign-in, then reads the user's ID token. It
     * rethrows coroutine cancellation, and any other failure or a null or empty token becomes an
     * Error.
     */
    private suspend fun firebaseSignIn(credential: AuthCredential): SocialAuthResult {
        return try {
            val authResult = firebaseAuth.signInWithCredential(credential).await()
            val tokenResult = authResult.user?.getIdToken(false)?.await()
            val token = tokenResult?.token
            if (token.isNullOrEmpty()) {
                SocialAuthResult.Error(null)
            } else {
                SocialAuthResult.Token(idToken = token, email = authResult.user?.email)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Utilities.logError(TAG, "Firebase credential sign-in failed: ${e.message}")
            SocialAuthResult.Error(e.message)
        }
    }

    // Web OAuth client ID from the app resources; null when the resource is absent, so Google sign-in reports an error instead of crashing.

    private fun webClientId(): String? {
        // Looking the resource up by name avoids a compile-time R reference; getIdentifier returns
        // 0 when no such string exists.
        val resId = activity.resources.getIdentifier(
            "default_web_client_id",
            "string",
            activity.packageName,
        )
        return if (resId != 0) {
            activity.getString(resId)
        } else {
            null
        }
    }

    private companion object {
        const val TAG = "SocialAuthManager"
        /**
         * Firebase's provider ID for Sign in with Apple.
         */
        const val APPLE_PROVIDER_ID = "apple.com"
        // Apple sheet closed without authenticating; treat as user cancel rather than an error.
        const val ERROR_WEB_CONTEXT_CANCELED = "ERROR_WEB_CONTEXT_CANCELED"
    }
}

// Suspends until the task completes; a failed task rethrows its exception, a canceled one cancels the caller.
internal suspend fun <T> Task<T>.await(): T =
    suspendCancellableCoroutine { continuation ->
        addOnCompleteListener { task ->
            val exception = task.exception
            // No cancellation handler is registered, so cancelling the caller leaves the task
            // running; its later result is dropped because the continuation is already cancelled.
            when {
                exception != null -> continuation.resumeWithException(exception)
                task.isCanceled -> continuation.cancel()
                else -> continuation.resume(task.result)
            }
        }
    }
