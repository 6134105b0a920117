package com.sydadex.fastfield.ui.ocr

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.sydadex.fastfield.AiLabelScannerActivity
import com.sydadex.fastfield.OCRLabelScannerActivity

/**
 * Turns the scan source picked in [ScanLabelSourcePickerBottomSheet] into the scanner to start:
 * the AI label scanner on the camera or on the photo library, or the legacy OCR scanner.
 */
object ScanLabelSourcePickerRouting {
    const val REQUEST_KEY = "scan_label_source_picker_request"
    const val RESULT_ACTION = "action"

    const val ACTION_CAMERA = "camera"
    const val ACTION_PHOTO_LIBRARY = "photoLibrary"
    const val ACTION_LEGACY_SCANNER = "legacyScanner"

    /**
     * The subform args (field key, subform id, instance number) are passed on to the scanner as
     * extras; null args mean the main form.
     */
    @JvmStatic
    fun createIntent(context: Context, action: String?, args: Bundle?): Intent {
        val intent = when (action) {
            ACTION_LEGACY_SCANNER -> Intent(context, OCRLabelScannerActivity::class.java)
            else -> Intent(context, AiLabelScannerActivity::class.java)
                .putExtra("aiScannerOpenGallery", action == ACTION_PHOTO_LIBRARY)
        }
        args?.let { intent.putExtras(it) }
        return intent
    }
}
