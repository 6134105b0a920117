/*
 * Holds the editing state for one OCR scan line's field settings, where trim and find-and-replace
 * options can be switched on, edited and previewed before saving. The constructor settles on a
 * field mapping whose edit options are not null, seeds a StateFlow with it, and init opens the
 * sections that already have options before rendering the first preview. User events enter through
 * onAction, which copies the state immutably, and most branches then call renderTextEdits so
 * editedText follows the current options and visible sections. Saving drops the options of hidden
 * sections, then emits OnSaveClick on activityEvents for the host screen.
 */
package com.sydadex.fastfield.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sydadex.fastfield.model.ocr.OCRFieldEditOptions
import com.sydadex.fastfield.model.ocr.OCRFieldMapping
import com.sydadex.fastfield.model.ocr.OCRFieldOptionFindReplace
import com.sydadex.fastfield.model.ocr.OCRFieldOptionTrim
import com.sydadex.fastfield.model.ocr.OCRFieldSettingsConfigAction
import com.sydadex.fastfield.model.ocr.OCRFieldSettingsConfigState
import com.sydadex.fastfield.model.ocr.OCRScanResultLine
import com.sydadex.fastfield.utility.OcrUtils
import com.sydadex.fastfield.utility.stringIsInteger
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OCRFieldSettingsConfigViewModel(
    val ocrScanLine: OCRScanResultLine,
    selectedOcrField: OCRFieldMapping? = null
) : ViewModel() {

    /**
     * A passed field without options gets an empty OCRFieldEditOptions, and with no field a new
     * mapping is built from the scan line's bounding box, so settingsConfig below is never null.
     */
    val selectedField = selectedOcrField?.let {
        if (selectedOcrField.editOptions == null)
            selectedOcrField.copy(editOptions = OCRFieldEditOptions())
        else
            selectedOcrField
    } ?: OCRFieldMapping(
        boundingBox = ocrScanLine.boundingBox,
        editOptions = OCRFieldEditOptions()
    )

    val settingsConfig = selectedField.editOptions

    private val _state = MutableStateFlow(
        OCRFieldSettingsConfigState(
            settingsConfig = settingsConfig,
            ocrScanLine = ocrScanLine,
            selectedField = selectedField
        )
    )
    val state: StateFlow<OCRFieldSettingsConfigState> = _state.asStateFlow()

    /**
     * Created with no replay or buffer, so emit suspends until active collectors take the event,
     * and an event sent while nothing collects is lost.
     */
    private val _activityEvents = MutableSharedFlow<OCRFieldSettingsConfigAction>()
    val activityEvents: SharedFlow<OCRFieldSettingsConfigAction> = _activityEvents.asSharedFlow()

    init {
        // show the option sections that already have saved settings
        if (settingsConfig!!.trimOptions != null) {
            _state.update { s -> s.copy(showTrimOptions = true) }
        }
        if (settingsConfig.findAndReplaceOptions != null) {
            _state.update { s -> s.copy(showReplacementTextOptions = true) }
        }

        // Fills editedText before the first user event arrives.
        renderTextEdits()
    }

    fun onAction(action: OCRFieldSettingsConfigAction) {
        when (action) {
            is OCRFieldSettingsConfigAction.OnTrimSwitchClick -> {
                // The section is shown when checked arrives false and hidden otherwise;
                // initTrimOptions runs after the flag is set and creates empty trim options only
                // when none exist, so values typed before hiding survive showing the section
                // again.
                if (!action.checked)
                    _state.update { it.copy(showTrimOptions = true) }
                    .also { initTrimOptions() }
                else
                    _state.update { it.copy(showTrimOptions = false) }

                renderTextEdits()
            }

            is OCRFieldSettingsConfigAction.OnTrimFirstTextChange -> {
                val text = action.text.trim().toString()

                // Trimmed input that stringIsInteger accepts, other than "0", becomes trimFirst;
                // empty or "0" clears it to null; any other text leaves state and preview
                // untouched. For example " 4 " sets 4, "0" sets null and "a" is ignored. While
                // trimOptions is null the copy does nothing.
                if (text != "0" && text.stringIsInteger()) {
                    _state.update {
                        it.copy(
                            settingsConfig = it.settingsConfig?.copy(
                                trimOptions = it.settingsConfig.trimOptions?.copy(
                                    trimFirst = text.toInt()
                                )
                            )
                        )
                    }

                    renderTextEdits()
                } else if (text.isEmpty() || text == "0") {
                    _state.update {
                        it.copy(
                            settingsConfig = it.settingsConfig?.copy(
                                trimOptions = it.settingsConfig.trimOptions?.copy(
                                    trimFirst = null
                                )
                            )
                        )
                    }

                    renderTextEdits()
                }
            }

            is OCRFieldSettingsConfigAction.OnTrimLastTextChange -> {
                val text = action.text.trim().toString()

                // Same rules as trimFirst, applied to trimLast.
                if (text != "0" && text.stringIsInteger()) {
                    _state.update {
                        it.copy(
                            settingsConfig = it.settingsConfig?.copy(
                                trimOptions = it.settingsConfig.trimOptions?.copy(
                                    trimLast = text.toInt()
                                )
                            )
                        )
                    }

                    renderTextEdits()
                } else if (text.isEmpty() || text == "0") {
                    _state.update {
                        it.copy(
                            settingsConfig = it.settingsConfig?.copy(
                                trimOptions = it.settingsConfig.trimOptions?.copy(
                                    trimLast = null
                                )
                            )
                        )
                    }

                    renderTextEdits()
                }
            }

            is OCRFieldSettingsConfigAction.OnReplaceTextSwitchClick -> {
                // Mirrors the trim switch: the section shows when checked is false, and empty find
                // and replace options are created only if none exist yet.
                if (!action.checked)
                    _state.update { it.copy(showReplacementTextOptions = true) }
                    .also { initReplacementTextOptions() }
                else
                    _state.update { it.copy(showReplacementTextOptions = false) }

                renderTextEdits()
            }

            is OCRFieldSettingsConfigAction.OnReplacementTextFindChange -> {
                // Text is stored as given, without trimming or checks; nothing changes while
                // findAndReplaceOptions is null.
                _state.update {
                    it.copy(
                        settingsConfig = it.settingsConfig?.copy(
                            findAndReplaceOptions = it.settingsConfig.findAndReplaceOptions?.copy(
                                findText = action.text
                            )
                        )
                    )
                }

                renderTextEdits()
            }

            is OCRFieldSettingsConfigAction.OnReplacementTextReplaceChange -> {
                _state.update {
                    it.copy(
                        settingsConfig = it.settingsConfig?.copy(
                            findAndReplaceOptions = it.settingsConfig.findAndReplaceOptions?.copy(
                                replaceText = action.text
                            )
                        )
                    )
                }

                renderTextEdits()
            }

            is OCRFieldSettingsConfigAction.OnSaveClick -> {
                _state.update {
                    // Keeps only the options of visible sections: both hidden clears both, both
                    // visible keeps all, only trim visible clears find-and-replace, only
                    // find-and-replace visible clears trim. The result goes to both settingsConfig
                    // and selectedField.editOptions.
                    val ocrConfig: OCRFieldEditOptions? = if (!it.showReplacementTextOptions && !it.showTrimOptions)
                        it.settingsConfig?.copy(
                            trimOptions = null,
                            findAndReplaceOptions = null
                        )
                    else if (it.showReplacementTextOptions && it.showTrimOptions)
                        it.settingsConfig
                    else if (!it.showReplacementTextOptions)
                        it.settingsConfig?.copy(
                            findAndReplaceOptions = null
                        )
                    else
                        it.settingsConfig?.copy(
                            trimOptions = null
                        )

                    it.copy(
                        settingsConfig = ocrConfig,
                        selectedField = it.selectedField?.copy(
                            editOptions = ocrConfig
                        )
                    )
                }

                // Emitted after the state update, so a collector reading state on this event
                // already sees the saved field.
                viewModelScope.launch {
                    _activityEvents.emit(OCRFieldSettingsConfigAction.OnSaveClick)
                }
            }

            is OCRFieldSettingsConfigAction.OnCancelClick -> { /* no-op */ }
        }
    }

    /**
     * Called only from the trim switch branch, after the section has been shown.
     */
    private fun initTrimOptions() {
        if (_state.value.settingsConfig?.trimOptions == null) {
            _state.update {
                it.copy(
                    settingsConfig = _state.value.settingsConfig?.copy(
                        trimOptions = OCRFieldOptionTrim(
                            trimFirst = null,
                            trimLast = null
                        )
                    )
                )
            }
        }
    }

    private fun initReplacementTextOptions() {
        if (_state.value.settingsConfig?.findAndReplaceOptions == null) {
            _state.update {
                it.copy(
                    settingsConfig = _state.value.settingsConfig?.copy(
                        findAndReplaceOptions = OCRFieldOptionFindReplace(
                            findText = null,
                            replaceText = null
                        )
                    )
                )
            }
        }
    }

    /**
     * Recomputes editedText from the raw scan line text and current options, passing both
     * visibility flags so OcrUtils knows which sections to include; each edit and switch branch
     * calls this to keep the preview in step.
     */
    private fun renderTextEdits() {
        _state.update {
            it.copy(
                editedText = OcrUtils.getOcrSettingsReplacementText(
                    ocrText = _state.value.ocrScanLine.text,
                    options = _state.value.settingsConfig,
                    includeTrimCharacters = _state.value.showTrimOptions,
                    includeFindandReplace = _state.value.showReplacementTextOptions
                )
            )
        }
    }

}
