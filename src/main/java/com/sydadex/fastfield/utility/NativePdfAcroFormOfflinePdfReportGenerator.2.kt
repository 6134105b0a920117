package com.sydadex.fastfield.utility

private const val TAG = "OfflinePdfAcroForm"
private const val MAX_TEMPLATE_RENDER_PIXELS = 8_000_000L

/**
 * Exact name match wins. For check widgets only, a dotted name falls back to its underscored key,
 * e.g. "a.b" looks up "a_b". Returns null when neither key exists.
 */
internal fun matchingOfflinePdfValue(
    fieldName: String,
    isCheckWidget: Boolean,
    values: Map<String, OfflinePdfTemplateValue>,
): OfflinePdfTemplateValue? {
    values[fieldName]?.let { return it }
    if (isCheckWidget && fieldName.contains('.')) {
        values[fieldName.replace('.', '_')]?.let { return it }
    }
    return null
}

internal fun shouldDrawCheckWidgetValue(
    value: OfflinePdfTemplateValue,
    onValues: Set<String>,
): Boolean =
    when (value) {
        is OfflinePdfTemplateValue.Checked -> true
        is OfflinePdfTemplateValue.Text -> textSelectsCheckWidget(value.value, onValues)
        is OfflinePdfTemplateValue.Image -> false
    }

/**
 * Blank text never checks a widget. With no known on-values, only a recognised true word such as
 * "yes" or "1" checks it.
 */
private fun textSelectsCheckWidget(value: String, onValues: Set<String>): Boolean {
    val rawValue = value.trim()
    if (rawValue.isEmpty()) return false

    if (onValues.isNotEmpty()) {
        // The whole value first, then each comma-separated part.
        val candidates = buildList {
            add(rawValue)
            addAll(rawValue.split(',').map { it.trim() }.filter { it.isNotEmpty() })
        }
        if (onValues.any { onValue -> candidates.any { candidate -> pdfOptionEquals(onValue, candidate) } }) {
            return true
        }

        val parsedBoolean = booleanValue(rawValue)
        // A plain true word still checks a widget whose on-values include a common on-state such
        // as "Yes" or "X", even when no on-value matches the text itself.
        if (parsedBoolean == true && onValues.any { it.isCommonCheckedOnValue() }) return true
        return false
    }

    return booleanValue(rawValue) == true
}

private fun pdfOptionEquals(left: String, right: String): Boolean =
    left.trim().equals(right.trim(), ignoreCase = true)

private fun booleanValue(value: String): Boolean? =
    when (value.trim().lowercase()) {
        "0", "no", "false", "off", "n", "unchecked" -> false
        "1", "yes", "true", "on", "y", "checked" -> true
        else -> null
    }

private fun String.isCommonCheckedOnValue(): Boolean =
    trim().lowercase() in setOf("yes", "on", "true", "1", "x", "checked")
