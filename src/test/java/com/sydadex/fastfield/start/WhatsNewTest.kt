package com.sydadex.fastfield.start

import android.widget.Button
import androidx.test.core.app.ActivityScenario
import com.sydadex.fastfield.R
import com.sydadex.fastfield.WhatsNewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** What's new: the one "Updates" page, whose Done button closes the screen. */
@RunWith(RobolectricTestRunner::class)
class WhatsNewTest : StartAreaSupport() {

    @Test
    fun updatesPageShowsAndDoneCloses() {
        ActivityScenario.launch(WhatsNewActivity::class.java).use { s ->
            ShadowLooper.idleMainLooper()
            s.onActivity { a ->
                val shown = texts(a.findViewById(R.id.viewPagerWhatsNew))
                assertTrue(shown.toString(), shown.contains("Updates"))
                assertTrue(shown.toString(), shown.contains("Miscellaneous enhancements and fixes"))
                val button = a.findViewById<Button>(R.id.btn_skip_done)
                assertEquals(a.getString(R.string.done_uc), button.text.toString())
                button.performClick()
                assertTrue(a.isFinishing)
            }
        }
    }
}
