/*
 * Runs the ML Kit document scanner, performs text recognition on every page it returns, and shows
 * the recognized lines so they can be mapped to form fields. onCreate stops early unless a current
 * form exists, builds the view model from the launch extras, then sets Compose content that starts
 * the scanner once on first creation. Each page bitmap goes through extractText, which appends
 * converted lines to the activity's running list and pushes a snapshot to the view model. View
 * model events open the field-selection or settings screen, whose results update the mapping in
 * the view model, and an OnFinish event returns RESULT_OK and closes the activity.
 */
package com.sydadex.fastfield

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.activity.ComponentActivity
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.core.os.BundleCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.sydadex.fastfield.data.DBAdapter
import com.sydadex.fastfield.model.ocr.OCRFieldMapping
import com.sydadex.fastfield.model.ocr.OCRScanResultLine
import com.sydadex.fastfield.model.ocr.OCRScanResultAction
import com.sydadex.fastfield.ui.ocr.OCRFieldMapperScreenRoot
import com.sydadex.fastfield.ui.theme.FastFieldTheme
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.OcrUtils
import com.sydadex.fastfield.viewmodels.OCRLabelScannerViewModel
import com.sydadex.fastfield.viewmodels.OCRLabelScannerViewModelFactory
import kotlinx.coroutines.flow.collectLatest

class OCRLabelScannerActivity : ComponentActivity() {
    /**
     * Shared singleton that supplies the current form, the user and account ids, and the Moshi
     * instance used below.
     */
    val gs: GlobalState = GlobalState.getInstance()
    /**
     * Collects the raw ML Kit blocks of every recognized page, appended as each page's recognition
     * succeeds.
     */
    val textBlocks = mutableListOf<Text.TextBlock>()
    // Lines of all pages scanned so far, each converted with its own page's size
    private val ocrScanResultLines: MutableList<OCRScanResultLine> = mutableListOf()
    /**
     * Assigned in onCreate before setContent, so extractText and the launcher callbacks may only
     * run after onCreate has passed the current-form check.
     */
    private lateinit var scanViewModel: OCRLabelScannerViewModel
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ─── Edge to edge
        WindowCompat.enableEdgeToEdge(window)

        // ─── Configure navigation bar for gesture navigation ────────────────────────────
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A transparent bar lets edge-to-edge content draw behind the gesture area, and
            // light-bar appearance keeps its icons dark.
            window.navigationBarColor = Color.TRANSPARENT
            WindowInsetsControllerCompat(window, window.decorView).apply {
                // Set to true for light navigation bars (dark icons/text)
                // Set to false for dark navigation bars (light icons/text)
                isAppearanceLightNavigationBars = true
            }
        } else {
            // For API < 26, we can't make it transparent, so use dark color
            window.navigationBarColor = Color.BLACK
        }

        // ─── Require a current form in global state
        if (gs.currentForm == null) {
            // The return after finish() matters: without it the view model, scanner and UI would
            // still be set up with no form.
            Log.e("OCRLabelScannerActivity", "currentForm is null, finishing activity")
            finish()
            return
        }

        // ─── Initialize viewModel
        val fieldKeyOfSubForm: String? = intent?.extras?.getString("fieldKeyOfSubForm")
        // getInt yields 0 for a missing key, so takeIf turns both an absent extra and an explicit
        // 0 into null.
        val subFormId: Int? = intent?.extras?.getInt("subFormId")?.takeIf { it != 0 }
        // Unlike subFormId, the containsKey check tells "absent" from 0, so an instance number of
        // 0 stays 0 and only a missing key gives null.
        val subFormInstanceNumber: Int? = intent?.extras
            ?.takeIf { it.containsKey("subFormInstanceNumber") }
            ?.getInt("subFormInstanceNumber")

        // The factory arguments only matter when the view model is first created; after a
        // configuration change the retained instance is returned unchanged.
        val viewModel: OCRLabelScannerViewModel by viewModels {
            OCRLabelScannerViewModelFactory(fieldKeyOfSubForm, subFormId, subFormInstanceNumber)
        }
        // Copied into a field so extractText and the launcher callbacks can reach the same
        // instance outside this scope.
        scanViewModel = viewModel

        // ─── MLKit Google Play Services call
        val options = GmsDocumentScannerOptions.Builder()
            .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
            .setGalleryImportAllowed(true)
            .setPageLimit(10)
            .setResultFormats(
                GmsDocumentScannerOptions.RESULT_FORMAT_JPEG,
                GmsDocumentScannerOptions.RESULT_FORMAT_PDF
            )
            .build()

        // Full mode with gallery import, up to 10 pages, and both JPEG and PDF outputs; only each
        // page's image URI is read below.
        val scanner = GmsDocumentScanning.getClient(options)

        setContent {
            FastFieldTheme {
                val scanLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.StartIntentSenderForResult()
                ) { activityResult ->

                    if (activityResult.resultCode == RESULT_OK) {
                        // fromActivityResultIntent can return null, in which case the safe-call
                        // chain below processes no pages.
                        val result = GmsDocumentScanningResult.fromActivityResultIntent(activityResult.data)

                        result?.pages?.forEach { page ->
                            page?.let {
                                // Each page is decoded and recognized separately, and each starts
                                // its own recognition task.
                                val imageUri: Uri = page.imageUri
                                // If openInputStream returns null the bitmap stays null and the
                                // page is skipped; the !! throws if the stream cannot be decoded
                                // into a bitmap.
                                val bitmap = contentResolver.openInputStream(imageUri)?.use { stream ->
                                    BitmapFactory.decodeStream(stream)!!
                                }
                                bitmap?.let { extractText(it) }
                            }
                        }

                    } else {
                        // Any non-OK result, whether cancelled or failed, shows a toast and closes
                        // the activity without setting a result.
                        Toast.makeText(this, getString(R.string.scan_failed_or_cancelled), Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }

                // ─── Kick off the scanner unless restoring from saved state
                val activity = this@OCRLabelScannerActivity
                // Runs once when the composition starts; the savedInstanceState check keeps a
                // recreated activity from starting a second scan.
                LaunchedEffect(Unit) {
                if (savedInstanceState == null) {
                    // Getting the scan intent is asynchronous; on failure only a toast is shown
                    // and the activity stays open.
                    val startScanTask = scanner.getStartScanIntent(activity)
                    startScanTask
                        .addOnSuccessListener { intentSender ->
                            // 1) Build IntentSenderRequest from the returned IntentSender
                            val scanRequest = IntentSenderRequest.Builder(intentSender).build()
                            // 2) Launch the Play Services document‐scan UI
                            scanLauncher.launch(scanRequest)
                        }
                        .addOnFailureListener { e ->
                            Toast.makeText(applicationContext, e.message, Toast.LENGTH_LONG).show()
                        }
                }
                }

                // The chosen mapping is read back as JSON from the data cache under key
                // "currentOcrFieldMapping" for the current user and account, not from the result
                // intent.
                val selectFieldLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.StartActivityForResult()
                ) { activityResult ->
                    if (activityResult.resultCode == Activity.RESULT_OK) {
                        // Only handle result if field was selected (not cancelled)
                        val currentOcrFieldMapping = DBAdapter().dataCacheRetrieveValue(gs.currentUserId, gs.currentAccountId, "currentOcrFieldMapping")
                        if (currentOcrFieldMapping != null) {
                            // Moshi returns null for the JSON literal null and throws on malformed
                            // JSON.
                            val updatedFieldMappingObj = gs.moshi.adapter(OCRFieldMapping::class.java).fromJson(currentOcrFieldMapping)
                            if (updatedFieldMappingObj != null) {
                                // Successfully got field mapping data, update the ViewModel
                                scanViewModel.updateOcrFieldMapping(updatedFieldMappingObj)
                            } else {
                                // Failed to parse field mapping, remove selection field from list
                                scanViewModel.removeMappingSelectionField()
                            }
                        } else {
                            // No field mapping data found, remove selection field from list
                            scanViewModel.removeMappingSelectionField()
                        }
                    }
                    // If result is not OK (cancelled), do nothing - selection field stays in list
                }

                // The settings screen hands back its mapping as a Parcelable extra; a non-OK
                // result or a missing extra leaves the view model unchanged.
                val settingsConfigLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.StartActivityForResult()
                ) { activityResult ->
                    if (activityResult.resultCode == RESULT_OK) {
                        val extras: Bundle? = activityResult.data?.extras
                        val updatedFieldMappingObj: OCRFieldMapping? = extras?.let {
                            val field_mapping = "currentOcrFieldMapping"
                            // BundleCompat reads the typed Parcelable in a way that works across
                            // API levels.
                            BundleCompat.getParcelable(it,field_mapping,OCRFieldMapping::class.java)
                        }
                        if (updatedFieldMappingObj != null) {
                            // Same instance as scanViewModel, obtained through the delegate.
                            viewModel.updateOcrFieldMapping(updatedFieldMappingObj)
                        }
                    }
                }

                // ─── Listen for events
                LaunchedEffect(Unit) {
                    // collectLatest cancels handling of an earlier event when a new one arrives,
                    // and each branch here only builds and launches an intent.
                    viewModel.activityEvents.collectLatest { event ->
                        when (event) {
                            // ─── Navigate to field selection
                            is OCRScanResultAction.OnFieldSelectionClick -> {
                                // Passes the tapped scan line, its current mapping and the subform
                                // field key to the selection screen.
                                val intent = Intent(this@OCRLabelScannerActivity, OCRFieldSelectionActivity::class.java).apply {
                                    putExtra("currentOcrScanLine", event.ocrScanLine)
                                    putExtra("selectedField", event.ocrFieldMapping)
                                    putExtra("fieldKeyOfSubForm", event.subformFieldKey)
                                }
                                selectFieldLauncher.launch(intent)
                            }
                            is OCRScanResultAction.OnSettingsClick -> {
                                // The settings screen receives the line and mapping and may return
                                // an edited mapping under the same extra key.
                                val intent = Intent(this@OCRLabelScannerActivity, OCRFieldSettingsConfigActivity::class.java).apply {
                                    putExtra("currentOcrScanLine", event.ocrScanLine)
                                    putExtra("currentOcrFieldMapping", event.ocrFieldMapping)
                                }
                                settingsConfigLauncher.launch(intent)
                            }
                            // ─── Close activity on finish
                            is OCRScanResultAction.OnFinish -> {
                                // No local intent is declared in this branch, so this is the
                                // activity's own launch intent, and the caller receives its own
                                // extras back.
                                cleanupAndFinish(intent)
                            }
                            else -> Unit
                        }
                    }
                }

                // ─── Show the OCR scan results
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    OCRFieldMapperScreenRoot(scanViewModel)
                }
            }
        }
    }

    /**
     * Rotation 0 means the bitmap is recognized as it is; a new recognizer is made per page and
     * closed when its task completes, whether it succeeded or failed.
     */
    private fun extractText(bitmap: Bitmap) {
        // Prepare the image and recognizer
        val image = InputImage.fromBitmap(bitmap, 0)
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

        // Launch the OCR process
        val task = recognizer.process(image)
        task.addOnCompleteListener { recognizer.close() }

        // Handle the success case
        task.addOnSuccessListener { visionText: Text ->
            textBlocks.addAll(visionText.textBlocks)
            // Logs the full recognized text of the page.
            Log.i("OCR Result", visionText.text)

            // Loop through and convert to local model
            for (ocrBlock: Text.TextBlock in visionText.textBlocks) {
                // each block has its lines, so we'll extract those
                val ocrLines = ocrBlock.lines
                // Turns each ML Kit line into the app's line model, keeping text, confidence and
                // recognized language.
                val lineResultsForBlock = ocrLines.map { eachLine ->
                    // each line has its own text and bounding box rect
                    val boundingRect = eachLine.boundingBox
                    val boundingBoxValues: List<Float> = if (boundingRect != null) {
                        // Converted against this page's own width and height, so boxes from pages
                        // of different sizes share one scale; values are ordered left, top, right,
                        // bottom.
                        val boundingBox = OcrUtils.rectToPercent(boundingRect, bitmap.width, bitmap.height)
                        listOf(boundingBox.left, boundingBox.top, boundingBox.right, boundingBox.bottom)
                    } else {
                        // A line without a bounding box gets an empty list, so consumers must
                        // accept a size of 0 as well as 4.
                        listOf()
                    }
                    OCRScanResultLine(
                        text = eachLine.text,
                        boundingBox = boundingBoxValues,
                        confidence = eachLine.confidence,
                        language = eachLine.recognizedLanguage
                    )
                }
                // Lines accumulate across pages rather than replacing earlier ones.
                ocrScanResultLines.addAll(lineResultsForBlock)
            }


            // Each finished page republishes the whole accumulated list as a copy; for example, a
            // page with 5 lines followed by one with 3 gives a second call carrying 8 lines, and
            // later pages do not mutate what the view model already holds.
            scanViewModel.setScanResultList(ocrScanResultLines.toList())
        }.addOnFailureListener { e ->
            Toast.makeText(this, "Text recognition failed: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sets RESULT_OK with the given intent before finish(), so the caller receives it in its
     * result callback.
     */
    private fun cleanupAndFinish(returnIntent: Intent) {
        val resultIntent = returnIntent
        setResult(RESULT_OK, resultIntent)
        finish()
    }
}
