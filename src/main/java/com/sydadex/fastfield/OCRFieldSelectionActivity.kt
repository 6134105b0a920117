/*
 * Opens a screen for choosing how an OCR scan line maps to a form field. onCreate reads the scan
 * line, selected field and optional sub-form key from the caller's extras, builds the view model
 * with a factory tied to the activity's ViewModelStore, and renders the Compose screen. The view
 * model signals that it is done through its activityEvents flow, and the composition collects that
 * flow to return RESULT_OK and close.
 */
package com.sydadex.fastfield

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.core.os.BundleCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import com.sydadex.fastfield.model.ocr.OCRFieldMapping
import com.sydadex.fastfield.model.ocr.OCRFieldSelectionAction
import com.sydadex.fastfield.model.ocr.OCRScanResultLine
import com.sydadex.fastfield.ui.ocr.OCRFieldSelectionScreenRoot
import com.sydadex.fastfield.viewmodels.OCRFieldSelectionViewModel
import com.sydadex.fastfield.viewmodels.OCRFieldSelectionViewModelFactory
import kotlinx.coroutines.flow.collectLatest

class OCRFieldSelectionActivity: ComponentActivity() {
    lateinit var selectionViewModel: OCRFieldSelectionViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.enableEdgeToEdge(window)
        // Light navigation bar icons need API 26, so older versions get an opaque black bar
        // instead of a transparent one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            window.navigationBarColor = Color.BLACK
        } else {       // SDK >= 26
            window.navigationBarColor = Color.TRANSPARENT
            val wic = WindowInsetsControllerCompat(window, window.decorView)
            wic.isAppearanceLightNavigationBars = true
        }

        /**
         * Check for 3 parameters to get OCRFieldSelectionViewModelFactory():
         * currentOcrScanLine, selectedField and fieldKeyOfSubForm.
         */
        val result = intent?.extras
        // Without extras this block is skipped, so no view model is created and no content is set.
        result?.let { bundle ->
            val currentOcrScanLine: OCRScanResultLine? = BundleCompat.getParcelable(
                bundle,
                "currentOcrScanLine", OCRScanResultLine::class.java
            )
            val selectedField: OCRFieldMapping? = BundleCompat.getParcelable(
                bundle,
                "selectedField", OCRFieldMapping::class.java
            )
            val fieldKeyOfSubForm = bundle.getString("fieldKeyOfSubForm")

            // The factory runs only when the store has no view model yet, such as on first
            // creation but not after a rotation. Both parcelables must then be present, or !!
            // throws.
            val factoryProducer: () -> ViewModelProvider.Factory = {
                OCRFieldSelectionViewModelFactory(currentOcrScanLine!!, selectedField!!, fieldKeyOfSubForm)
            }
            val viewModelDelegate = ViewModelLazy(
                viewModelClass = OCRFieldSelectionViewModel::class,
                storeProducer = { viewModelStore },
                factoryProducer = factoryProducer,
                extrasProducer = { defaultViewModelCreationExtras }
            )
            selectionViewModel = viewModelDelegate.value
            // This runs on every onCreate, so the selected field reaches the view model even when
            // an existing instance was reused.
            selectionViewModel.updateSelectedFormField(selectedField!!)
            setContent {
                // Finish the activity when the view model emits OnFinish
                LaunchedEffect(Unit) {
                    // LaunchedEffect(Unit) starts this collector once per composition.
                    // collectLatest drops an older action still being handled when a newer one
                    // arrives.
                    selectionViewModel.activityEvents.collectLatest { action ->
                        when (action) {
                            is OCRFieldSelectionAction.OnFinish -> {
                                // The incoming intent, extras included, is handed back as the
                                // result data.
                                cleanupAndFinish(intent)
                            }
                            else -> { }      // nothing to handle
                        }
                    }
                }
                OCRFieldSelectionScreenRoot(viewModel = viewModelDelegate.value)
            }
        }
    }

    // Returns the result to the caller and finishes the activity
    fun cleanupAndFinish(data: Intent?) {
        setResult( RESULT_OK, data )
        finish()
    }
}
