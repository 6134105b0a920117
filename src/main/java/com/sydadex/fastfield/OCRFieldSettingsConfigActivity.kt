/*
 * Hosts a Compose screen for editing how one scanned OCR line maps to a field, and hands the
 * edited pair back to the caller as an OK result. onCreate styles the window edge-to-edge, reads
 * the scan line and optional mapping from the intent extras, and seeds the view model with them. A
 * LaunchedEffect then collects the view model's activity events. A save event copies both values
 * from the current state into a result intent and finishes; every other event is ignored here.
 */
package com.sydadex.fastfield

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.core.os.BundleCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.sydadex.fastfield.model.ocr.OCRFieldMapping
import com.sydadex.fastfield.model.ocr.OCRFieldSettingsConfigAction
import com.sydadex.fastfield.model.ocr.OCRScanResultLine
import com.sydadex.fastfield.ui.ocr.OCRFieldSettingsConfigScreenRoot
import com.sydadex.fastfield.viewmodels.OCRFieldSettingsConfigViewModel
import com.sydadex.fastfield.viewmodels.OCRFieldSettingsConfigViewModelFactory
import kotlinx.coroutines.flow.collectLatest

class OCRFieldSettingsConfigActivity : ComponentActivity() {
    private lateinit var viewModel: OCRFieldSettingsConfigViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.enableEdgeToEdge(window)
        window.apply {
            // From API 26 the navigation bar is transparent with dark icons for a light
            // background; older versions get a black bar instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                navigationBarColor = Color.TRANSPARENT
                val windowInsetsController = WindowInsetsControllerCompat(this, decorView)
                windowInsetsController.isAppearanceLightNavigationBars = true
            } else {
                @Suppress("Deprecation")
                navigationBarColor = Color.BLACK
            }
        }

        // The screen is only set up when the launching intent carries extras
        intent?.extras?.let { extras ->
            val ocrScanLine = BundleCompat.getParcelable(extras, "currentOcrScanLine", OCRScanResultLine::class.java)
            val ocrFieldMapping = BundleCompat.getParcelable(extras, "currentOcrFieldMapping", OCRFieldMapping::class.java)
            // The scan line must be present or the non-null assertion throws, while the field
            // mapping may be null.
            val model by viewModels<OCRFieldSettingsConfigViewModel> {
                OCRFieldSettingsConfigViewModelFactory(
                    ocrScanLine = ocrScanLine!!,
                    selectedField = ocrFieldMapping,
                )
            }
            // Reading the lazy delegate creates the view model here, so the lateinit field is set
            // before setContent uses it.
            viewModel = model

            setContent {
                // Keyed on Unit, so collection starts once and is not restarted by recomposition.
                LaunchedEffect(Unit) {
                    viewModel.activityEvents.collectLatest { action ->
                        when (action) {
                            is OCRFieldSettingsConfigAction.OnSaveClick -> {
                                val resultIntent = Intent().apply {
                                    // The extras reuse the input keys, so the caller reads the
                                    // edited values under the same names it sent.
                                    putExtra("currentOcrFieldMapping", viewModel.state.value.selectedField)
                                    putExtra("currentOcrScanLine", viewModel.state.value.ocrScanLine)
                                }
                                cleanupAndFinish(resultIntent)
                            }
                            else -> Unit
                        }
                    }
                }

                OCRFieldSettingsConfigScreenRoot(viewModel = viewModel)
            }
        }
    }

    private fun cleanupAndFinish(resultIntent: Intent) {
        // The result is set before finish() so that the caller receives it.
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

}
