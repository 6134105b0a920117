/*
 * Checks that the barcode field's scan screen returns the first code it decodes and ignores a
 * later one. The test grants the camera, puts a form with one BarCodeReader field in GlobalState
 * and launches BarCodeScanActivity for a result. It then calls the scanner view's registered
 * callback directly, once with each code. Finally it checks the result code, the field key and the
 * value the screen finished with.
 */
package com.sydadex.fastfield.capture

import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.sydadex.fastfield.BarCodeScanActivity
import com.sydadex.fastfield.R
import com.sydadex.fastfield.utility.Constants
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** J15: the barcode field's scan screen returns the first code the scanner decodes. */
@RunWith(RobolectricTestRunner::class)
class BarcodeScanTest {

    @Test
    fun decodedCodeIsReturnedToTheField() {
        // The camera permission is granted on the application before launch, so the scan screen
        // starts with it already held.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(android.Manifest.permission.CAMERA)
        // The field key asset_tag matches the fieldKey extra below, so the screen and the form in
        // GlobalState refer to the same field.
        openForm("""{"fieldType":"BarCodeReader","fieldKey":"asset_tag","fieldName":"Scan tag"}""")
        val start = Intent(ApplicationProvider.getApplicationContext(), BarCodeScanActivity::class.java)
            .putExtra("fieldKey", "asset_tag").putExtra("fieldValueString", null as String?)
        // Launching for a result keeps the activity's finishing code and data readable through
        // sc.result after the activity closes.
        ActivityScenario.launchActivityForResult<BarCodeScanActivity>(start).use { sc ->
            sc.onActivity { a ->
                // The camera preview is not here: the scanner view hands the app the decoded frame's result.
                val view = a.findViewById<DecoratedBarcodeView>(R.id.bar_code_scan_view).barcodeView
                // Reflection reads the listener the activity installed on the barcode view, so the
                // test can feed decoded results to it without a camera.
                val callback = ReflectionHelpers.getField<BarcodeCallback>(view, "callback")
                // The zxing Result has text A-1138, no raw bytes, no result points and the
                // CODE_128 format; the BarcodeResult wraps it with no source image.
                val decoded = BarcodeResult(Result("A-1138", null, null, BarcodeFormat.CODE_128), null)
                callback.barcodeResult(decoded)
                // A second code arrives straight after the first; the assertions below expect
                // A-1138, so only the first decode may reach the field.
                callback.barcodeResult(BarcodeResult(Result("A-9999", null, null, BarcodeFormat.CODE_128), null))
            }
            // The screen reports success with Constants.FIELD_BARCODE_CODE as its result code, not
            // RESULT_OK.
            assertEquals(Constants.FIELD_BARCODE_CODE, sc.result.resultCode)
            assertEquals("asset_tag", sc.result.resultData.getStringExtra("fieldKey"))
            assertEquals("A-1138", sc.result.resultData.getStringExtra("fieldValueString"))
        }
    }
}
