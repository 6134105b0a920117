/*
 * Binds a field key, so the no-argument call dismisses that field's mapping.
 */
package com.sydadex.fastfield.ui.ocr

internal class ResultsDismissMappingAction(
    private val onDismissMapping: (String) -> Unit,
    private val fieldKey: String
) : () -> Unit {
    override fun invoke() {
        onDismissMapping(this@ResultsDismissMappingAction.fieldKey)
    }
}
