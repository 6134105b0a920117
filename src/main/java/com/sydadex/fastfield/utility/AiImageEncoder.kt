/*
 * Turns raw image bytes into a compact Base64 JPEG string. The bytes are decoded with subsampling,
 * rotated or mirrored according to their EXIF orientation, scaled so the longest side is at most
 * MAX_IMAGE_SIDE pixels, and re-encoded as JPEG at JPEG_QUALITY. Each stage may hand back its
 * input bitmap unchanged or a new one, so the public method compares references to recycle each
 * distinct bitmap once. The file variant reads the whole file into memory and delegates to the
 * byte-array path.
 */
package com.sydadex.fastfield.utility

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

object AiImageEncoder {

    private const val TAG = "AiImageEncoder"
    private const val MAX_IMAGE_SIDE = 1536
    private const val JPEG_QUALITY = 70

    /**
     * Decodes, applies EXIF orientation, downscales and re-encodes to JPEG.
     * Returns the JPEG bytes as a Base64 string.
     */
    fun encodeImageToBase64(originalBytes: ByteArray): String {
        val decoded = decodeSampledBitmap(originalBytes)
        val oriented = correctOrientation(decoded, originalBytes)
        val scaled = scaleDown(oriented)

        val stream = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream)
        val jpegBytes = stream.toByteArray()

        // Stages that changed nothing return their input, so recycling only distinct objects
        // avoids recycling one bitmap twice; when no rotation or scaling was needed, all three
        // references are the same object and only decoded.recycle() runs.
        if (scaled !== oriented) scaled.recycle()
        if (oriented !== decoded) oriented.recycle()
        decoded.recycle()

        // NO_WRAP keeps the whole encoding on one line with no inserted line breaks.
        return android.util.Base64.encodeToString(jpegBytes, android.util.Base64.NO_WRAP)
    }

    @Throws(IOException::class)
    fun encodeImageFileToBase64(filePath: String): String {
        val file = File(filePath)
        // A missing file surfaces as IllegalArgumentException, while read errors from readBytes
        // propagate as IOException.
        if (!file.exists()) {
            throw IllegalArgumentException("Image file not found: $filePath")
        }
        return encodeImageToBase64(file.readBytes())
    }

    private fun decodeSampledBitmap(originalBytes: ByteArray): Bitmap {
        // The first pass only reads the dimensions and allocates no pixel memory.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(originalBytes, 0, originalBytes.size, bounds)

        // If the dimensions could not be read, it falls back to a full-size decode, and a null
        // result becomes IllegalStateException.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return BitmapFactory.decodeByteArray(originalBytes, 0, originalBytes.size)
                ?: throw IllegalStateException("Failed to decode image")
        }

        val longestSide = maxOf(bounds.outWidth, bounds.outHeight)
        // Integer division sets the sample size. A 4000 px longest side gives 4000 / 1536 = 2, so
        // decoding is roughly halved. Anything under 3072 px gives 0 or 1, which is clamped to 1
        // (no subsampling) and leaves the final resize to scaleDown.
        val sampleSize = maxOf(1, longestSide / MAX_IMAGE_SIDE)

        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        return BitmapFactory.decodeByteArray(originalBytes, 0, originalBytes.size, options)
            ?: throw IllegalStateException("Failed to decode image")
    }

    private fun correctOrientation(bitmap: Bitmap, imageBytes: ByteArray): Bitmap {
        return try {
            // Orientation is read from the original bytes, not from the decoded bitmap.
            val exif = androidx.exifinterface.media.ExifInterface(imageBytes.inputStream())
            val orientation = exif.getAttributeInt(
                androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION,
                androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL
            )
            val matrix = Matrix()
            // Only the three rotations and the two single-axis flips are handled; every other
            // value, including normal, returns the bitmap unchanged.
            when (orientation) {
                androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_90 ->
                    matrix.postRotate(90f)
                androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_180 ->
                    matrix.postRotate(180f)
                androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_270 ->
                    matrix.postRotate(270f)
                androidx.exifinterface.media.ExifInterface.ORIENTATION_FLIP_HORIZONTAL ->
                    matrix.preScale(-1f, 1f)
                androidx.exifinterface.media.ExifInterface.ORIENTATION_FLIP_VERTICAL ->
                    matrix.preScale(1f, -1f)
                else -> return bitmap
            }
            // Applies the matrix with filtering; for 90 and 270 degrees the result has width and
            // height swapped.
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        } catch (e: Exception) {
            // Unreadable EXIF is not fatal; the unrotated bitmap is used.
            Log.w(TAG, "Could not read EXIF orientation", e)
            bitmap
        }
    }

    private fun scaleDown(bitmap: Bitmap): Bitmap {
        val longestSide = maxOf(bitmap.width, bitmap.height)
        if (longestSide <= MAX_IMAGE_SIDE) return bitmap

        // For example, 2000x1500 gives a scale of 1536 / 2000 = 0.768 and a target of 1536x1152.
        // toInt truncates, so a side can land one pixel short.
        val scale = MAX_IMAGE_SIDE.toFloat() / longestSide
        val targetW = (bitmap.width * scale).toInt()
        val targetH = (bitmap.height * scale).toInt()

        return Bitmap.createScaledBitmap(bitmap, targetW, targetH, true)
    }
}
