/*
 * Compose screens for reading a label from the camera or a picked photo and mapping the values
 * found onto form fields. AiLabelScannerRoot collects the view model's state and shows one of four
 * screens chosen by state.screen. Every user action goes back up to the view model as a callback,
 * and the screens keep only short-lived UI state, such as whether a picker dialog is open. The
 * camera screen hands a captured JPEG upward, the results screen lists mapped and unmapped values
 * with a searchable field picker, and the error screen offers retry and manual mapping.
 */
package com.sydadex.fastfield.ui.ocr

import android.Manifest
import android.content.pm.PackageManager
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sydadex.fastfield.R
import com.sydadex.fastfield.network.AiVisionExtractResult
import com.sydadex.fastfield.utility.Utilities
import com.sydadex.fastfield.viewmodels.AiLabelScannerViewModel
import com.sydadex.fastfield.viewmodels.AiScanScreen
import com.sydadex.fastfield.viewmodels.AiScanState
import com.sydadex.fastfield.viewmodels.UnmappedFormField

/**
 * Shows the screen the scan state asks for and wires its callbacks to the view model.
 */
@Composable
fun AiLabelScannerRoot(
    viewModel: AiLabelScannerViewModel,
    onChooseFromGallery: () -> Unit
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // recomposes on each new state, so the screen switch below always follows the latest state.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // The handlers are built from the view model on each composition. onCancel serves as the close
    // or back action on all four screens, and onManualMapping is shared by the results and error
    // screens.
    val onImageCaptured = AiLabelScannerRootOnImageCaptured(viewModel)
    val onCancel = AiLabelScannerRootOnCancel(viewModel)
    val onRetry = AiLabelScannerRootOnRetry(viewModel)
    val onManualMapping = AiLabelScannerRootOnManualMapping(viewModel)
    val onApplyResults = AiLabelScannerRootOnApplyResults(viewModel)
    val onAssignValue = AiLabelScannerRootOnAssignValue(viewModel)
    val onUnassignValue = AiLabelScannerRootOnUnassignValue(viewModel)
    val onDismissMapping = AiLabelScannerRootOnDismissMapping(viewModel)

    // Switching screens drops the previous screen from composition, so its remembered state, such
    // as the camera controller or an open picker, is thrown away and rebuilt on return.
    when (state.screen) {
        AiScanScreen.CAMERA -> CameraScreen(
            onImageCaptured = onImageCaptured,
            onChooseFromGallery = onChooseFromGallery,
            onClose = onCancel
        )
        AiScanScreen.SCANNING -> ScanningScreen(onCancel = onCancel)
        AiScanScreen.RESULTS -> ResultsScreen(
            state = state,
            onDismissMapping = onDismissMapping,
            onAssignValue = onAssignValue,
            onUnassignValue = onUnassignValue,
            onManualMapping = onManualMapping,
            onApply = onApplyResults,
            onCancel = onCancel
        )
        // A null errorMessage falls back to the generic image error text.
        AiScanScreen.ERROR -> ErrorScreen(
            message = state.errorMessage ?: stringResource(R.string.ai_scan_image_error),
            isRetryable = state.isRetryable,
            onTryAgain = onRetry,
            onSelectManually = onManualMapping,
            onClose = onCancel
        )
    }
}

// MARK: Camera

/**
 * Live camera preview with a shutter, a photo library button and a close button. The picture is
 * handed over as JPEG bytes.
 */
@Composable
fun CameraScreen(
    onImageCaptured: (ByteArray) -> Unit,
    onChooseFromGallery: () -> Unit,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The controller is remembered so recomposition reuses one instance; only the image capture
    // use case is turned on, which is all the shutter needs.
    val controller = remember {
        LifecycleCameraController(context).apply {
            setEnabledUseCases(LifecycleCameraController.IMAGE_CAPTURE)
        }
    }

    // The camera is bound once CAMERA is granted; the grant comes back while the activity
    // resumes, so the check is repeated on every resume.
    var hasCameraPermission by remember { mutableStateOf(false) }
    // The flag starts false, so the preview stays out of the layout until the first ON_RESUME
    // check; this screen only checks the permission and never asks for it.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        hasCameraPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        if (hasCameraPermission) {
            // The factory runs once per AndroidView and binds the controller to the lifecycle
            // owner, so the camera opens and closes with that lifecycle; if the permission is lost
            // and later regained, the view is created again and binds again.
            AndroidView(
                factory = { ctx ->
                    PreviewView(ctx).apply {
                        this.controller = controller
                        controller.bindToLifecycle(lifecycleOwner)
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
        }

        // safeDrawingPadding keeps the close button clear of system bars and display cutouts.
        IconButton(
            onClick = onClose,
            modifier = Modifier.align(Alignment.TopStart).safeDrawingPadding().padding(8.dp),
            content = ComposableSingletonsAiLabelScannerCameraUiKt.lambda1292428423
        )

        // SpaceBetween puts the gallery button at the start and the 48 dp spacer at the end; the
        // spacer balances the gallery button so the 80 dp shutter sits near the middle.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .safeDrawingPadding()
                .padding(24.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onChooseFromGallery, content = ComposableSingletonsAiLabelScannerCameraUiKt.lambda1306446542)
            // The callbacks run on the main executor, so onImageCaptured is always called on the
            // main thread.
            IconButton(
                onClick = {
                    controller.takePicture(
                        ContextCompat.getMainExecutor(context),
                        object : ImageCapture.OnImageCapturedCallback() {
                            override fun onCaptureSuccess(image: ImageProxy) {
                                // In-memory captures are JPEG, held whole in the first plane.
                                val buffer = image.planes[0].buffer
                                // remaining() gives the byte length of the JPEG, and get copies
                                // those bytes out so the image can be released.
                                val bytes = ByteArray(buffer.remaining())
                                buffer.get(bytes)
                                // Closing has to come after the copy, because the buffer belongs
                                // to the ImageProxy and is no longer valid once it is closed;
                                // leaving it open can stall later captures.
                                image.close()
                                onImageCaptured(bytes)
                            }

                            // A failed capture is only logged, so the screen stays on the camera
                            // and the shutter can be pressed again.
                            override fun onError(exception: ImageCaptureException) {
                                Utilities.logError("AiLabelScannerUi", "takePicture failed: ${exception.message}")
                            }
                        }
                    )
                },
                modifier = Modifier.size(80.dp),
                content = ComposableSingletonsAiLabelScannerCameraUiKt.lambda2117055159
            )
            Spacer(modifier = Modifier.width(48.dp))
        }
    }
}

// MARK: Scanning

@Composable
fun ScanningScreen(onCancel: () -> Unit) {
    // A translucent black layer with a spinner, shown while the image is read; cancel is the only
    // action offered.
    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = .85f)).safeDrawingPadding(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(color = Color.White)
        Text(
            text = stringResource(R.string.ai_scan_reading_label),
            color = Color.White,
            modifier = Modifier.padding(16.dp)
        )
        TextButton(onClick = onCancel, content = ComposableSingletonsAiLabelScannerUiKt.`lambda$41610611`)
    }
}

// MARK: Results

/**
 * The values found on the label: mapped ones as field cards, the others as unmapped values that
 * can be assigned to a field. Apply writes them into the form.
 */
@Composable
fun ResultsScreen(
    state: AiScanState,
    onDismissMapping: (String) -> Unit,
    onAssignValue: (String, Int) -> Unit,
    onUnassignValue: (String) -> Unit,
    onManualMapping: () -> Unit,
    onApply: () -> Unit,
    onCancel: () -> Unit
) {
    // Rows are addressed by their position in allResults, and manualAssignments maps a field key
    // to one of these positions.
    val items = state.allResults
    // Fields still free: not mapped by the service (or dismissed) and not assigned by hand
    val availableFields = state.unmappedFormFields.filter { it.fieldKey !in state.manualAssignments.keys }
    // Inverts manualAssignments from key to index into index to key, so a row can find the field
    // assigned to it by hand; for example, {serial=2} becomes {2=serial}. If two keys point at the
    // same index, associate keeps the later one.
    val reverseAssignments = state.manualAssignments.entries.associate { (key, index) -> index to key }
    // Recomputed on every recomposition; only hasAnyMappings is read here.
    val stats = mappingStats(state)

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = onCancel, content = ComposableSingletonsAiLabelScannerUiKt.`lambda$-1201422033`)
                Text(
                    text = stringResource(R.string.field_mappings),
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    fontSize = 17.sp
                )
                // Import stays disabled until at least one value will be written.
                TextButton(onClick = onApply, enabled = stats.hasAnyMappings) {
                    Text(stringResource(R.string.import_), fontWeight = FontWeight.SemiBold)
                }
            }
            HorizontalDivider(color = colorResource(R.color.lighterGray))

            // weight(1f) gives the list all the height left over, which keeps the manual mapping
            // button pinned below it.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each row receives the whole state plus availableFields and reverseAssignments,
                // which are worked out once above rather than once per row.
                items(
                    count = items.size,
                    key = ResultsItemKey({ index, _ -> index }, items),
                    contentType = ResultsItemContentType(items)
                ) { index ->
                    ResultsItemContent(
                        items,
                        state.dismissedMappings,
                        onDismissMapping,
                        availableFields,
                        onAssignValue,
                        reverseAssignments,
                        onUnassignValue,
                        state
                    ).invoke(this, index)
                }
            }

            OutlinedButton(
                onClick = onManualMapping,
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                content = ComposableSingletonsAiLabelScannerUiKt.`lambda$1344276956`
            )
        }
    }
}

/**
 * Counts the values that will be written (AI mappings not dismissed plus hand assignments) and the
 * values left unmapped.
 */
private fun mappingStats(state: AiScanState): MappingStats {
    // A result counts as mapped when the service gave it a field key that has not been dismissed,
    // and hand assignments are added on top. For example, five results, three with keys, one of
    // those dismissed, and one manual assignment give 2 + 1 = 3 mapped and 2 unmapped.
    val mapped = state.allResults.count { it.fieldKey != null && it.fieldKey !in state.dismissedMappings } +
            state.manualAssignments.size
    val unmapped = state.allResults.size - mapped
    // Hand assignments are added without checking them against the results, so mapped can exceed
    // the total. For example, two results that are both mapped plus one hand assignment give 3
    // mapped and -1 unmapped, which is clamped to 0.
    return MappingStats(mapped, maxOf(unmapped, 0), mapped > 0)
}

/**
 * The bounds are inclusive: 0.9 is HIGH, 0.89 and 0.7 are MEDIUM, and 0.69 is LOW; a missing
 * confidence also counts as LOW.
 */
private fun confidenceBand(confidence: Double?): ConfidenceBand = when {
    confidence == null -> ConfidenceBand.LOW
    confidence >= 0.9 -> ConfidenceBand.HIGH
    confidence >= 0.7 -> ConfidenceBand.MEDIUM
    else -> ConfidenceBand.LOW
}

/**
 * Composable only because the colors are read from resources.
 */
@Composable
private fun confidenceColor(band: ConfidenceBand): Color = when (band) {
    ConfidenceBand.HIGH -> colorResource(R.color.fastFieldButtonBlue)
    ConfidenceBand.MEDIUM -> colorResource(R.color.ios_app_button_orange)
    ConfidenceBand.LOW -> colorResource(R.color.buttonRed)
}

/**
 * A value mapped to a field: the field name, the value, a clear button and a button to map it to
 * another field.
 */
@Composable
fun MappedFieldCard(
    result: AiVisionExtractResult,
    onDismiss: () -> Unit,
    availableFields: List<UnmappedFormField>,
    onAssignField: (String) -> Unit
) {
    // Picker visibility belongs to this card and is remembered with it; the dialog is composed
    // after the Card but still opens and closes with this card's flag.
    var showPicker by remember { mutableStateOf(false) }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = result.displayName ?: "",
                    modifier = Modifier.weight(1f),
                    color = colorResource(R.color.textMediumEmphasis),
                    fontSize = 13.sp
                )
                // The percentage is truncated, not rounded, so 0.876 shows as 87% in the MEDIUM
                // color; nothing is shown when confidence is null.
                if (result.confidence != null) {
                    Text(
                        text = "${(result.confidence * 100).toInt()}%",
                        color = confidenceColor(confidenceBand(result.confidence)),
                        fontSize = 12.sp
                    )
                }
            }
            // A null value or display name shows as empty text instead of hiding the line.
            Text(text = result.value ?: "", color = colorResource(R.color.textHighEmphasis), fontSize = 16.sp)
            Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                TextButton(onClick = onDismiss, content = ComposableSingletonsAiLabelScannerUiKt.`lambda$314300078`)
                TextButton(onClick = { showPicker = true }, content = ComposableSingletonsAiLabelScannerUiKt.`lambda$-1785509908`)
            }
        }
    }
    // The flag is cleared before onAssignField runs, so the dialog closes whatever the callback
    // does; the string from the picker is passed on unchanged.
    if (showPicker) {
        FieldPicker(
            fields = availableFields,
            onFieldSelected = {
                showPicker = false
                onAssignField(it)
            },
            onDismiss = { showPicker = false }
        )
    }
}

/**
 * A value found on the label but mapped to no field, with a button to map it.
 */
@Composable
fun UnmappedValueCard(
    value: String,
    availableFields: List<UnmappedFormField>,
    onAssignField: (String) -> Unit
) {
    // Same picker pattern as MappedFieldCard, but without a clear button, since there is no
    // mapping to remove.
    var showPicker by remember { mutableStateOf(false) }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                text = stringResource(R.string.unmapped),
                color = colorResource(R.color.ios_app_button_orange),
                fontSize = 13.sp
            )
            Text(text = value, color = colorResource(R.color.textHighEmphasis), fontSize = 16.sp)
            Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                TextButton(onClick = { showPicker = true }, content = ComposableSingletonsAiLabelScannerUiKt.`lambda$-1785509908`)
            }
        }
    }
    if (showPicker) {
        FieldPicker(
            fields = availableFields,
            onFieldSelected = {
                showPicker = false
                onAssignField(it)
            },
            onDismiss = { showPicker = false }
        )
    }
}

/**
 * Searchable list of the fields a value can be mapped to.
 */
@Composable
private fun FieldPicker(
    fields: List<UnmappedFormField>,
    onFieldSelected: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // The query lives only as long as the dialog, so each time the picker opens it starts with an
    // empty search.
    var query by remember { mutableStateOf("") }
    // A blank query lists every field. Otherwise the trimmed query is matched case-insensitively
    // anywhere in the name, so " ser " matches "Serial Number".
    val items = fields.filter { query.isBlank() || it.fieldName.contains(query.trim(), ignoreCase = true) }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.medium) {
            // The column is capped at 480 dp. The list's weight(1f, fill = false) lets it shrink
            // to fit a few fields yet scroll within the cap, so the search box and the cancel
            // button stay visible.
            Column(modifier = Modifier.padding(12.dp).heightIn(max = 480.dp)) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = ComposableSingletonsAiLabelScannerUiKt.`lambda$284518819`,
                    leadingIcon = ComposableSingletonsAiLabelScannerUiKt.`lambda$942901698`,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                LazyColumn(modifier = Modifier.weight(1f, fill = false)) {
                    // When nothing matches, a single placeholder row is shown ahead of the
                    // zero-count items block.
                    if (items.isEmpty()) {
                        item(content = ComposableSingletonsAiLabelScannerUiKt.`lambda$1165429914`)
                    }
                    // Row content is built once per recomposition of the list and reused for every
                    // index.
                    val itemContent = FieldPickerItemContent(items, onFieldSelected)
                    items(
                        count = items.size,
                        key = FieldPickerItemKey({ it.fieldKey }, items),
                        contentType = FieldPickerContentType(FieldPickerDefaultKey, items)
                    ) { index ->
                        with(itemContent) { invoke(index) }
                    }
                }
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.align(Alignment.End),
                    content = ComposableSingletonsAiLabelScannerUiKt.`lambda$-1201422033`
                )
            }
        }
    }
}

// MARK: Error

@Composable
fun ErrorScreen(
    message: String,
    isRetryable: Boolean,
    onTryAgain: () -> Unit,
    onSelectManually: () -> Unit,
    onClose: () -> Unit
) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = message,
                color = colorResource(R.color.textHighEmphasis),
                modifier = Modifier.padding(bottom = 24.dp)
            )
            // Retry is offered only when the failure is retryable; manual mapping and close are
            // always shown.
            if (isRetryable) {
                Button(onClick = onTryAgain, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsAiLabelScannerUiKt.`lambda$31895485`)
            }
            OutlinedButton(onClick = onSelectManually, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsAiLabelScannerUiKt.`lambda$1865409956`)
            TextButton(onClick = onClose, content = ComposableSingletonsAiLabelScannerUiKt.`lambda$-1201422033`)
        }
    }
}
