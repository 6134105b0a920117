package com.sydadex.fastfield.capture

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sydadex.fastfield.CameraCaptureKtActivity
import com.sydadex.fastfield.PhotoMultiCaptureActivity
import com.sydadex.fastfield.utility.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** J8: the multi-photo field's capture screen keeps each shot the in-app camera took and returns their names. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MultiPhotoCaptureTest {

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun cameraShotsAreKeptAndReturned() {
        val form = openForm("""{"fieldType":"MultiPhotoPicker","fieldKey":"asset_photos","fieldName":"Photos","cameraEnabled":true,"photoQuality":"jpgmed"}""")
        val start = Intent(app, PhotoMultiCaptureActivity::class.java).putExtra("fieldKey", "asset_photos").putExtra("parentFieldKey", null as String?)
        ActivityScenario.launchActivityForResult<PhotoMultiCaptureActivity>(start).use { sc ->
            var shots: ArrayList<String>? = null
            sc.onActivity { a ->
                val camera = shadowOf(a).nextStartedActivityForResult
                assertEquals(CameraCaptureKtActivity::class.java.name, camera.intent.component!!.className)
                assertEquals(".jpg", camera.intent.getStringExtra("photoExtension"))
                // What the in-app camera hands back: the full paths of the shots it saved in the media folder.
                shots = arrayListOf("a.jpg", "b.jpg").map { n ->
                    File(form.mediaDirectory(), n).apply {
                        outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                    }.absolutePath
                }.toCollection(ArrayList())
                shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra("photos", shots))
            }
            var done = false
            waitFor { sc.onActivity { done = it.isFinishing }; done }
            assertEquals(Constants.FIELD_PHOTOPICKER_MULTI_REQUEST_CODE, sc.result.resultCode)
            assertEquals("asset_photos", sc.result.resultData.getStringExtra("fieldKey"))
            val photos = sc.result.resultData.getStringArrayExtra("photos")!!
            assertEquals(2, photos.size)
            for (p in photos) {
                assertEquals(64, BitmapFactory.decodeFile(File(form.mediaDirectory(), p).path).width)
                assertTrue(File(form.mediaDirectory(), "thumb_${p.removeSuffix(".jpg")}.jpg").exists())
            }
            shots!!.forEach { assertFalse("the camera's own file is removed", File(it).exists()) }
        }
    }
}
