/*
 * Checks the screen shown when a draft opens as its published form.
 * LibraryUtils.startPublishedFormInstance first starts FormPublishedActivity with the form's id as
 * an extra. After that screen has been seen once, it starts FormActivity directly. Robolectric's
 * shadow application records each started intent, the test launches those intents itself, and the
 * compose rule drives the buttons on the screen. A second test checks that the back button returns
 * to the library list.
 */
package com.sydadex.fastfield.store

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ActivityScenario
import com.sydadex.fastfield.FormActivity
import com.sydadex.fastfield.LibraryListActivity
import com.sydadex.fastfield.R
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.ui.formpublished.FormPublishedActivity
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.LibraryUtils
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A draft resolved as its published form: the "form published" screen first, then the form itself. */
@RunWith(RobolectricTestRunner::class)
class FormPublishedTest {

    /**
     * An empty compose rule launches nothing itself. It finds nodes in whichever activity the
     * ActivityScenario below has launched.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var server: StubServer

    @Before
    fun start() {
        server = StubServer.start()
        logIn(server)
    }

    @After
    fun stop() = server.stop()

    /**
     * The form has only formId, formName and version, with an empty page array.
     */
    private fun openPublished(host: FragmentActivity) = LibraryUtils.startPublishedFormInstance(host,
        com.sydadex.fastfield.fieldmodels.Form(JSONObject().put("formId", SITE_INSPECTION).put("formName", "Site Inspection").put("version", 3).put("page", JSONArray())))

    @Test
    fun publishedScreenOnceThenTheFirstSubmission() {
        // A bare FragmentActivity, taken through setup, is enough to act as the host that starts
        // the next screen.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        openPublished(host)
        // nextStartedActivity removes the intent it returns, so each later call sees only
        // activities started after it.
        val published = shadowOf(app).nextStartedActivity
        assertEquals(FormPublishedActivity::class.java.name, published.component!!.className)
        assertEquals(SITE_INSPECTION, published.getIntExtra("formPublished.formId", 0))
        // Robolectric only records started intents, so the recorded intent is launched here to run
        // the screen.
        ActivityScenario.launch<FormPublishedActivity>(published).use {
            compose.onAllNodesWithText("Site Inspection", substring = true).onFirst().assertExists()
            compose.onNodeWithText(app.getString(R.string.try_your_first_submission)).performClick()
            // The library is synced and the published form opened (on a phone, with the library beneath it).
            val started = mutableListOf<String>()
            // Several activities may start one after another while the library syncs. Every intent
            // polled is collected, and the wait ends once FormActivity is among them, whatever its
            // position.
            waitFor {
                shadowOf(app).nextStartedActivity?.let { started += it.component!!.className }
                FormActivity::class.java.name in started
            }
            assertEquals(SITE_INSPECTION, GlobalState.getInstance().currentForm.formId)
        }
        // Seen once: the next published form opens straight away.
        openPublished(host)
        assertEquals(FormActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun backToTheMainMenu() {
        // The intent is built by hand with the id, name and version extras, so this test does not
        // go through startPublishedFormInstance.
        val intent = android.content.Intent(app, FormPublishedActivity::class.java).putExtra("formPublished.formId", SITE_INSPECTION)
            .putExtra("formPublished.formName", "Site Inspection").putExtra("formPublished.formVersion", 3)
        ActivityScenario.launch<FormPublishedActivity>(intent).use {
            compose.onNodeWithText(app.getString(R.string.back_to_main_menu)).performClick()
            val menu = shadowOf(app).nextStartedActivity
            assertEquals(LibraryListActivity::class.java.name, menu.component!!.className)
            // Masking with FLAG_ACTIVITY_CLEAR_TOP tests that one bit whatever other flags are
            // set.
            assertEquals(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP, menu.flags and android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
    }
}
