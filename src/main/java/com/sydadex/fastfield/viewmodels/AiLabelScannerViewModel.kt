package com.sydadex.fastfield.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sydadex.fastfield.R
import com.sydadex.fastfield.data.PortalRepository
import com.sydadex.fastfield.enums.FieldType
import com.sydadex.fastfield.fieldmodels.CommonForm
import com.sydadex.fastfield.fieldmodels.Section
import com.sydadex.fastfield.network.AiVisionExtractRequest
import com.sydadex.fastfield.network.AiVisionFieldInput
import com.sydadex.fastfield.network.portalNetworkService
import com.sydadex.fastfield.utility.AiImageEncoder
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.Utilities
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * AI label scanner: sends the captured label image with the form's text and numeric fields to the
 * AI vision service, lets the user check, dismiss or assign the values it found, and writes the
 * accepted values into the fields. A null subformFieldKey means the main form.
 */
class AiLabelScannerViewModel(
    private val subformFieldKey: String?,
    private val subformId: Int?,
    private val subformIndex: Int?
) : ViewModel() {

    private val tag = "AiLabelScannerViewModel"
    private val gs: GlobalState = GlobalState.getInstance()

    private val _state = MutableStateFlow(AiScanState())
    val state: StateFlow<AiScanState> = _state.asStateFlow()

    // Buffered, so an event sent while the activity is not collecting is delivered later.
    private val _events = Channel<AiScanEvent>(Channel.BUFFERED)
    val events: Flow<AiScanEvent> = _events.receiveAsFlow()

    // Kept for a retry after an error
    private var lastImage: ByteArray? = null
    private var scanJob: Job? = null

    // Sections whose fields can take a scanned value: the subform entry's, or all main form pages'
    private val sections: List<Section> = getScanSections()

    // Text, numeric and formatted fields, in form order
    private val scanFields = sections.flatMap { section ->
        section.field.filter {
            it.fieldType == FieldType.SINGLE_LINE_ENTRY_ALPHA ||
                    it.fieldType == FieldType.SINGLE_LINE_ENTRY_NUMERIC ||
                    it.fieldType == FieldType.FORMATTED_INPUT
        }.map { field -> section to field }
    }

    private fun getScanSections(): List<Section> {
        return if (subformFieldKey != null && subformIndex != null) {
            gs.currentForm.getField(subformFieldKey)?.getSubformPage(subformIndex)?.section ?: emptyList()
        } else {
            gs.currentForm.page?.flatMap { it.section ?: emptyList() } ?: emptyList()
        }
    }

    private fun getForm(): CommonForm {
        return if (subformFieldKey != null && subformIndex != null) {
            gs.currentForm.getField(subformFieldKey)?.getSubformPage(subformIndex) as CommonForm
        } else {
            gs.currentForm
        }
    }

    fun onImageCaptured(imageBytes: ByteArray) {
        lastImage = imageBytes
        _state.value = AiScanState(screen = AiScanScreen.SCANNING)

        scanJob = viewModelScope.launch {
            try {
                val base64 = withContext(Dispatchers.Default) { AiImageEncoder.encodeImageToBase64(imageBytes) }
                val request = AiVisionExtractRequest(
                    imageBase64 = base64,
                    fields = scanFields.map { (section, field) ->
                        AiVisionFieldInput(
                            fieldKey = field.fieldKey,
                            fieldName = field.fieldName ?: field.fieldKey,
                            hintText = field.placeholderText,
                            sectionName = section.sectionHeader
                        )
                    }
                )

                val response = PortalRepository(portalNetworkService).aiVisionExtract(request)
                val body = response.body()

                if (response.isSuccessful && body != null) {
                    val results = body.data ?: emptyList()
                    val mappedKeys = results.mapNotNull { it.fieldKey }.toSet()
                    _state.value = AiScanState(
                        screen = AiScanScreen.RESULTS,
                        allResults = results,
                        unmappedFormFields = scanFields
                            .filter { (_, field) -> field.fieldKey !in mappedKeys }
                            .map { (_, field) -> UnmappedFormField(field.fieldKey, field.fieldName ?: field.fieldKey) }
                    )
                } else {
                    Utilities.logError(tag, "aiVisionExtract failed: HTTP ${response.code()} ${body?.errorMessage ?: ""}")
                    // Client errors (other than auth and rate limits) will fail again the same way.
                    val retryable = response.code() == 401 || response.code() == 429 || response.code() >= 500
                    showError(body?.errorMessage ?: gs.getString(R.string.scan_failed_or_cancelled), retryable)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                Utilities.logError(tag, "aiVisionExtract network error: ${e.message}")
                showError(gs.getString(R.string.ai_scan_image_error), true)
            } catch (e: Exception) {
                Utilities.logException(e, "aiVisionExtract")
                showError(e.message ?: gs.getString(R.string.ai_scan_image_error), true)
            }
        }
    }

    private fun showError(message: String, retryable: Boolean) {
        _state.update {
            it.copy(screen = AiScanScreen.ERROR, errorMessage = message, isRetryable = retryable)
        }
    }

    /**
     * Assigns the value at resultIndex to the field with fieldKey (replacing an earlier value
     * assigned to that field).
     */
    fun onAssignValue(fieldKey: String, resultIndex: Int) {
        _state.update {
            it.copy(manualAssignments = it.manualAssignments.filterValues { idx -> idx != resultIndex } + (fieldKey to resultIndex))
        }
    }

    fun onUnassignValue(fieldKey: String) {
        _state.update { it.copy(manualAssignments = it.manualAssignments - fieldKey) }
    }

    /**
     * The AI mapping for the field is dropped; the value shows as unmapped and the field can be
     * picked again.
     */
    fun onDismissMapping(fieldKey: String) {
        _state.update { state ->
            val field = scanFields.firstOrNull { it.second.fieldKey == fieldKey }?.second
            val unmapped = if (field != null && state.unmappedFormFields.none { it.fieldKey == fieldKey }) {
                state.unmappedFormFields + UnmappedFormField(field.fieldKey, field.fieldName ?: field.fieldKey)
            } else {
                state.unmappedFormFields
            }
            state.copy(dismissedMappings = state.dismissedMappings + fieldKey, unmappedFormFields = unmapped)
        }
    }

    /**
     * Writes the accepted values into the form fields: the AI mappings not dismissed, then the
     * values the user assigned by hand.
     */
    fun onApplyResults() {
        val state = _state.value
        val form = getForm()
        var appliedCount = 0

        val values = mutableMapOf<String, String>()
        state.allResults.forEach { result ->
            val key = result.fieldKey
            if (key != null && key !in state.dismissedMappings && result.value != null) {
                values[key] = result.value
            }
        }
        state.manualAssignments.forEach { (fieldKey, index) ->
            state.allResults.getOrNull(index)?.value?.let { values[fieldKey] = it }
        }

        values.forEach { (fieldKey, text) ->
            val field = form.getField(fieldKey) ?: return@forEach
            // Numeric and formatted fields keep only digits and dots, as the OCR import does.
            field.value = when (field.fieldType) {
                FieldType.SINGLE_LINE_ENTRY_NUMERIC,
                FieldType.FORMATTED_INPUT -> text.replace("[^\\d.]".toRegex(), "").toDoubleOrNull() ?: return@forEach
                else -> text
            }
            appliedCount++
        }

        _state.update { it.copy(appliedCount = appliedCount) }
        viewModelScope.launch { _events.send(AiScanEvent.Finish) }
    }

    /**
     * Maps the label by hand with the offline OCR scanner.
     */
    fun onManualMapping() {
        viewModelScope.launch { _events.send(AiScanEvent.FallbackToOfflineOcr) }
    }

    fun onRetry() {
        val image = lastImage
        if (image != null) {
            onImageCaptured(image)
        } else {
            _state.value = AiScanState()
        }
    }

    /**
     * From the camera or an error the scanner closes; while scanning or on the results it goes
     * back to the camera for a new picture.
     */
    fun onCancel() {
        scanJob?.cancel()
        lastImage = null
        val screen = _state.value.screen
        if (screen == AiScanScreen.CAMERA || screen == AiScanScreen.ERROR) {
            viewModelScope.launch { _events.send(AiScanEvent.Finish) }
        } else {
            _state.value = AiScanState()
        }
    }
}
