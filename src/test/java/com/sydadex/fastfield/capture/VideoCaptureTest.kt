/*
 * Runs the video field's screen under Robolectric with native graphics, with the test acting as
 * the camera app. The screen's capture request is read from the shadow activity. recordClip writes
 * a 2048-byte file named after the granted Uri, registers its size, duration and frames with
 * ShadowMediaMetadataRetriever, and answers RESULT_OK. The tests check three things: the clip is
 * kept under a returned .mp4 name beside a "<name>.jpg" and a "thumb_<name>.jpg", a stored clip
 * opens in the viewer from its preview without a camera request, and a clip still held back when
 * the screen is recreated is still returned.
 */
package com.sydadex.fastfield.capture

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.IntentCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sydadex.fastfield.VideoCaptureViewActivity
import com.sydadex.fastfield.VideoViewerActivity
import com.sydadex.fastfield.fieldmodels.Form
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File

/** J4: the video field's screen keeps the clip the camera recorded, makes its preview images and returns its name. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VideoCaptureTest {

    private val app: Application = ApplicationProvider.getApplicationContext()

    /** The camera app writes the clip where the granted Uri points and returns; its frames are what the decoder reads. */
    private fun recordClip(a: Activity, asked: Intent, form: Form) {
        // Only the Uri's last path segment is used, so the file is placed in the form's media
        // directory under the name the screen chose.
        val out = IntentCompat.getParcelableExtra(asked, MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The bytes count 0 to 255 and then wrap, 2048 in all; the later length checks show the
        // clip was kept whole.
        val clip = File(form.mediaDirectory(), out.lastPathSegment!!).apply { writeBytes(ByteArray(2048) { b -> b.toByte() }) }.absolutePath
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640")
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480")
        // Duration is in milliseconds, so 10000 is 10 s, while frame times are in microseconds, so
        // 5,000,000 is the 5 s midpoint. A time of -1 is what getFrameAtTime passes when it is
        // called without a time.
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000")
        for (t in longArrayOf(-1, 0, 5_000_000)) ShadowMediaMetadataRetriever.addFrame(clip, t, Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888))
        // An empty result Intent suffices, because the clip already sits where EXTRA_OUTPUT
        // pointed.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, Intent())
    }

    @Test
    fun recordedClipIsKeptAndReturned() {
        val form = openForm("""{"fieldType":"VideoPicker","fieldKey":"walkthrough","fieldName":"Walk-through","cameraEnabled":true,"maxLength":60}""")
        val start = Intent(app, VideoCaptureViewActivity::class.java).putExtra("fieldKey", "walkthrough").putExtra("parentFieldKey", null as String?)
        ActivityScenario.launchActivityForResult<VideoCaptureViewActivity>(start).use { sc ->
            sc.onActivity { a ->
                val asked = shadowOf(a).nextStartedActivityForResult
                assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, asked.intent.action)
                // The field's maxLength of 60 must reach the camera request as
                // EXTRA_DURATION_LIMIT.
                assertEquals(60, asked.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0))
                recordClip(a, asked.intent, form)
            }
            var done = false
            // The clip is processed after the camera result, so the test polls until the screen
            // finishes on its own before reading the result.
            waitFor { sc.onActivity { done = it.isFinishing }; done }
            assertEquals(Activity.RESULT_OK, sc.result.resultCode)
            val name = sc.result.resultData.getStringExtra("fieldValueString")!!
            assertTrue(name.endsWith(".mp4"))
            assertEquals(2048L, File(form.mediaDirectory(), name).length())
            assertTrue(File(form.mediaDirectory(), "$name.jpg").exists())
            assertTrue(File(form.mediaDirectory(), "thumb_$name.jpg").exists())
        }
    }

    @Test
    fun keptClipPlaysFromItsPreview() {
        val form = openForm("""{"fieldType":"VideoPicker","fieldKey":"walkthrough","fieldName":"Walk-through","cameraEnabled":true}""")
        // A 64-byte file under the stored name gives the field an existing clip.
        val clip = File(form.mediaDirectory(), "walk.mp4").apply { writeBytes(ByteArray(64)) }
        form.getField("walkthrough").value = "walk.mp4"
        val start = Intent(app, VideoCaptureViewActivity::class.java).putExtra("fieldKey", "walkthrough").putExtra("parentFieldKey", null as String?)
        var player: Intent? = null
        ActivityScenario.launch<VideoCaptureViewActivity>(start).use { sc ->
            sc.onActivity { a ->
                assertEquals(null, shadowOf(a).nextStartedActivityForResult)
                a.findViewById<android.view.View>(com.sydadex.fastfield.R.id.imgVideoCaptured).performClick()
                // The preview opens the player with a plain start, so nextStartedActivity is read
                // instead of the for-result list.
                player = shadowOf(a).nextStartedActivity
            }
        }
        assertEquals(VideoViewerActivity::class.java.name, player!!.component!!.className)
        // The viewer receives the clip's full path, not its bare name, and must hand that same
        // path to its VideoView.
        assertEquals(clip.path, player!!.getStringExtra("videoPath"))
        ActivityScenario.launch<VideoViewerActivity>(player).use { sc ->
            sc.onActivity { a ->
                val view = a.findViewById<android.widget.VideoView>(com.sydadex.fastfield.R.id.videoViewer)
                assertEquals(clip.path, shadowOf(view).videoPath)
            }
        }
    }

    @Test
    fun clipIsReturnedWhenTheScreenTurnsWhileItIsProcessed() {
        val form = openForm("""{"fieldType":"VideoPicker","fieldKey":"walkthrough","fieldName":"Walk-through","cameraEnabled":true}""")
        val start = Intent(app, VideoCaptureViewActivity::class.java).putExtra("fieldKey", "walkthrough").putExtra("parentFieldKey", null as String?)
        // The clip's processing is held back until the screen has turned.
        val held = ArrayList<Runnable>()
        // Every AsyncTask run is queued into held instead of executing, so the processing started
        // by recordClip waits until after recreate().
        ShadowPausedAsyncTask.overrideExecutor { held.add(it) }
        ActivityScenario.launchActivityForResult<VideoCaptureViewActivity>(start).use { sc ->
            sc.onActivity { a ->
                recordClip(a, shadowOf(a).nextStartedActivityForResult.intent, form)
            }
            sc.recreate()
            // Iterating over a copy means a task queued while these run cannot change the list
            // mid-loop; any such task is not run here.
            held.toList().forEach { it.run() }
            var done = false
            waitFor { sc.onActivity { done = it.isFinishing }; done }
            assertTrue(done)
            // The recreated screen must still finish with RESULT_OK and return the full 2048-byte
            // clip.
            assertEquals(Activity.RESULT_OK, sc.result.resultCode)
            val name = sc.result.resultData.getStringExtra("fieldValueString")!!
            assertEquals(2048L, File(form.mediaDirectory(), name).length())
        }
    }
}
