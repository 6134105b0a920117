/*
 * Writes an output file by letting the caller fill a uniquely named temp file in the same
 * directory, then renaming it onto the target after moving any existing target aside as a backup.
 * If the callback or a rename fails, the temp file is deleted, the backup (if one was made) is
 * renamed back so the earlier file survives, and the exception is rethrown. On success the backup
 * is deleted and the target returned.
 */
package com.sydadex.fastfield.utility

import java.io.File
import java.io.IOException

object OfflinePdfOutputFileWriter {
    @Throws(IOException::class)
    fun write(outputFile: File, writeTempFile: (File) -> Unit): File {
        // A bare file name has no parent, so it resolves against the working directory; keeping
        // the temp file beside the target keeps the final rename within one directory.
        val outputParentDir = outputFile.parentFile ?: File(".")
        if (!outputParentDir.exists() && !outputParentDir.mkdirs()) {
            throw IOException("Unable to create PDF report output directory: ${outputParentDir.absolutePath}")
        }

        // Thread identity hash plus nanoTime keeps names from clashing when several writers target
        // the same file.
        val tempFile = File(
            outputParentDir,
            "${outputFile.name}.${System.identityHashCode(Thread.currentThread())}.${System.nanoTime()}.generating"
        )
        val backupFile = File(
            outputParentDir,
            "${outputFile.name}.${System.identityHashCode(Thread.currentThread())}.${System.nanoTime()}.backup"
        )
        tempFile.delete()
        backupFile.delete()

        var replacedExistingFile = false

        try {
            writeTempFile(tempFile)

            // The callback may return without writing anything; stopping here leaves the existing
            // file untouched.
            if (!tempFile.exists()) {
                throw IOException("PDF report temp file was not created: ${tempFile.absolutePath}")
            }

            if (outputFile.exists()) {
                // renameTo reports failure by returning false rather than throwing, so every
                // result is checked.
                if (!outputFile.renameTo(backupFile)) {
                    throw IOException("Unable to preserve existing PDF report before replacement: ${outputFile.absolutePath}")
                }

                replacedExistingFile = true
            }

            if (!tempFile.renameTo(outputFile)) {
                if (replacedExistingFile) {
                    restoreBackup(outputFile, backupFile)
                }

                throw IOException("Unable to move generated PDF report into place: ${outputFile.absolutePath}")
            }

            backupFile.delete()

            return outputFile
        } catch (e: Exception) {
            tempFile.delete()

            // The flag is set only after the backup rename succeeds, and a completed inner restore
            // removes the backup, so restoring never runs twice.
            if (replacedExistingFile && backupFile.exists()) {
                restoreBackup(outputFile, backupFile)
            }

            throw e
        }
    }

    private fun restoreBackup(outputFile: File, backupFile: File) {
        // The failed output is removed first because renameTo is not guaranteed to replace an
        // existing target.
        if (outputFile.exists() && !outputFile.delete()) {
            throw IOException("Unable to remove failed PDF report before restoring previous report: ${outputFile.absolutePath}")
        }

        if (!backupFile.renameTo(outputFile)) {
            throw IOException("Unable to restore previous PDF report: ${outputFile.absolutePath}")
        }
    }
}
