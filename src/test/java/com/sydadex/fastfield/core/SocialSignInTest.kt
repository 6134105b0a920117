package com.sydadex.fastfield.core

import android.util.Base64
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.sydadex.fastfield.data.PortalHandoffResult
import com.sydadex.fastfield.data.SignupRepository
import com.sydadex.fastfield.data.SignupResult
import com.sydadex.fastfield.gatekeeper.GatekeeperException
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.LibraryUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A social sign-in as SocialAuthManager completes it: the Google ID token signs in to Firebase Auth
 * (the stand-in SDK), whose ID token the app exchanges with its server for a session.
 */
@RunWith(RobolectricTestRunner::class)
class SocialSignInTest {

    private lateinit var server: StubServer

    @Before
    fun startServer() {
        server = StubServer.start()
        GlobalState.getInstance().setProdUrl(server.baseUrl())
    }

    @After
    fun stopServer() = server.stop()

    private fun googleIdToken(email: String): String {
        val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        val part = { json: String -> Base64.encodeToString(json.toByteArray(), flags) }
        return part("""{"alg":"RS256"}""") + "." + part("""{"email":"$email","email_verified":true}""") + ".sig"
    }

    private fun firebaseIdToken(googleToken: String): String {
        val auth = FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(googleToken, null)).result
                return auth.user!!.getIdToken(false).result.token!!
    }

    @Test
    fun firebaseTokenOfNoUserIsRefused() {
        try {
            LibraryUtils().authenticateWithFirebaseToken(googleIdToken("stranger@elsewhere.test"), "", null)
            fail("a token that names no user must be refused")
        } catch (e: GatekeeperException) {
            assertEquals(401, e.statusCode)
        }
    }

    /**
     * A social trial sign-up (the reCAPTCHA and Firebase Auth stand-ins) made on the trial's own
     * server, then handed off to a session on that server, not on the app's configured one.
     */
    @Test
    fun socialTrialSignUpHandsOffToASessionOnTheTrialServer() {
        val trialServer = StubServer.start()
        try {
            val repository = SignupRepository.create(ApplicationProvider.getApplicationContext())
            val idToken = firebaseIdToken(googleIdToken("new.owner@trial.test"))
            val signup = offMainThread { repository.signupWithSocial(trialServer.baseUrl() + "/", idToken) }
            assertTrue(signup is SignupResult.Success)
            assertTrue(trialServer.trialAccounts().single().get("social").asBoolean)

            val handoff = offMainThread { repository.establishPortalSessionWithFirebase(trialServer.baseUrl() + "/", idToken) }

            assertEquals(PortalHandoffResult.Success, handoff)
            assertFalse(GlobalState.getInstance().pendingTrialAuthenticateResult.sessionToken.isNullOrBlank())
            assertTrue(trialServer.requestLog().contains("POST /api/authenticate/firebase"))
        } finally {
            trialServer.stop()
        }
    }

    /** Runs a repository call as the sign-up view model does, off the main thread, whose looper delivers the Task results. */
    private fun <T> offMainThread(call: suspend () -> T): T {
        val result = CompletableFuture.supplyAsync { runBlocking { call() } }
        val end = System.currentTimeMillis() + 10_000
        while (!result.isDone && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        return result.get(1, TimeUnit.SECONDS)
    }
}
