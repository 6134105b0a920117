/*
 * Writes images into the shared DCIM folder: saveToGallery encodes a Bitmap as full-quality JPEG,
 * and copyFileToGallery streams an existing file's bytes unchanged. On Android Q and later, both
 * insert a MediaStore row with display name, MIME type and relative path, then write through the
 * returned content URI. On older versions they create the public DCIM directory if it is missing
 * and write there directly. Both get the application from GlobalState, and failures surface as
 * IOException.
 */
package com.sydadex.fastfield.utility

import android.content.ContentValues
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

object ImageUtils2 {

    /**
     * Save a Bitmap as a JPG image to the device's Gallery (DCIM).
     */
    @Throws(IOException::class)
    @JvmStatic
    fun saveToGallery(bitmap: Bitmap, fileName: String) {
        // This holds whether the write succeeded, not a URL. It is false if the insert returned
        // null, the stream could not be opened, or compress returned false.
        val savedImageURL: Boolean
        val application = GlobalState.getInstance()
        val context = application.contentResolver
        // The ".jpg" suffix is added here, so callers pass the name without an extension.
        val fileNameToSave = "$fileName.jpg"

        val outputStreamSetter: (OutputStream) -> Boolean = {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileNameToSave)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM)
            }
            val uri = context.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            savedImageURL = uri?.let {
                val stream = context.openOutputStream(it)
                // use closes the stream even if compress throws, and a null stream makes the whole
                // chain fall back to false.
                stream?.use { outputStreamSetter(it) }
            } ?: false
            if (!savedImageURL) {
                // The row inserted above is removed, so a failed save leaves no empty gallery
                // entry behind.
                uri?.let { context.delete(it, null, null) }
                throw IOException("Could not save image $fileNameToSave")
            }
        } else {
            val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + File.separator

            // getExternalStoragePublicDirectory() is deprecated in API 29
            val file = File(directory)
            // If the directory cannot be created, the FileOutputStream below throws
            // FileNotFoundException, which is an IOException.
            if (!file.exists()) {
                file.mkdir()
            }
            val outputFile = File(directory, fileNameToSave)
            FileOutputStream(outputFile).use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                it.flush()
            }
        }
    }

    /**
     * Copy a file to the device's Gallery (DCIM).
     */
    @Throws(IOException::class)
    @JvmStatic
    fun copyFileToGallery(sourceFile: File) {
        FileInputStream(sourceFile).use { fis ->
            val application = GlobalState.getInstance()
            val context = application.applicationContext
            val contentResolver = context.contentResolver
            val outputStream: OutputStream? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    // The source file's name is used as the display name as it is, extension
                    // included.
                    put(MediaStore.MediaColumns.DISPLAY_NAME, sourceFile.name)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM)
                }
                contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)?.let {
                    contentResolver.openOutputStream(it)
                }
            } else {
                val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + File.separator
                val file = File(directory)
                if (!file.exists()) {
                    file.mkdir()
                }
                val targetFile = File(file.absolutePath, sourceFile.name)
                // openOutputStream accepts this file URI and writes straight to the DCIM path
                // built above.
                contentResolver.openOutputStream(Uri.fromFile(targetFile))
            }

            // If no output stream could be opened, nothing is copied and an IOException is raised.
            outputStream?.use { os ->
                fis.copyTo(os)
            } ?: throw IOException("Could not copy ${sourceFile.name} to the gallery")
        }
    }
}
