/*
 * Walks every page, section and field of a form and turns the stored values into a flat list of
 * PDF fill instructions: text, checkbox ticks and images. mapForm starts the walk, and mapField
 * sends each field to a helper for its type. Every helper appends to the one mutable list passed
 * down, so instructions keep the order in which fields are met. Subform pickers call mapField
 * again with the parent key and a 1-based row, which makes prefixed keys. Image helpers only emit
 * an instruction when the file exists on disk, and dates pass through an ordered parse chain
 * before they are reformatted.
 */
package com.sydadex.fastfield.utility

import com.sydadex.fastfield.enums.FieldType
import com.sydadex.fastfield.fieldmodels.DataSource
import com.sydadex.fastfield.fieldmodels.FastFieldLocation
import com.sydadex.fastfield.fieldmodels.Field
import com.sydadex.fastfield.fieldmodels.Form
import com.sydadex.fastfield.fieldmodels.MultiPhoto
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Maps form field values to PDF fill instructions (text, checkboxes and images).
 */
object OfflinePdfFieldMapper {

    /**
     * Maps all fields in a single form to PDF instructions.
     */
    fun mapForm(form: Form): List<PdfFieldInstruction> {
        // Null page, section or field lists are skipped, so a form with none of them yields an
        // empty list.
        val instructions = mutableListOf<PdfFieldInstruction>()
        form.page?.forEach { page ->
            page.section?.forEach { section ->
                section.field?.forEach { field ->
                    mapField(field, form, null, 0, instructions)
                }
            }
        }
        return instructions
    }

    // ---- Shared core ----

    private fun mapField(
        field: Field,
        form: Form,
        parentSubformKey: String?,
        subformRow: Int,
        out: MutableList<PdfFieldInstruction>
    ) {
        // A field without a key produces nothing, and that includes subform pickers.
        val rawKey = field.fieldKey ?: return
        // A top-level key is used unchanged. In a subform with parent "items", child "qty" and row
        // 2, the key becomes "items_qty_2".
        val pdfKey = buildPdfKey(rawKey, parentSubformKey, subformRow)

        when (field.fieldType) {
            FieldType.TEXT_LABEL -> mapTextLabel(pdfKey, field, out)
            FieldType.THREE_STATE -> mapThreeState(pdfKey, field.value?.toString(), out)
            FieldType.LIST_PICKER, FieldType.GLOBAL_LIST_PICKER, FieldType.LOOKUP_LIST_PICKER ->
                mapListPicker(pdfKey, extractListPickerValues(field.getValue()), out)
            FieldType.DATE_PICKER -> mapDate(pdfKey, field.value?.toString(), field.allowTime, field.isUse24HourClock, out)
            FieldType.SINGLE_LINE_ENTRY_NUMERIC -> {
                // A blank value emits nothing. For example, "1.234,5" is written as "1234.5".
                val rawValue = field.value?.toString()?.ifBlank { null }
                if (rawValue != null) {
                    out.add(PdfFieldInstruction.SetText(pdfKey, normalizeNumericDecimal(rawValue)))
                }
            }
            FieldType.PHOTO_PICKER -> mapImage(pdfKey, extractPhotoPickerFilename(field.getValue()), form, out)
            // The signature value is used only when it is already a String; any other type
            // produces no image.
            FieldType.SIGNATURE_CAPTURE -> mapImage(pdfKey, field.getValue() as? String, form, out)
            FieldType.INLINE_PHOTO -> mapInlinePhoto(pdfKey, field, form, out)
            FieldType.MULTI_PHOTO_PICKER -> mapMultiPhoto(pdfKey, extractMultiPhotoValues(field.getValue()), form, out)
            // Children are keyed by this field's raw key, not by pdfKey, so a subform nested in a
            // subform builds its children's keys from its own unprefixed key.
            FieldType.SUB_FORM_PICKER -> mapSubform(field, form, out)
            FieldType.LOCATION_PICKER -> mapLocationPicker(pdfKey, field.getValue(), out)
            FieldType.COMPUTED_LABEL -> {
                // For example, "Infinity" and "NaN" both parse to non-finite doubles and become
                // "0", while "12.5" and "abc" pass through unchanged.
                val value = field.getValue()?.toString()?.takeIf { it.isNotBlank() } ?: return
                // Non-finite numbers are written as zero; anything else is written as is.
                val saneValue = if (value.toDoubleOrNull()?.isFinite() == false) "0" else value
                out.add(PdfFieldInstruction.SetText(pdfKey, saneValue))
            }
            FieldType.DOCUMENT_VIEWER -> {
                // Falls back to the default value when no value is set.
                val text = field.getValue()?.toString()?.takeIf { it.isNotBlank() }
                    ?: field.defaultValue?.takeIf { it.isNotBlank() }
                if (text != null) {
                    out.add(PdfFieldInstruction.SetText(pdfKey, text))
                }
            }
            // Variable fields never produce an instruction.
            FieldType.VARIABLE -> Unit
            else -> {
                // Every other type writes the raw string form of its value, and a blank value is
                // skipped.
                val rawValue = field.value?.toString()?.ifBlank { null } ?: return
                out.add(PdfFieldInstruction.SetText(pdfKey, rawValue))
            }
        }
    }

    /**
     * Places either the annotated copy of an inline photo or the original cached photo under the
     * field's key.
     */
    private fun mapInlinePhoto(
        pdfKey: String,
        field: Field,
        form: Form,
        out: MutableList<PdfFieldInstruction>
    ) {
        val filename = field.getValue()?.toString()?.ifBlank { null }
        val baseDir: String?
        val resolvedFilename: String?

        if (filename != null && field.allowAnnotation && field.getModified()) {
            // Annotated photo saved in form-media directory
            resolvedFilename = filename
            // If the media directory is unavailable, the method returns without falling back to
            // the cached original.
            baseDir = Utilities.getFormMediaDirectoryPath(form.submissionId) ?: return
        } else {
            // Fall back to the original cached photo
            resolvedFilename = field.defaultValue?.ifBlank { null }
            baseDir = Utilities.getInlinePhotosCacheStorageDirectory()
        }

        if (resolvedFilename == null || baseDir == null) return
        val file = File(baseDir, resolvedFilename)
        // A missing file is skipped, so the PDF filler is never handed a path to an absent image.
        if (!file.exists()) return
        out.add(PdfFieldInstruction.PlaceImage(pdfKey, file))
    }

    private fun mapLocationPicker(
        pdfKey: String,
        rawValue: Any?,
        out: MutableList<PdfFieldInstruction>
    ) {
        // A value that is not a FastFieldLocation, such as a plain string, produces nothing.
        val location = rawValue as? FastFieldLocation ?: return
        // The formatted address is preferred, then the plain address. The coordinate text is the
        // last fallback and is always available, so any location value yields text.
        val displayText = location.formattedAddress?.ifBlank { null }
            ?: location.address?.ifBlank { null }
            ?: "lat: ${location.latitude}, lng: ${location.longitude}"
        out.add(PdfFieldInstruction.SetText(pdfKey, displayText))
    }

    // ---- Type-specific helpers ----

    // Subform children get the parent key as prefix and the 1-based row as suffix.
    fun buildPdfKey(fieldKey: String, parentSubformKey: String?, subformRow: Int): String {
        val key = fieldKey
        // For top-level fields the parent is null, so the row argument (0 from mapForm) is
        // ignored.
        return if (parentSubformKey != null) "${parentSubformKey}_${key}_$subformRow" else key
    }

    // The separator that occurs last is taken as the decimal separator; the other is dropped.
    internal fun normalizeNumericDecimal(value: String): String {
        // For example, "1,234.56" has its last dot at 5 and its last comma at 1, giving "1234.56".
        // "1.234,56" also gives "1234.56". With neither separator, both indexes are -1 and the
        // value is returned unchanged.
        val lastDot = value.lastIndexOf('.')
        val lastComma = value.lastIndexOf(',')
        return when {
            lastComma > lastDot -> value.replace(".", "").replace(',', '.')
            lastDot > lastComma -> value.replace(",", "")
            else -> value
        }
    }

    private fun mapThreeState(pdfKey: String, rawValue: String?, out: MutableList<PdfFieldInstruction>) {
        // The value is trimmed, so " 1 " maps to "Yes". Null or any other value returns without
        // emitting anything.
        val label = when (rawValue?.trim()) {
            "0" -> "No"
            "1" -> "Yes"
            "-1" -> "N/A"
            else -> return
        }
        out.add(PdfFieldInstruction.SetText(pdfKey, label))
    }

    /**
     * For example, key "color" with ["Red","Blue"] checks "color_Red" and "color_Blue" and then
     * writes "Red, Blue" to "color" itself.
     */
    private fun mapListPicker(pdfKey: String, selected: List<String>, out: MutableList<PdfFieldInstruction>) {
        if (selected.isEmpty()) return
        selected.forEach { value ->
            out.add(PdfFieldInstruction.SetCheckbox("${pdfKey}_$value", true))
        }
        out.add(PdfFieldInstruction.SetText(pdfKey, selected.joinToString(", ")))
    }

    /**
     * Accepts a list, a JSONArray or a string. For DataSource items the value is preferred over
     * the name. Blank or unrecognised entries are dropped.
     */
    private fun extractListPickerValues(value: Any?): List<String> {
        return when (value) {
            is List<*> -> value.mapNotNull { item ->
                when (item) {
                    is DataSource -> item.value?.ifBlank { null }
                        ?: item.name?.ifBlank { null }
                    is String -> item.ifBlank { null }
                    is JSONObject -> item.optListPickerValue()
                    else -> null
                }
            }
            is JSONArray -> parseListPickerValues(value)
            is String -> parseListPickerValues(value)
            else -> emptyList()
        }
    }

    // Parses a JSON array of selections; a non-JSON, non-blank string is taken as a single selection.
    fun parseListPickerValues(rawValue: String): List<String> {
        // For example, "[\"A\",{\"label\":\"B\"}]" gives [A, B], "Red" gives [Red], and a blank
        // string gives an empty list.
        return try {
            parseListPickerValues(JSONArray(rawValue))
        } catch (_: JSONException) {
            if (rawValue.isNotBlank()) listOf(rawValue) else emptyList()
        }
    }

    /**
     * Array items that are neither objects nor strings, such as numbers, are dropped.
     */
    fun parseListPickerValues(array: JSONArray): List<String> =
        (0 until array.length()).mapNotNull { index ->
            when (val item = array.opt(index)) {
                is JSONObject -> item.optListPickerValue()
                is String -> item.ifBlank { null }
                else -> null
            }
        }

    /**
     * optString returns an empty string for a missing key, so "label" is used only when "value" is
     * absent or blank; when both are missing the result is null.
     */
    private fun JSONObject.optListPickerValue(): String? =
        optString("value").ifBlank { null }
            ?: optString("label").ifBlank { null }

    private fun mapTextLabel(
        pdfKey: String,
        field: Field,
        out: MutableList<PdfFieldInstruction>
    ) {
        // The current value is preferred, then the default value. When both are blank, nothing is
        // emitted.
        val displayValue = field.getValue()?.toString()?.ifBlank { null }
            ?: field.defaultValue?.ifBlank { null }
            ?: return
        out.add(PdfFieldInstruction.SetText(pdfKey, displayValue))
    }

    private fun mapDate(
        pdfKey: String,
        rawValue: String?,
        allowTime: Boolean,
        use24Hour: Boolean,
        out: MutableList<PdfFieldInstruction>
    ) {
        if (rawValue.isNullOrBlank()) return
        // The account date format is read from global state on each call and serves both as a
        // parse pattern and as the output pattern.
        val accountFormat = GlobalState.getInstance().defaultDateFormat
        val formatted = formatDateValue(rawValue, allowTime, use24Hour, accountFormat)
        out.add(PdfFieldInstruction.SetText(pdfKey, formatted))
    }

    fun formatDateValue(
        rawValue: String,
        allowTime: Boolean,
        use24Hour: Boolean,
        accountDateFormat: String? = null
    ): String {
        // A value that no parser accepts is returned unchanged as the text.
        val parsed = tryParseDateTime(rawValue, accountDateFormat) ?: return rawValue
        // Time-only output needs both allowTime and an ISO "T" separator; the date part is then
        // dropped. For example, "2024-03-04T14:05" becomes "14:05" in 24-hour mode, or "02:05 PM"
        // in an English locale.
        val isoTime = allowTime && rawValue.contains('T')
        val outputFormatter = if (isoTime) {
            val pattern = if (use24Hour) "HH:mm" else "hh:mm a"
            DateTimeFormatter.ofPattern(pattern, Locale.getDefault())
        } else {
            // Account date format, or the default pattern when it is missing or invalid.
            dateOutputFormatter(accountDateFormat)
        }
        // Replace narrow and regular no-break spaces with plain spaces for the PDF text.
        return parsed.format(outputFormatter)
            .replace('\u202F', ' ')
            .replace('\u00A0', ' ')
    }

    private fun tryParseDateTime(raw: String, preferredDateFormat: String?): OffsetDateTime? {
        // Parse order matters. Offset-aware ISO is tried first, then local ISO in the system zone,
        // then the account format, and the fixed patterns only last. Without an account format,
        // "03/04/2024" matches dd/MM/yyyy first and is read as 3 April. "12/25/2024" fails dd/MM
        // and falls through to MM/dd/yyyy.
        try { return OffsetDateTime.parse(raw) } catch (_: Exception) {}
        try {
            // An ISO value without an offset is assumed to be in the device's system zone.
            return LocalDateTime.parse(raw)
                .atZone(ZoneId.systemDefault())
                .toOffsetDateTime()
        } catch (_: Exception) {}
        // An invalid account pattern becomes null instead of throwing, so parsing goes on with the
        // fixed patterns.
        val preferredFormatter = preferredDateFormat.takeUnless { it.isNullOrBlank() }
            ?.let { pattern -> runCatching { DateTimeFormatter.ofPattern(pattern, Locale.getDefault()) }.getOrNull() }
        if (preferredFormatter != null) {
            try {
                return LocalDate.parse(raw, preferredFormatter)
                    .atStartOfDay(ZoneId.systemDefault())
                    .toOffsetDateTime()
            } catch (_: Exception) {}
        }
        // The first pattern that parses wins, so list order sets the precedence.
        for ((pattern, locale) in KNOWN_DATE_PATTERNS) {
            try {
                return LocalDate.parse(raw, DateTimeFormatter.ofPattern(pattern, locale))
                    .atStartOfDay(ZoneId.systemDefault())
                    .toOffsetDateTime()
            } catch (_: Exception) {}
        }
        // Null makes formatDateValue return the raw string.
        return null
    }

    /**
     * The month-name patterns use Locale.US so that English abbreviations such as "04-Mar-2024"
     * parse whatever the device locale is.
     */
    private val KNOWN_DATE_PATTERNS = listOf(
        "yyyy-MM-dd" to Locale.ROOT,
        "dd-MMM-yyyy" to Locale.US,
        "d-MMM-yyyy" to Locale.US,
        "dd/MM/yyyy" to Locale.ROOT,
        "dd.MM.yyyy" to Locale.ROOT,
        "MM/dd/yyyy" to Locale.ROOT,
        "yyyy/MM/dd" to Locale.ROOT,
        "dd-MM-yyyy" to Locale.ROOT,
        "d/M/yyyy" to Locale.ROOT
    )

    /**
     * ofPattern throws on invalid pattern letters, and that case falls back to the default
     * pattern.
     */
    private fun dateOutputFormatter(preferredDateFormat: String?): DateTimeFormatter {
        val pattern = preferredDateFormat.takeUnless { it.isNullOrBlank() } ?: "MMM dd, yyyy"
        return try {
            DateTimeFormatter.ofPattern(pattern, Locale.getDefault())
        } catch (_: Exception) {
            DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.getDefault())
        }
    }

    /**
     * Returns the first non-blank entry, so only one image is placed even when several filenames
     * are stored.
     */
    fun extractPhotoPickerFilename(value: Any?): String? = when (value) {
        is List<*> -> value.filterIsInstance<String>().firstOrNull { it.isNotBlank() }
        is JSONArray -> (0 until value.length())
            .map { value.optString(it) }
            .firstOrNull { it.isNotBlank() }
        is String -> value.ifBlank { null }
        else -> null
    }

    private fun mapImage(pdfKey: String, filename: String?, form: Form, out: MutableList<PdfFieldInstruction>) {
        if (filename.isNullOrBlank()) return
        // Filenames are resolved inside the submission's media directory; if it is unavailable,
        // nothing is emitted.
        val dir = Utilities.getFormMediaDirectoryPath(form.submissionId) ?: return
        val file = File(dir, filename)
        if (!file.exists()) return
        out.add(PdfFieldInstruction.PlaceImage(pdfKey, file))
    }

    /**
     * Numbering is 1-based by list position. The second entry uses "photos_2" and
     * "photos_2_caption". An entry without a photo still uses up its number and can still emit a
     * caption.
     */
    private fun mapMultiPhoto(pdfKey: String, photos: List<MultiPhoto>, form: Form, out: MutableList<PdfFieldInstruction>) {
        if (photos.isEmpty()) return
        val dir = Utilities.getFormMediaDirectoryPath(form.submissionId) ?: return
        photos.forEachIndexed { index, photo ->
            val photoNum = index + 1
            photo.photo?.ifBlank { null }?.let { filename ->
                val file = File(dir, filename)
                if (file.exists()) {
                    out.add(PdfFieldInstruction.PlaceImage("${pdfKey}_$photoNum", file))
                }
            }
            photo.comment?.ifBlank { null }?.let { comment ->
                out.add(PdfFieldInstruction.SetText("${pdfKey}_${photoNum}_caption", comment))
            }
        }
    }

    /**
     * Normalises a list, a JSONArray or a string into MultiPhoto objects; any other type gives an
     * empty list.
     */
    fun extractMultiPhotoValues(value: Any?): List<MultiPhoto> = when (value) {
        is List<*> -> value.mapNotNull { it.toMultiPhotoOrNull() }
        is JSONArray -> multiPhotosFromJsonArray(value)
        is String -> parseMultiPhotoString(value)
        else -> emptyList()
    }

    private fun parseMultiPhotoString(value: String): List<MultiPhoto> {
        if (value.isBlank()) return emptyList()
        return try {
            multiPhotosFromJsonArray(JSONArray(value))
        } catch (_: JSONException) {
            // A non-JSON string is taken as one photo filename.
            listOf(MultiPhoto().apply { photo = value })
        }
    }

    private fun multiPhotosFromJsonArray(array: JSONArray): List<MultiPhoto> =
        (0 until array.length()).mapNotNull { index ->
            array.opt(index).toMultiPhotoOrNull()
        }

    /**
     * Blank strings and unrecognised types are dropped.
     */
    private fun Any?.toMultiPhotoOrNull(): MultiPhoto? = when (this) {
        is MultiPhoto -> this
        is JSONObject -> MultiPhoto(this)
        is String -> this.takeIf { it.isNotBlank() }?.let { photo -> MultiPhoto().apply { this.photo = photo } }
        else -> null
    }

    private fun mapSubform(
        field: Field,
        form: Form,
        out: MutableList<PdfFieldInstruction>
    ) {
        val parentKey = field.fieldKey ?: return
        // An empty page list is treated like null and produces nothing.
        val pages = field.subformPages?.ifEmpty { null } ?: return

        // Each subform page is one row, numbered from 1, and each row's child fields are mapped
        // into the same output list.
        pages.forEachIndexed { pageIndex, subformPage ->
            subformPage.section?.forEach { section ->
                section.field?.forEach { child ->
                    mapField(child, form, parentKey, pageIndex + 1, out)
                }
            }
        }
    }
}
