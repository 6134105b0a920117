package com.sydadex.fastfield.model.assettracker

import com.squareup.moshi.JsonClass
import java.util.UUID

/**
 * Represents an action taken on a form.
 *
 * @param formGuid The global unique identifier of the form
 * @param formId The numerical unique identifier of the form
 * @param formName The name of the form
 * @param action The action taken on a form
 * @param submissionId The identifier of the form submission
 * @param dispatchId The identifier of the Dispatch
 * @param displayMask The display mask of the record
 * @param version The version of the form
 */
@JsonClass(generateAdapter = true)
data class FormInformation(
    val formGuid: UUID?,
    val formId: Int?,
    val formName: String,
    val action: FormActionType,
    val submissionId: UUID,
    val dispatchId: Int?,
    val displayMask: String?,
    val version: Int,
)
