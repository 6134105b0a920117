/*
 * Builds an ordered map from template keys to values for one form: first fixed form metadata and
 * the current user name as text, then every instruction from the field mapper. Because field
 * instructions are written afterwards, a field name equal to a metadata key replaces that metadata
 * entry. Unchecked checkboxes add no entry.
 */
package com.sydadex.fastfield.utility

import com.sydadex.fastfield.fieldmodels.Form

object OfflinePdfTemplateValueMapper {
    fun build(form: Form): Map<String, OfflinePdfTemplateValue> {
        val values = linkedMapOf<String, OfflinePdfTemplateValue>()

        putText(values, "formId", form.formId)
        putText(values, "formName", form.formName)
        putText(values, "updatedAt", form.updatedAt)
        putText(values, "formVersion", form.version)
        putText(values, "userName", GlobalState.getInstance().currentUserName)
        putText(values, "submissionId", form.submissionId)
        // Both the start and creation keys take the creation timestamp.
        putText(values, "startFormTimeStamp", form.creationTimeStamp)
        putText(values, "creationTimeStamp", form.creationTimeStamp)
        putText(values, "endFormTimeStamp", form.endFormTimeStamp)
        // A stored display mask value wins; the mask is rendered only when that value is null.
        putText(values, "displayReferenceValue", form.displayMaskValue ?: form.renderFormDisplayMask())

        OfflinePdfFieldMapper.mapForm(form).forEach { instruction ->
            when (instruction) {
                is PdfFieldInstruction.SetText -> {
                    values[instruction.pdfFieldName] = OfflinePdfTemplateValue.Text(instruction.value)
                }
                is PdfFieldInstruction.SetCheckbox -> {
                    // A missing key stands for unchecked, so an unchecked box also leaves any
                    // earlier value under that name in place.
                    if (instruction.checked) {
                        values[instruction.pdfFieldName] = OfflinePdfTemplateValue.Checked
                    }
                }
                is PdfFieldInstruction.PlaceImage -> {
                    values[instruction.pdfFieldName] = OfflinePdfTemplateValue.Image(instruction.imageFile)
                }
            }
        }

        return values
    }

    private fun putText(values: MutableMap<String, OfflinePdfTemplateValue>, key: String, value: Any?) {
        // Null and blank values add no entry, so "  " is skipped and the key reads as missing, not
        // empty.
        val text = value?.toString() ?: return
        if (text.isBlank()) {
            return
        }

        values[key] = OfflinePdfTemplateValue.Text(text)
    }
}
