/*
 * Recognises an uploaded report template as DOCX or PDF and turns it into an
 * OfflineReportTemplate. parse first requires the file to exist, then treats it as DOCX when it
 * has a zip header and a word/document.xml entry, and otherwise as PDF when it has a .pdf
 * extension or a %PDF header. PDFs go to PdfAcroFormOfflineReportTemplateParser. For DOCX,
 * paragraphs without placeholders become headings and table rows with a $key$ placeholder become
 * label/field-key rows, and a DOCX with no keys is rejected.
 */
package com.sydadex.fastfield.utility

import java.io.File
import java.io.FileInputStream
import java.util.zip.ZipFile

import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory

import org.w3c.dom.Node

const val OFFLINE_TEMPLATE_TYPE_PDF = "PDF_ACROFORM"

object OfflineReportTemplateParser {
    private const val WORD_NS = "http://schemas.openxmlformats.org/wordprocessingml/2006/main"

    /**
     * Matches a placeholder such as $site_name$ and captures site_name; only letters, digits and
     * underscores are allowed, so $site-name$ is not a token.
     */
    private val tokenRegex = Regex("""\$([A-Za-z0-9_]+)\$""")

    fun parse(templateFile: File): OfflineReportTemplate {
        if (!templateFile.exists()) {
            throw OfflinePdfGenerationException("Offline report template is missing.")
        }

        // DOCX is tested first, so a zip file named .pdf that contains word/document.xml is parsed
        // as DOCX rather than passed to the PDF parser.
        return when {
            isDocx(templateFile) -> parseDocx(templateFile)
            isPdf(templateFile) -> PdfAcroFormOfflineReportTemplateParser().parse(templateFile)
            else -> throw unsupportedTemplateType()
        }
    }

    /**
     * Unlike parse, this returns false for a missing file instead of throwing, and it returns true
     * for any existing .pdf-named file without reading it.
     */
    fun isPdfTemplate(templateFile: File): Boolean = templateFile.exists() && isPdf(templateFile)

    private fun parseDocx(templateFile: File): OfflineReportTemplate =
        ZipFile(templateFile).use { zip ->
            val documentEntry = zip.getEntry("word/document.xml")
                ?: throw OfflinePdfGenerationException("DOCX template does not contain word/document.xml.")
            val elements = mutableListOf<OfflineReportTemplateElement>()
            val fieldKeys = linkedSetOf<String>()
            // The factory is namespace-aware, so localName and getElementsByTagNameNS below match
            // on the WordprocessingML namespace and not on the w: prefix.
            val document = zip.getInputStream(documentEntry).use { documentBuilderFactory().newDocumentBuilder().parse(it) }
            val body = document.getElementsByTagNameNS(WORD_NS, "body").item(0)
                ?: throw OfflinePdfGenerationException("DOCX template body is missing.")
            val children = body.childNodes
            // Only direct children of body are visited, so paragraphs nested inside other elements
            // never become headings.
            for (index in 0 until children.length) {
                val node = children.item(index) ?: continue
                when (node.localName) {
                    "p" -> {
                        val text = textOf(node).trim()
                        // A paragraph that contains any placeholder is dropped whole, including
                        // its surrounding text.
                        if (text.isNotBlank() && !text.contains(tokenRegex)) {
                            elements += OfflineReportTemplateElement.Heading(text)
                        }
                    }

                    "tbl" -> {
                        parseDocxTableRows(node).forEach { row ->
                            elements += row
                            // The linked set keeps first-seen order and ignores repeats, while
                            // elements gets every row, so two rows using $name$ give two Row
                            // entries but one key.
                            fieldKeys += row.fieldKey
                        }
                    }
                }
            }
            if (fieldKeys.isEmpty()) {
                throw OfflinePdfGenerationException("DOCX template does not contain field-key placeholders.")
            }
            OfflineReportTemplate("DOCX", elements, fieldKeys)
        }

    private fun parseDocxTableRows(tableNode: Node): List<OfflineReportTemplateElement.Row> {
        val rows = mutableListOf<OfflineReportTemplateElement.Row>()
        val rowNodes = tableNode.childNodes
        for (rowIndex in 0 until rowNodes.length) {
            val rowNode = rowNodes.item(rowIndex) ?: continue
            if (rowNode.localName != "tr") continue
            val cells = mutableListOf<String>()
            val cellNodes = rowNode.childNodes
            for (cellIndex in 0 until cellNodes.length) {
                val cellNode = cellNodes.item(cellIndex) ?: continue
                if (cellNode.localName == "tc") cells += textOf(cellNode).trim()
            }
            // Cells are joined so the placeholder can sit in any column, and only the first match
            // in a row is used. For example, cells ["Site", "$site$ / $area$"] give key site and
            // label Site. A row with no placeholder-free text cell uses the key as its label.
            val valueCellText = cells.joinToString(" ")
            val match = tokenRegex.find(valueCellText) ?: continue
            val fieldKey = match.groupValues[1]
            val label = cells.firstOrNull { it.isNotBlank() && !it.contains(tokenRegex) } ?: fieldKey
            rows += OfflineReportTemplateElement.Row(label, fieldKey)
        }
        return rows
    }

    private fun textOf(node: Node): String {
        // Only w:t runs add text, and other leaf elements add nothing. Runs are joined with no
        // separator, so a placeholder split across several w:r runs still forms one token.
        if (node.localName == "t") return node.textContent ?: ""
        val builder = StringBuilder()
        val children = node.childNodes
        for (index in 0 until children.length) {
            children.item(index)?.let { builder.append(textOf(it)) }
        }
        return builder.toString()
    }

    /**
     * Turns off DOCTYPE declarations and external entities, where the parser supports these
     * features, before document.xml is parsed; each feature is set on a best-effort basis through
     * trySetFeature.
     */
    private fun documentBuilderFactory(): DocumentBuilderFactory =
        DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            trySetFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
            trySetFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            trySetFeature("http://xml.org/sax/features/external-general-entities", false)
            trySetFeature("http://xml.org/sax/features/external-parameter-entities", false)
        }

    private fun DocumentBuilderFactory.trySetFeature(name: String, value: Boolean) {
        try {
            setFeature(name, value)
        } catch (_: Exception) {
            // Not every XML parser implementation supports each hardening feature.
        }
    }

    private fun unsupportedTemplateType(): OfflinePdfGenerationException =
        OfflinePdfGenerationException("The uploaded report template file type is not supported. Use PDF (AcroForm) or DOCX.")

    /**
     * The cheap header check runs before the archive is opened; any error opening it as a zip
     * counts as not DOCX, so parse falls through to the PDF check.
     */
    private fun isDocx(file: File): Boolean {
        if (!isZip(file)) return false
        return try {
            ZipFile(file).use { it.getEntry("word/document.xml") != null }
        } catch (_: Exception) {
            false
        }
    }

    private fun isZip(file: File): Boolean =
        FileInputStream(file).use { input ->
            val header = ByteArray(4)
            // A file shorter than four bytes fails this read and is not a zip; only the first two
            // bytes, PK, are compared.
            input.read(header) == 4 &&
                header[0] == 'P'.code.toByte() &&
                header[1] == 'K'.code.toByte()
        }

    private fun isPdf(file: File): Boolean {
        // A matching extension returns true at once, without reading the content.
        if (file.extension.equals("pdf", ignoreCase = true)) return true
        return FileInputStream(file).use { input ->
            val header = ByteArray(4)
            input.read(header) == 4 &&
                header[0] == '%'.code.toByte() &&
                header[1] == 'P'.code.toByte() &&
                header[2] == 'D'.code.toByte() &&
                header[3] == 'F'.code.toByte()
        }
    }
}
