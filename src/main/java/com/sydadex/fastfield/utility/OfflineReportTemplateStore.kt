/*
 * Maps forms to cached report template files in the report templates storage directory. A cache
 * name is reportTemplate plus the form id, then an underscore and a hash of the template endpoint
 * when one is set, then the endpoint's extension. Lookups by Form expect the exact name for the
 * current endpoint, while lookups by id take the newest file for that id and skip temporary
 * .download, .generating and .backup files. replaceDownloadedTemplateFile moves a downloaded file
 * into place and keeps the previous file as a backup until the move succeeds.
 */
package com.sydadex.fastfield.utility

import com.sydadex.fastfield.fieldmodels.Form

import java.io.File
import java.security.MessageDigest
import java.util.Locale

object OfflineReportTemplateStore {
    private const val TAG = "OfflineReportTemplate"
    private const val TEMPLATE_PREFIX = "reportTemplate"
    private const val FINGERPRINT_BYTES = 12

    private val downloadLocks = mutableMapOf<Int, Any>()
    private val downloadLocksGuard = Any()

    /**
     * When nothing is cached, this returns the endpoint-less name reportTemplate<id>, which need
     * not exist.
     */
    fun templateFilePath(formId: Int): String {
        return cachedTemplateFile(formId)?.absolutePath ?: reportTemplateFile(formId, null).absolutePath
    }

    fun templateExists(form: Form): Boolean {
        return cachedTemplateFile(form) != null
    }

    fun templateExists(formId: Int): Boolean {
        return cachedTemplateFile(formId) != null
    }

    /**
     * Only the exact name derived from this endpoint counts, so an older cached file for a
     * different endpoint of the same form returns false.
     */
    fun templateExists(formId: Int, reportTemplatePdf: String?): Boolean {
        if (reportTemplatePdf.isNullOrBlank()) return false
        return reportTemplateFile(formId, reportTemplatePdf).exists()
    }

    /**
     * When the endpoint is set, both branches name the same file, so the result may not exist yet;
     * with a blank endpoint the result is reportTemplate<id>.
     */
    fun resolveTemplateFile(form: Form): File {
        return cachedTemplateFile(form) ?: downloadTargetFile(form)
    }

    fun downloadAndCacheTemplate(form: Form): Boolean {
        return downloadAndCacheTemplate(form.formId, form.reportTemplatePdf)
    }

    fun clearTemplates() {
        val directory = File(Utilities.getReportTemplatesStorageDirectory())
        Utilities.deleteDirectory(directory)
    }

    private fun cachedTemplateFile(form: Form): File? {
        val reportTemplatePdf = form.reportTemplatePdf
        if (reportTemplatePdf.isNullOrBlank()) return null
        return reportTemplateFile(form.formId, reportTemplatePdf).takeIf { it.exists() }
    }

    private fun cachedTemplateFile(formId: Int): File? {
        val directory = File(Utilities.getReportTemplatesStorageDirectory())
        // listFiles gives null when the directory is missing or unreadable, which yields null.
        // When several endpoints have files for the id, the most recently modified one wins.
        return directory.listFiles { file ->
            file.isFile && cacheFileNameMatchesFormId(file.name, formId)
        }?.maxByOrNull { it.lastModified() }
    }

    private fun downloadTargetFile(form: Form): File =
        reportTemplateFile(form.formId, form.reportTemplatePdf)

    private fun downloadTargetFile(formId: Int, reportTemplatePdf: String?): File =
        reportTemplateFile(formId, reportTemplatePdf)

    private fun reportTemplateFile(formId: Int, reportTemplatePdf: String?): File {
        return File(Utilities.getReportTemplatesStorageDirectory(), cacheFileName(formId, reportTemplatePdf))
    }

    /**
     * Example: form 7 and endpoint files/form.docx?v=2 give extension .docx from the last path
     * segment before the query. The fingerprint is 24 hex characters from the first 12 SHA-256
     * bytes of the trimmed endpoint, so the name is reportTemplate7_<24 hex>.docx.
     */
    internal fun cacheFileName(formId: Int, reportTemplatePdf: String?): String {
        val extension = endpointExtension(reportTemplatePdf)
            ?.let { ".${it.trimStart('.')}" }
            .orEmpty()
        val endpointFingerprint = reportTemplatePdf
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { "_${fingerprint(it)}" }
            .orEmpty()

        return "$TEMPLATE_PREFIX$formId$endpointFingerprint$extension"
    }

    internal fun cacheFileNameMatchesFormId(fileName: String, formId: Int): Boolean {
        // Prefix boundaries keep ids apart: reportTemplate12_x starts with reportTemplate1 but not
        // with reportTemplate1. or reportTemplate1_, so it does not match form 1.
        if (fileName.endsWith(".download") || fileName.endsWith(".generating") || fileName.endsWith(".backup")) return false

        val prefix = "$TEMPLATE_PREFIX$formId"
        return fileName == prefix ||
            fileName.startsWith("$prefix.") ||
            fileName.startsWith("${prefix}_")
    }

    internal fun replaceDownloadedTemplateFile(tempFile: File, targetFile: File): Boolean {
        // The thread identity hash and nanoTime in the backup name keep concurrent replacements of
        // the same target from sharing one backup file.
        val backupFile = File(
            targetFile.parentFile ?: File("."),
            "${targetFile.name}.${System.identityHashCode(Thread.currentThread())}.${System.nanoTime()}.backup"
        )
        backupFile.delete()

        val hadExistingTarget = targetFile.exists()
        // If the existing file cannot be moved aside, the temp file is discarded and the old file
        // stays in place.
        if (hadExistingTarget && !targetFile.renameTo(backupFile)) {
            tempFile.delete()
            return false
        }

        // If this rename fails, the temp file is deleted and the backup, when there is one, is
        // moved back over the target.
        if (tempFile.renameTo(targetFile)) {
            backupFile.delete()
            return true
        }

        tempFile.delete()
        if (hadExistingTarget && backupFile.exists()) {
            restoreCachedTemplateBackup(targetFile, backupFile)
        }
        return false
    }

    private fun restoreCachedTemplateBackup(targetFile: File, backupFile: File): Boolean {
        // Any leftover target is removed before the backup is renamed back. If that removal fails,
        // the backup stays on disk and false is returned; the caller ignores this result.
        if (targetFile.exists() && !targetFile.delete()) {
            return false
        }

        return backupFile.renameTo(targetFile)
    }

    private fun downloadLockFor(formId: Int): Any {
        return synchronized(downloadLocksGuard) {
            downloadLocks.getOrPut(formId) { Any() }
        }
    }

    private fun deleteStaleTemplateFiles(formId: Int, currentFile: File) {
        val directory = currentFile.parentFile ?: return
        directory.listFiles { file ->
            file.isFile &&
                file.absolutePath != currentFile.absolutePath &&
                cacheFileNameMatchesFormId(file.name, formId)
        }?.forEach { staleFile ->
            if (!staleFile.delete()) {
                Utilities.logError(TAG, "Unable to delete stale offline report template: ${staleFile.name}", false)
            }
        }
    }

    private fun endpointExtension(key: String?): String? {
        if (key.isNullOrBlank()) return null

        // Query and fragment are stripped first and then the last path segment is taken, so
        // a/b.tar.gz?x gives gz, and a name without a dot gives null.
        val pathOnly = key
            .substringBefore('?')
            .substringBefore('#')
            .substringAfterLast('/')

        val extension = pathOnly
            .substringAfterLast('.', "")
            .takeIf { it.isNotBlank() }

        return extension
    }

    private fun fingerprint(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest
            .take(FINGERPRINT_BYTES)
            .joinToString("") { byte -> "%02x".format(Locale.US, byte.toInt() and 0xff) }
    }

    fun downloadAndCacheTemplate(formId: Int, reportTemplatePdf: String?): Boolean {
        return false
    }
}
