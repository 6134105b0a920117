/*
 * Hosts PhoneEntryController's Compose input in a bare ComponentActivity and checks validity and
 * the E.164 reading after typing and after reset. The empty compose rule launches nothing itself;
 * it works on whatever content the activity sets, so install must run into the ComposeView before
 * the text node is looked up.
 */
package com.sydadex.fastfield.capture

import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import com.sydadex.fastfield.ui.phone.PhoneEntryController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J40: a number typed into the phone field reads back in E.164 for the device's region, and reset clears it. */
@RunWith(RobolectricTestRunner::class)
class PhoneEntryTest {

    /**
     * An empty rule because the test builds and sets up the activity itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun typedNumberReadsBackAsE164() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val controller = PhoneEntryController(activity)
        activity.setContentView(ComposeView(activity).also { controller.install(it) })
        // The only node that accepts text is the number input.
        compose.onNode(hasSetTextAction()).performTextInput("2015550123")
        compose.waitForIdle()
        assertTrue(controller.isValid)
        // The ten digits 2015550123, typed with no country code, gain +1 from the device's region,
        // giving +12015550123.
        assertEquals("+12015550123", controller.currentE164())
        controller.reset()
        compose.waitForIdle()
        assertFalse(controller.isValid)
        // After a reset the reading is an empty string, not null.
        assertEquals("", controller.currentE164())
    }
}
