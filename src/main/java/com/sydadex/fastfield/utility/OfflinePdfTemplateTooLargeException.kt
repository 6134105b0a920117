/*
 * Signals that a form's offline PDF report template is too large, with a localized message.
 */
package com.sydadex.fastfield.utility

import com.sydadex.fastfield.R

class OfflinePdfTemplateTooLargeException(
    cause: Throwable? = null
) : OfflinePdfGenerationException(
    "The offline PDF report template for this form is too large.",
    cause,
    R.string.offline_report_template_too_large
)
