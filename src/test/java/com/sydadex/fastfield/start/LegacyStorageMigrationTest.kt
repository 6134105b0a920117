/*
 * Tests moving files from legacy shared storage into internal storage. It writes a file under the
 * legacy external storage path and launches StartActivity as an initial login. It then polls until
 * an AlertDialog appears, checks the file now exists in internal storage under the same relative
 * path, and answers the dialog's negative button. Finally it checks that the migration flag is
 * stored in shared preferences.
 */
package com.sydadex.fastfield.start

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ActivityScenario
import com.sydadex.fastfield.StartActivity
import com.sydadex.fastfield.utility.Constants
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.Utilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** Job 25: files an older version left in shared storage move into the app's own storage at the login screen. */
@RunWith(RobolectricTestRunner::class)
class LegacyStorageMigrationTest : StartAreaSupport() {

    @Test
    fun legacyFilesAreCopiedAndTheMigrationIsRecorded() {
        val legacy = File(Utilities.getLegacyExternalFileStorageDirectoryPath(), "media/form_1")
        legacy.mkdirs()
        File(legacy, "photo.jpg").writeText("jpeg")
        ActivityScenario.launch<StartActivity>(Intent(app, StartActivity::class.java).putExtra("isInitialLogin", true)).use {
            // The loop uses real time, sleeping 50 ms and idling the main looper on each turn. It
            // gives up after 10 s, and the AlertDialog cast below then fails if no dialog
            // appeared.
            val end = System.currentTimeMillis() + 10_000
            while (ShadowDialog.getLatestDialog() !is AlertDialog && System.currentTimeMillis() < end) {
                Thread.sleep(50)
                ShadowLooper.idleMainLooper()
            }
            // The copy is checked before the dialog is answered, so it must already exist when the
            // prompt shows.
            assertTrue(File(Utilities.getInternalStorageDirectory(), "media/form_1/photo.jpg").exists())
            // "Keep" leaves the legacy files and ends the migration as done.
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            ShadowLooper.idleMainLooper()
            // Because the default is false, only a stored true passes this check.
            assertEquals(true, GlobalState.getInstance().sharedPreferences.getBoolean(Constants.HAS_MIGRATED_TO_SCOPED_STORAGE_KEY, false))
        }
    }
}
