/*
 * Resolves the AcroForm field name for each widget annotation in a PDF by scanning the file as
 * Latin-1 text instead of building a full object model. PdfObjectTable first maps each object
 * number to its body text, adding objects unpacked from object streams. The page tree is then
 * walked depth-first from the catalog's /Pages, and each page's widget annotations are keyed by
 * page index and widget index. For each widget the full name is built by following /Parent links
 * and joining /T partial names with dots, with results cached across widgets, and the non-Off
 * names from its normal appearance dictionary are gathered. Every value lookup goes through
 * readRawValue, which finds a /Key token and classifies the value after it.
 */
package com.sydadex.fastfield.utility

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.InflaterInputStream

internal object PdfAcroFormFieldNameResolver {
    /**
     * The whole template is read as Latin-1 so each byte becomes exactly one char, which keeps
     * char offsets equal to byte offsets; running out of memory becomes
     * OfflinePdfTemplateTooLargeException, and any other failure is wrapped in
     * OfflinePdfGenerationException with the cause kept.
     */
    fun read(templateFile: File): PdfAcroFormFieldNameLookup =
        try {
            parseSource(templateFile.readText(latin1))
        } catch (error: OutOfMemoryError) {
            throw OfflinePdfTemplateTooLargeException(error)
        } catch (error: Exception) {
            throw OfflinePdfGenerationException(
                "PDF AcroForm field names could not be resolved from the template.",
                error,
            )
        }

    /**
     * Same parsing for bytes already in memory, but without the exception wrapping that read
     * applies.
     */
    internal fun parse(bytes: ByteArray): PdfAcroFormFieldNameLookup = parseSource(String(bytes, latin1))

    private fun parseSource(source: String): PdfAcroFormFieldNameLookup {
        val objects = PdfObjectTable.from(source)
        val pageObjectIds = collectPageObjects(objects)
        // Without a catalog and page tree there is nothing to key widgets by, so the result is an
        // empty lookup.
        if (pageObjectIds.isEmpty()) return PdfAcroFormFieldNameLookup(emptyMap())

        val widgetsByReference = mutableMapOf<PdfWidgetFieldReference, PdfResolvedWidgetInfo>()
        // Shared by all widgets, so siblings under one parent resolve the parent chain only once;
        // null results are cached as well.
        val fieldNameCache = mutableMapOf<Int, String?>()

        // pageIndex is the position in depth-first page order, and annotationIndex counts only
        // widget annotations. For example, with /Annots [5 0 R 7 0 R] where 5 is a link and 7 is a
        // widget, widget 7 gets annotationIndex 0.
        pageObjectIds.forEachIndexed { pageIndex, pageObjectId ->
            val pageObject = objects[pageObjectId] ?: return@forEachIndexed
            widgetAnnotationRefs(pageObject, objects).forEachIndexed { annotationIndex, annotationObjectId ->
                val widgetObject = objects[annotationObjectId] ?: return@forEachIndexed
                val resolvedName =
                    fieldNameForObject(
                        objectId = annotationObjectId,
                        objects = objects,
                        cache = fieldNameCache,
                        visiting = mutableSetOf(),
                    )?.takeIf { it.isNotBlank() }
                val appearanceNames = normalAppearanceNames(widgetObject)
                widgetsByReference[
                    PdfWidgetFieldReference(
                        pageIndex,
                        annotationIndex,
                    ),
                ] =
                    PdfResolvedWidgetInfo(
                        resolvedName,
                        appearanceNames,
                    )
            }
        }

        return PdfAcroFormFieldNameLookup(widgetsByReference)
    }

    private fun collectPageObjects(objects: Map<Int, String>): List<Int> {
        // mutableMapOf keeps insertion order, so this picks the first Catalog in file order;
        // objects from object streams come after all top-level objects.
        val catalog =
            objects.entries.firstOrNull { (_, objectText) ->
                readName(objectText, "Type") == "Catalog"
            } ?: return emptyList()
        val rootPagesRef = readRef(catalog.value, "Pages") ?: return emptyList()
        val pages = mutableListOf<Int>()
        collectPageObjects(rootPagesRef, objects, pages, mutableSetOf())
        return pages
    }

    private fun collectPageObjects(
        objectId: Int,
        objects: Map<Int, String>,
        out: MutableList<Int>,
        visited: MutableSet<Int>,
    ) {
        // Guards against loops in /Kids and against visiting a shared node twice.
        if (!visited.add(objectId)) return
        val objectText = objects[objectId] ?: return
        // Objects whose /Type is neither Page nor Pages are ignored, along with anything beneath
        // them.
        when (readName(objectText, "Type")) {
            "Page" -> out.add(objectId)
            "Pages" -> {
                readRefs(objectText, "Kids", objects).forEach { kidObjectId ->
                    collectPageObjects(kidObjectId, objects, out, visited)
                }
            }
        }
    }

    private fun widgetAnnotationRefs(
        pageObject: String,
        objects: Map<Int, String>,
    ): List<Int> =
        readRefs(pageObject, "Annots", objects).mapNotNull { annotationObjectId ->
            val objectText = objects[annotationObjectId] ?: return@mapNotNull null
            // Annotations of any other /Subtype are dropped here, so they do not take up an
            // annotation index.
            annotationObjectId.takeIf { readName(objectText, "Subtype") == "Widget" }
        }

    private fun fieldNameForObject(
        objectId: Int,
        objects: Map<Int, String>,
        cache: MutableMap<Int, String?>,
        visiting: MutableSet<Int>,
    ): String? {
        // This uses a membership check instead of a null check, so a cached "no name" result is
        // not computed again.
        if (objectId in cache) return cache[objectId]
        // Guards against cyclic /Parent chains.
        if (!visiting.add(objectId)) return null

        val objectText = objects[objectId]
        if (objectText == null) {
            // The mark is removed and nothing is cached for an object number with no body.
            visiting.remove(objectId)
            return null
        }

        val partialName = readString(objectText, "T")?.takeIf { it.isNotBlank() }
        val parentObjectId = readRef(objectText, "Parent")
        val parentName =
            parentObjectId?.let {
                fieldNameForObject(it, objects, cache, visiting)
            }

        // For example, a widget with /T (city) whose parent has /T (address) resolves to
        // "address.city". A widget with no /T under a parent named "total" resolves to "total".
        val resolvedName =
            when {
                parentName.isNullOrBlank() -> partialName
                partialName.isNullOrBlank() -> parentName
                else -> "$parentName.$partialName"
            }
        // The name is cached before the visiting mark is removed, so later widgets that share this
        // ancestor reuse it.
        cache[objectId] = resolvedName
        visiting.remove(objectId)
        return resolvedName
    }

    /**
     * For an inline array, every "n g R" inside it is collected, so /Kids [3 0 R 4 0 R] gives [3,
     * 4]. If the value is itself a reference, such as /Annots 12 0 R, every reference in object
     * 12's whole text is collected instead.
     */
    private fun readRefs(source: String, key: String, objects: Map<Int, String>): List<Int> =
        when (val value = readRawValue(source, key)) {
            is PdfRawValue.Array ->
                refRegex
                    .findAll(value.value)
                    .map { it.groupValues[1].toInt() }
                    .toList()
            is PdfRawValue.Ref ->
                objects[value.objectId]
                    ?.let { refRegex.findAll(it).map { match -> match.groupValues[1].toInt() }.toList() }
                    ?: emptyList()
            else -> emptyList()
        }

    /**
     * Returns null unless the value is an indirect reference; only the object number is kept.
     */
    private fun readRef(source: String, key: String): Int? = (readRawValue(source, key) as? PdfRawValue.Ref)?.objectId

    /**
     * Returns null unless the value is a name, so a string or reference under the same key gives
     * null.
     */
    private fun readName(source: String, key: String): String? = (readRawValue(source, key) as? PdfRawValue.Name)?.value

    /**
     * Also accepts a name, so both /T (a) and /T /a produce "a".
     */
    private fun readString(source: String, key: String): String? =
        when (val value = readRawValue(source, key)) {
            is PdfRawValue.StringValue -> value.value
            is PdfRawValue.Name -> value.value
            else -> null
        }

    /**
     * Takes the first name token in each entry of the inline /N dictionary, whether key or value,
     * drops Off in any case, and keeps first-seen order without duplicates. For example, /N <<
     * /Yes 10 0 R /Off 11 0 R >> gives {"Yes"}. An /AP or /N given by reference gives an empty
     * set.
     */
    private fun normalAppearanceNames(source: String): Set<String> {
        val appearanceDict = readRawValue(source, "AP") as? PdfRawValue.Dictionary ?: return emptySet()
        val normalDict =
            readRawValue(appearanceDict.value, "N") as? PdfRawValue.Dictionary
                ?: return emptySet()
        return pdfNameRegex
            .findAll(normalDict.value)
            .map { decodeName(it.groupValues[1]) }
            .filterNot { it.equals("Off", ignoreCase = true) }
            .toCollection(linkedSetOf())
    }

    /**
     * Uses the first exact occurrence of /key anywhere in the text, at any nesting depth.
     */
    private fun readRawValue(source: String, key: String): PdfRawValue? {
        val valueStart = findValueStart(source, key)
        if (valueStart < 0) return null
        return parseRawValue(source, valueStart)
    }

    /**
     * Returns the index of the value after the key, past whitespace and comments, or -1 if the key
     * does not appear. For example, looking up /N in "/NeedAppearances true /N 5" skips the first
     * match because 'e' follows it, and returns the index of 5.
     */
    private fun findValueStart(source: String, key: String): Int {
        val token = "/$key"
        var searchFrom = 0
        while (true) {
            val index = source.indexOf(token, startIndex = searchFrom)
            if (index < 0) return -1

            val after = index + token.length
            // Skip matches that are only a prefix of a longer name.
            if (after < source.length && isPdfNameChar(source[after])) {
                searchFrom = after
                continue
            }

            return skipWhitespaceAndComments(source, after)
        }
    }

    /**
     * The first character picks the kind: '/' is a name, "<<" a dictionary, '<' a hex string, '('
     * a literal string, '[' an array, and anything else a word or reference.
     */
    private fun parseRawValue(source: String, start: Int): PdfRawValue? {
        if (start >= source.length) return null
        return when (source[start]) {
            '/' -> {
                var index = start + 1
                while (index < source.length && isPdfNameChar(source[index])) index++
                PdfRawValue.Name(decodeName(source.substring(start + 1, index)))
            }
            '<' -> {
                if (start + 1 < source.length && source[start + 1] == '<') {
                    // Dictionaries and arrays keep their raw text, including the outer delimiters;
                    // later lookups search inside that text.
                    readBalanced(source, start, '<', '>')?.let { PdfRawValue.Dictionary(it) }
                } else {
                    val end = source.indexOf('>', startIndex = start + 1)
                    // A hex string ends at the first '>' that follows; with no closing '>', the
                    // value is null.
                    if (end < 0) null else PdfRawValue.StringValue(decodeHexString(source.substring(start + 1, end)))
                }
            }
            '(' -> PdfRawValue.StringValue(decodeLiteralString(source, start).first)
            '[' -> readBalanced(source, start, '[', ']')?.let { PdfRawValue.Array(it) }
            else -> parseWordOrReference(source, start)
        }
    }

    /**
     * Looks two tokens ahead to recognise a reference. Numbers, booleans and null come back as
     * Word. For example, "12 0 R" gives Ref(12), while "5 /Kids" gives Word("5").
     */
    private fun parseWordOrReference(source: String, start: Int): PdfRawValue? {
        val firstToken = readToken(source, start) ?: return null
        val secondTokenStart = skipWhitespaceAndComments(source, firstToken.end)
        val secondToken = readToken(source, secondTokenStart)
        val thirdTokenStart = secondToken?.let { skipWhitespaceAndComments(source, it.end) }
        val thirdToken = thirdTokenStart?.let { readToken(source, it) }

        // An indirect reference has the form "<object> <generation> R".
        if (
            firstToken.value.all(Char::isDigit) &&
            secondToken?.value?.all(Char::isDigit) == true &&
            thirdToken?.value == "R"
        ) {
            return PdfRawValue.Ref(firstToken.value.toInt())
        }

        return PdfRawValue.Word(firstToken.value)
    }

    private fun readToken(source: String, start: Int): PdfToken? {
        if (start >= source.length) return null
        var index = start
        // A token runs up to the next delimiter; if the start is itself a delimiter, the token is
        // empty and null is returned.
        while (index < source.length && !isPdfDelimiter(source[index])) index++
        if (index == start) return null
        return PdfToken(value = source.substring(start, index), end = index)
    }

    /**
     * Literal strings and comments are skipped so brackets inside them are not counted. In a
     * dictionary every '<' and '>' counts, so in "<< /A <01> >>" the depth runs 1, 2, 3, 2, 1, 0,
     * and the hex string stays balanced. Returns null if the brackets never close.
     */
    private fun readBalanced(source: String, start: Int, open: Char, close: Char): String? {
        var depth = 0
        var index = start
        while (index < source.length) {
            when (source[index]) {
                '(' -> {
                    // Lands on the closing ')', and the shared index++ below then steps past it.
                    index = skipLiteralString(source, index)
                }
                '%' -> {
                    // Lands on the line break, which the index++ below then steps over.
                    index = skipComment(source, index)
                }
                open -> {
                    depth++
                }
                close -> {
                    depth--
                    if (depth == 0) return source.substring(start, index + 1)
                }
            }
            index++
        }
        return null
    }

    /**
     * Returns the decoded text and the index just past the closing ')'. Balanced inner parentheses
     * are kept as text, and only the outermost closing one is dropped.
     */
    private fun decodeLiteralString(source: String, start: Int): Pair<String, Int> {
        val bytes = mutableListOf<Byte>()
        var index = start + 1
        var depth = 1
        while (index < source.length && depth > 0) {
            when (val char = source[index]) {
                '\\' -> {
                    // A backslash at the very end of the input stops decoding.
                    val next = source.getOrNull(index + 1) ?: break
                    when (next) {
                        'n' -> bytes.add('\n'.code.toByte())
                        'r' -> bytes.add('\r'.code.toByte())
                        't' -> bytes.add('\t'.code.toByte())
                        'b' -> bytes.add(8)
                        'f' -> bytes.add(12)
                        '\n' -> Unit
                        '\r' -> {
                            if (source.getOrNull(index + 2) == '\n') index++
                        }
                        in '0'..'7' -> {
                            // Octal escape of up to three digits.
                            var octal = next.toString()
                            var cursor = index + 2
                            while (cursor < index + 4 && cursor < source.length) {
                                val octalChar = source[cursor]
                                if (octalChar !in '0'..'7') break
                                octal += octalChar
                                cursor++
                            }
                            // toByte keeps only the low eight bits, so \777 (511) becomes 0xFF.
                            bytes.add(octal.toInt(8).toByte())
                            // For "\101" the digits "101" give 65 ('A'). The index moves two here
                            // and two more below, so the backslash and all three digits are
                            // consumed.
                            index += octal.length - 1
                        }
                        else -> bytes.add(next.code.toByte())
                    }
                    index += 2
                }
                '(' -> {
                    depth++
                    bytes.add(char.code.toByte())
                    index++
                }
                ')' -> {
                    depth--
                    if (depth > 0) bytes.add(char.code.toByte())
                    index++
                }
                else -> {
                    bytes.add(char.code.toByte())
                    index++
                }
            }
        }
        // Each char becomes one byte through its low eight bits, which rebuilds the original bytes
        // because the source was read as Latin-1.
        return decodePdfString(bytes.toByteArray()) to index
    }

    /**
     * Follows the same nesting and escape rules without decoding. Returns the index of the
     * matching ')', or the last index if the string never closes.
     */
    private fun skipLiteralString(source: String, start: Int): Int {
        var index = start + 1
        var depth = 1
        while (index < source.length && depth > 0) {
            when (source[index]) {
                '\\' -> index++
                '(' -> depth++
                ')' -> depth--
            }
            index++
        }
        return index - 1
    }

    /**
     * Returns the first index that is neither whitespace nor inside a % comment, or the length of
     * the source if none is left.
     */
    private fun skipWhitespaceAndComments(source: String, start: Int): Int {
        var index = start
        while (index < source.length) {
            when {
                isPdfWhitespace(source[index]) -> index++
                source[index] == '%' -> index = skipComment(source, index)
                else -> return index
            }
        }
        return index
    }

    private fun skipComment(source: String, start: Int): Int {
        var index = start
        while (index < source.length && source[index] != '\n' && source[index] != '\r') index++
        return index
    }

    /**
     * Whitespace is dropped and an odd digit count is padded with a trailing 0, so "ABC" is read
     * as AB C0. A non-hex character throws from toInt(16), and read wraps that exception.
     */
    private fun decodeHexString(hex: String): String {
        val normalized = hex.filterNot(::isPdfWhitespace)
        val padded = if (normalized.length % 2 == 0) normalized else "${normalized}0"
        val bytes = ByteArray(padded.length / 2)
        var index = 0
        while (index < padded.length) {
            bytes[index / 2] = padded.substring(index, index + 2).toInt(16).toByte()
            index += 2
        }
        return decodePdfString(bytes)
    }

    // Honours UTF-16 byte order marks, otherwise falls back to Latin-1.
    private fun decodePdfString(bytes: ByteArray): String {
        // The two byte order mark bytes are removed before decoding.
        if (bytes.size >= 2) {
            if (bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte()) {
                return String(bytes.copyOfRange(2, bytes.size), Charsets.UTF_16BE)
            }
            if (bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte()) {
                return String(bytes.copyOfRange(2, bytes.size), Charsets.UTF_16LE)
            }
        }
        return String(bytes, latin1)
    }

    /**
     * Each #xx escape is replaced by the char with that hex code, so "A#20B" becomes "A B".
     */
    private fun decodeName(name: String): String =
        Regex("#([0-9A-Fa-f]{2})").replace(name) { match ->
            match.groupValues[1].toInt(16).toChar().toString()
        }

    /**
     * Inflates the whole zlib stream in memory; a corrupt stream throws, and read wraps the
     * exception.
     */
    private fun inflate(bytes: ByteArray): ByteArray =
        InflaterInputStream(ByteArrayInputStream(bytes)).use { input ->
            ByteArrayOutputStream().use { output ->
                input.copyTo(output)
                output.toByteArray()
            }
        }

    /**
     * Whitespace and the delimiters end both tokens and names, so isPdfNameChar is simply the
     * opposite test.
     */
    private fun isPdfDelimiter(char: Char): Boolean =
        isPdfWhitespace(char) || char == '(' || char == ')' || char == '<' || char == '>' ||
            char == '[' || char == ']' || char == '{' || char == '}' || char == '/' || char == '%'

    private fun isPdfNameChar(char: Char): Boolean = !isPdfDelimiter(char)

    private fun isPdfWhitespace(char: Char): Boolean =
        char == '\u0000' || char == '\t' || char == '\n' || char == '\r' || char == '\u000C' || char == ' '

    /**
     * end is the exclusive index just past the token, where scanning continues.
     */
    private data class PdfToken(
        val value: String,
        val end: Int,
    )

    /**
     * Dictionary and Array keep unparsed source text, and Ref keeps the object number but not the
     * generation number.
     */
    private sealed class PdfRawValue {
        data class Ref(val objectId: Int) : PdfRawValue()

        data class Name(val value: String) : PdfRawValue()

        data class StringValue(val value: String) : PdfRawValue()

        data class Dictionary(val value: String) : PdfRawValue()

        data class Array(val value: String) : PdfRawValue()

        data class Word(val value: String) : PdfRawValue()
    }

    private object PdfObjectTable {
        /**
         * The lazy match ends each body at the first "endobj" after "obj". A later definition of
         * the same object number in the file replaces an earlier one.
         */
        private val indirectObjectRegex = Regex("""(?s)(\d+)\s+\d+\s+obj\b(.*?)\bendobj""")
        private val whitespaceRegex = Regex("""\s+""")

        fun from(source: String): Map<Int, String> {
            val objects = mutableMapOf<Int, String>()
            indirectObjectRegex.findAll(source).forEach { match ->
                objects[match.groupValues[1].toInt()] = match.groupValues[2]
            }

            // Objects packed inside object streams never override top-level objects.
            objects.toList().forEach { (_, objectText) ->
                if (readName(objectText, "Type") != "ObjStm") return@forEach
                parseObjectStream(objectText)?.forEach { (objectId, expandedText) ->
                    objects.putIfAbsent(objectId, expandedText)
                }
            }

            return objects
        }

        private fun parseObjectStream(objectText: String): Map<Int, String>? {
            // /N and /First must be plain integers; if either is given by reference or is missing,
            // the whole stream is skipped.
            val count = (readRawValue(objectText, "N") as? PdfRawValue.Word)?.value?.toIntOrNull()
                ?: return null
            val first = (readRawValue(objectText, "First") as? PdfRawValue.Word)?.value?.toIntOrNull()
                ?: return null
            val decoded = decodedStream(objectText) ?: return null
            // An offset past the end of the decoded data means the header cannot be split, so the
            // stream is skipped.
            if (first < 0 || first > decoded.length) return null

            // The header holds pairs of "<object id> <offset>" before the first object.
            val headerText = decoded.substring(0, first)
            val tokens = whitespaceRegex.split(headerText.trim()).filter(String::isNotBlank)
            // If the header has fewer than N number pairs, the whole stream is dropped.
            if (tokens.size < count * 2) return null

            val objectIds = IntArray(count)
            val offsets = IntArray(count)
            for (index in 0 until count) {
                objectIds[index] = tokens[index * 2].toIntOrNull() ?: return null
                offsets[index] = tokens[index * 2 + 1].toIntOrNull() ?: return null
            }

            val objects = mutableMapOf<Int, String>()
            for (index in 0 until count) {
                // Each object runs from its own offset to the next entry's offset, and the last
                // one runs to the end of the stream. For example, with First 10 and offsets 0 and
                // 15, the objects are [10, 25) and [25, end). An entry out of range is dropped on
                // its own.
                val start = first + offsets[index]
                val end =
                    if (index + 1 < count) {
                        first + offsets[index + 1]
                    } else {
                        decoded.length
                    }
                if (start >= first && end >= start && end <= decoded.length) {
                    objects[objectIds[index]] = decoded.substring(start, end)
                }
            }
            return objects
        }

        private fun decodedStream(objectText: String): String? {
            // The body runs from the first "stream" to the last "endstream" in the object text.
            val streamTokenIndex = objectText.indexOf("stream")
            val endStreamIndex = objectText.lastIndexOf("endstream")
            if (streamTokenIndex < 0 || endStreamIndex <= streamTokenIndex) return null

            // Skip the end-of-line marker that follows the "stream" keyword.
            var streamStart = streamTokenIndex + "stream".length
            when {
                // Skips CR LF, or a single CR or LF, so the body starts at its first data byte.
                objectText.getOrNull(streamStart) == '\r' && objectText.getOrNull(streamStart + 1) == '\n' -> streamStart += 2
                objectText.getOrNull(streamStart) == '\n' || objectText.getOrNull(streamStart) == '\r' -> streamStart += 1
            }

            val rawStream = objectText.substring(streamStart, endStreamIndex)
            // Encoding back to Latin-1 restores the exact original bytes.
            val rawBytes = rawStream.toBytes()
            val decodedBytes =
                if (objectText.contains("/FlateDecode")) {
                    inflate(rawBytes)
                } else {
                    rawBytes
                }
            return String(decodedBytes, latin1)
        }
    }

    /**
     * Shared by all lookups. refRegex matches "n g R" and captures the object number. pdfNameRegex
     * matches a name up to the next whitespace or delimiter. latin1 keeps the one-char-per-byte
     * mapping used throughout.
     */
    private val refRegex = Regex("""\b(\d+)\s+\d+\s+R\b""")
    private val pdfNameRegex = Regex("""/([^\s<>\[\]\(\)/%]+)""")
    private val latin1 = Charsets.ISO_8859_1

    private fun String.toBytes(): ByteArray = toByteArray(latin1)
}
