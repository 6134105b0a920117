/*
 * Launches AudioCaptureViewActivity for a result with the field key "memo" and no parent field,
 * after openForm has made that field current. In one test the record button is pressed twice to
 * start and stop recording, bytes are written where the recorder was told to write, and Done
 * returns the file's name. In the other the user leaves through Up without recording. Both read
 * the returned intent's "fieldValueString" extra.
 */
package com.sydadex.fastfield.capture

import android.content.Intent
import android.media.MediaRecorder
import android.widget.ImageButton
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sydadex.fastfield.AudioCaptureViewActivity
import com.sydadex.fastfield.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** J3: the audio field's recorder records into the form's media folder and returns the file name (result code 1). */
@RunWith(RobolectricTestRunner::class)
class AudioCaptureTest {

    @Test
    fun recordingIsReturnedToTheField() {
        // RECORD_AUDIO is granted before launch. The second test never records and does not grant
        // it.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val form = openForm("""{"fieldType":"AudioPicker","fieldKey":"memo","fieldName":"Voice memo","maxLength":30}""")
        val start = Intent(ApplicationProvider.getApplicationContext(), AudioCaptureViewActivity::class.java)
            .putExtra("fieldKey", "memo").putExtra("parentFieldKey", null as String?)
        ActivityScenario.launchActivityForResult<AudioCaptureViewActivity>(start).use { sc ->
            var recorded: File? = null
            sc.onActivity { a ->
                a.findViewById<ImageButton>(R.id.recordButton).performClick()
                // The microphone is not here: the sound is written where the app pointed the recorder.
                val recorder = ReflectionHelpers.getStaticField<MediaRecorder>(AudioCaptureViewActivity::class.java, "mediaRecorder")
                // The first click must leave the recorder recording; it is read from the
                // activity's static field "mediaRecorder".
                assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).state)
                // Robolectric's recorder writes nothing, so a short header and 320 zero bytes are
                // put at the output path the app set.
                recorded = File(shadowOf(recorder).outputPath).apply { writeBytes("#!AMR\n".toByteArray() + ByteArray(320)) }
                // The second click stops recording; an enabled play button shows the activity now
                // has a recording to offer.
                a.findViewById<ImageButton>(R.id.recordButton).performClick()
                assertTrue(a.findViewById<ImageButton>(R.id.playButton).isEnabled)
            }
            // Choosing Done ends the activity and fills sc.result.
            sc.menu(R.id.menu_audio_action_done)
            assertEquals(1, sc.result.resultCode)
            val name = sc.result.resultData.getStringExtra("fieldValueString")!!
            assertEquals(recorded!!.name, name)
            // The file must sit directly in the form's media directory, compared as a path string.
            assertEquals(form.mediaDirectory(), recorded!!.parent)
            // The .3gp ending comes from the name the app chose for the output file.
            assertTrue(name.endsWith(".3gp"))
        }
    }

    @Test
    fun upWithoutRecordingLeavesTheFieldEmpty() {
        openForm("""{"fieldType":"AudioPicker","fieldKey":"memo","fieldName":"Voice memo"}""")
        val start = Intent(ApplicationProvider.getApplicationContext(), AudioCaptureViewActivity::class.java)
            .putExtra("fieldKey", "memo").putExtra("parentFieldKey", null as String?)
        ActivityScenario.launchActivityForResult<AudioCaptureViewActivity>(start).use { sc ->
            sc.menu(android.R.id.home)
            assertEquals(1, sc.result.resultCode)
            // The extra is absent, so the field gets no file name.
            assertEquals(null, sc.result.resultData.getStringExtra("fieldValueString"))
        }
    }
}
