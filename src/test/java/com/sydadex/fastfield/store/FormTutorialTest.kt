/*
 * Checks that the first-form tutorial appears over FormActivity while the remote-config flag
 * android_is_form_tutorial_active is true. It also checks that the tutorial stays away once
 * skipped. The setup sets that flag as a default, and the test opens the same seeded form from the
 * library twice.
 */
package com.sydadex.fastfield.store

import android.view.View
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.sydadex.fastfield.R
import com.sydadex.fastfield.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The first-form tutorial over the form screen, while switched on in remote config and not yet seen. */
@RunWith(RobolectricTestRunner::class)
class FormTutorialTest {

    private lateinit var server: StubServer

    @Before
    fun start() {
        server = StubServer.start()
        logIn(server)
        val config = FirebaseRemoteConfig.getInstance()
        config.setDefaultsAsync(mapOf("android_is_form_tutorial_active" to true))
        // setDefaultsAsync completes later, so the test polls until getBoolean reports true before
        // any form is opened.
        waitFor { config.getBoolean("android_is_form_tutorial_active") }
    }

    @After
    fun stop() = server.stop()

    @Test
    fun tutorialShowsOnceOverTheForm() {
        openFromLibrary(SITE_INSPECTION).use { form ->
            form.onActivity { a ->
                val skip = a.findViewById<View>(R.id.tutorial_intro_btn_skip)
                assertNotNull("the tutorial's intro card is shown", skip)
                // Once clicked, the skip button must be gone from the view tree, so the intro card
                // was dismissed on the spot.
                skip.performClick()
                assertNull(a.findViewById<View>(R.id.tutorial_intro_btn_skip))
            }
        }
        // The second opening shows no skip button, so a skipped tutorial is remembered from one
        // opening to the next.
        openFromLibrary(SITE_INSPECTION).use { form ->
            form.onActivity { assertNull(it.findViewById<View>(R.id.tutorial_intro_btn_skip)) }
        }
    }
}
