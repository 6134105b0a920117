/*
 * Exception for offline PDF failures that also carries a string resource id, which defaults to
 * offline_report_generation_failed.
 */
package com.sydadex.fastfield.utility

import com.sydadex.fastfield.R

open class OfflinePdfGenerationException(
    message: String,
    cause: Throwable? = null,
    val failureMessageResId: Int = R.string.offline_report_generation_failed,
) : Exception(message, cause)
