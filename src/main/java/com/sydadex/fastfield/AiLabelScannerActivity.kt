package com.sydadex.fastfield

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.sydadex.fastfield.ui.ocr.AiLabelScannerRoot
import com.sydadex.fastfield.ui.theme.FastFieldTheme
import com.sydadex.fastfield.viewmodels.AiLabelScannerViewModel
import com.sydadex.fastfield.viewmodels.AiLabelScannerViewModelFactory
import com.sydadex.fastfield.viewmodels.AiScanEvent
import com.sydadex.fastfield.viewmodels.AiScanScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Activity host for the AI label scanner.
 *
 * Hosts a Compose tree driven by [AiLabelScannerViewModel].
 *
 * On [AiScanEvent.FallbackToOfflineOcr], launches [OCRLabelScannerActivity] with the current
 * intent extras forwarded and passes its result (or cancellation) back through [setResult] here.
 */
class AiLabelScannerActivity : ComponentActivity() {

    private lateinit var scanViewModel: AiLabelScannerViewModel

    private var launchToGalleryOnly = false

    /**
     * Launchers are registered as property initializers, so registration happens before the
     * activity starts, as the Activity Result API requires.
     */
    private val galleryLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            // Capture the flag before resetting it. The coroutine below reads the captured copy,
            // so a later picker launch from the in-app button cannot change whether this result
            // closes the activity.
            val gallery = launchToGalleryOnly
            // Reset once an image is picked, so that dismissing a later picker opened from the
            // camera screen leaves the activity open.
            launchToGalleryOnly = false
            lifecycleScope.launch {
                val bytes = withContext(Dispatchers.IO) {
                    // The stream can be null, which yields null bytes and the error path. The
                    // whole image is read into memory off the main thread.
                    // A stream that cannot be opened or read also yields null bytes.
                    runCatching { contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
                }
                if (bytes != null) {
                    scanViewModel.onImageCaptured(bytes)
                } else {
                    Toast.makeText(
                        this@AiLabelScannerActivity,
                        getString(R.string.ai_scan_image_error),
                        Toast.LENGTH_SHORT
                    ).show()
                    // The picked image failed to load. When launched only to open the gallery,
                    // there's nothing else to do, so hand back to the host.
                    if (gallery) finish()
                }
            }
        } else if (launchToGalleryOnly) {
            // Gallery picker dismissed without an image — go straight back to the host
            // rather than dropping into the in-app camera.
            finish()
        }
    }

    private val cameraPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            Toast.makeText(
                this,
                getString(R.string.ai_scan_camera_permission_needed),
                Toast.LENGTH_SHORT
            ).show()
            // Without CAMERA the scanner can't proceed, so close.
            finish()
        }
    }

    private val offlineOcrLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        // Pass OCR's result through verbatim.
        setResult(result.resultCode, result.data)
        finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The key must match the one read in onCreate and the intent extra removed before
        // launching OCR.
        outState.putBoolean("aiScannerOpenGallery", launchToGalleryOnly)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Draw edge to edge with light-content system bars.
        WindowCompat.enableEdgeToEdge(window)
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        // false selects light icons, which suit the dark camera background.
        windowInsetsController.setAppearanceLightStatusBars(false)
        windowInsetsController.setAppearanceLightNavigationBars(false)

        // Start with the status bar hidden; swiping reveals it transiently.
        windowInsetsController.hide(WindowInsetsCompat.Type.statusBars())
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // Kick off gallery or camera before any composition. The intent extra is consumed once on
        // fresh creation; on a config-change recreate the saved flag rides along in the bundle so a
        // dismissed-without-image gallery picker can still hand back to the host instead of falling
        // through to the in-app camera.
        launchToGalleryOnly = savedInstanceState?.getBoolean("aiScannerOpenGallery", false)
            ?: intent?.getBooleanExtra("aiScannerOpenGallery", false)
            ?: false
        // On recreate the picker is not relaunched, because the pending result is delivered again
        // to the registered launcher. A gallery-only start skips the camera permission request.
        if (launchToGalleryOnly) {
            if (savedInstanceState == null) galleryLauncher.launch("image/*")
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
        // Extract optional args from the intent to determine the subform
        // bind channel. All can be null (main-list flow).
        val subformArgs = extractSubformLaunchArgs(intent?.extras)

        // Build the VM with the subform-aware factory; it is still scoped to this activity's store.
        scanViewModel = ViewModelLazy(
            AiLabelScannerViewModel::class,
            { viewModelStore },
            { AiLabelScannerViewModelFactory(subformArgs.subformFieldKey, subformArgs.subformId, subformArgs.subformIndex) },
            { defaultViewModelCreationExtras },
        ).value

        setContent {
            FastFieldTheme {
                val state by scanViewModel.state.collectAsStateWithLifecycle()
                val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)

                // Keyed on Unit, so the collector starts once per composition and is not restarted
                // by state changes.
                LaunchedEffect(Unit) {
                    // React to screen transitions to toggle Status Bar visibility
                    scanViewModel.state.map { it.screen }.distinctUntilChanged().collect { screen ->
                        if (shouldHideStatusBars(screen)) {
                            windowInsetsController.setAppearanceLightStatusBars(false)
                            windowInsetsController.hide(WindowInsetsCompat.Type.statusBars())
                            windowInsetsController.systemBarsBehavior =
                                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                        } else {
                            windowInsetsController.show(WindowInsetsCompat.Type.statusBars())
                            windowInsetsController.setAppearanceLightStatusBars(false)
                        }
                    }
                }

                LaunchedEffect(Unit) {
                    // collectLatest cancels unfinished handling of an older event when a newer one
                    // arrives.
                    scanViewModel.events.collectLatest { event ->
                        when (event) {
                            AiScanEvent.Finish -> {
                                // Success returns RESULT_OK with no data intent.
                                setResult(Activity.RESULT_OK)
                                finish()
                            }
                            AiScanEvent.FallbackToOfflineOcr -> launchOfflineOcr()
                        }
                    }
                }

                val bgColor = backgroundColorForScreen(state.screen)

                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = bgColor
                ) {
                    AiLabelScannerRoot(
                        viewModel = scanViewModel,
                        onChooseFromGallery = {
                            launchToGalleryOnly = false
                            galleryLauncher.launch("image/*")
                        }
                    )
                }
            }
        }
    }

    /**
     * Launch OCRLabelScannerActivity as a child. Inputs are forwarded verbatim via the extras bag,
     * except the gallery opt-in flag, which only applies to the AI scanner.
     */
    private fun launchOfflineOcr() {
        val intent = Intent(this, OCRLabelScannerActivity::class.java).apply {
            // Inside apply, `intent` is this activity's intent, not the one being built. Its
            // extras are copied into the new intent.
            intent?.extras?.let {
                putExtras(it)
                // Only removed when extras exist. With no extras the child intent carries none.
                removeExtra("aiScannerOpenGallery")
            }
        }
        offlineOcrLauncher.launch(intent)
    }

    companion object {
        /**
         * Pure extraction of the subform-binding launch extras from an intent extras Bundle.
         * A null Bundle yields null for all three fields; a subform id of 0 is treated as absent.
         */
        internal fun extractSubformLaunchArgs(extras: Bundle?): SubformLaunchArgs = SubformLaunchArgs(
            subformFieldKey = extras?.getString("fieldKeyOfSubForm"),
            subformId = extras?.getInt("subFormId")?.takeIf { it != 0 },
            subformIndex = if (extras != null && extras.containsKey("subFormInstanceNumber")) {
                extras.getInt("subFormInstanceNumber")
            } else {
                null
            },
        )

        /** CAMERA + SCANNING hide the status bar; every other screen shows it. */
        internal fun shouldHideStatusBars(screen: AiScanScreen): Boolean =
            screen == AiScanScreen.CAMERA || screen == AiScanScreen.SCANNING

        /**
         * Per-screen background color. Only CAMERA paints black; every other screen is
         * transparent.
         */
        internal fun backgroundColorForScreen(screen: AiScanScreen): Color =
            if (screen == AiScanScreen.CAMERA) Color.Black else Color.Transparent

        /**
         * Three-slot tuple produced by [extractSubformLaunchArgs].
         */
        internal data class SubformLaunchArgs(
            val subformFieldKey: String?,
            val subformId: Int?,
            val subformIndex: Int?,
        )
    }
}
