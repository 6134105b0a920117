package com.sydadex.fastfield.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import com.sydadex.fastfield.PhotoZoomActivity;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.MultiPhoto;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Bitmap, EXIF and photo file helpers for the capture screens and photo fields.
 * Photo files of a field live in the form's media directory as "<name><ext>" with the companions
 * "thumb_<name>.jpg", "capture_<name>.png" / "capture_<name><ext>" and "overlay_<name>.png".
 */
public class ImageUtils {
    private static final String TAG = "ImageUtils";

    // EXIF tags copied from an original photo to a re-saved copy. Orientation is not copied: the
    // pixels are rotated before saving, so the copy is always "normal".
    private static final String[] EXIF_TAGS = {
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_DATETIME_DIGITIZED,
            ExifInterface.TAG_OFFSET_TIME,
            ExifInterface.TAG_OFFSET_TIME_ORIGINAL,
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL,
            ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_F_NUMBER,
            ExifInterface.TAG_FLASH,
            ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY,
            ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_SOFTWARE,
            ExifInterface.TAG_IMAGE_DESCRIPTION,
            ExifInterface.TAG_USER_COMMENT
    };

    private static final String[] EXIF_LOCATION_TAGS = {
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP,
            ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_GPS_PROCESSING_METHOD,
            ExifInterface.TAG_GPS_IMG_DIRECTION,
            ExifInterface.TAG_GPS_IMG_DIRECTION_REF
    };

    // MARK: - Sizes

    /**
     * Converts density independent pixels to screen pixels.
     */
    public static float convertDpToPixel(float dp) {
        return dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f);
    }

    /**
     * Size in pixels of the drawable as the ImageView shows it (the view's image matrix applied),
     * or the view size when it has no drawable.
     */
    public static Point getDisplayedImageSize(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return new Point(imageView.getWidth(), imageView.getHeight());
        }

        int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        int viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        float scale = Math.min((float) viewWidth / drawable.getIntrinsicWidth(), (float) viewHeight / drawable.getIntrinsicHeight());
        if (imageView.getScaleType() == ImageView.ScaleType.MATRIX) {
            float[] values = new float[9];
            imageView.getImageMatrix().getValues(values);
            scale = values[Matrix.MSCALE_X];
        }
        return new Point(Math.round(drawable.getIntrinsicWidth() * scale), Math.round(drawable.getIntrinsicHeight() * scale));
    }

    // MARK: - Decoding

    public static Bitmap decodeSampledBitmapFromPath(String directory, String fileName, int reqWidth, int reqHeight) {
        return decodeSampledBitmapFromPath(new File(directory, fileName).getPath(), reqWidth, reqHeight);
    }

    /**
     * Decodes the file at path, sampled down to about reqWidth x reqHeight; null when the file is
     * missing or not an image.
     */
    public static Bitmap decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight) {
        if (path == null || !new File(path).exists()) {
            return null;
        }
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            options.inSampleSize = calculateImageInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError | Exception e) {
            Utilities.logError(TAG, String.format("decodeSampledBitmapFromPath: %s; %s", path, e.getMessage()));
            return null;
        }
    }

    /**
     * Decodes the full image at path (mutable, ARGB_8888 so it can be drawn on).
     */
    public static Bitmap decodeBitmapFromPath(String path) {
        if (path == null || !new File(path).exists()) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inMutable = true;
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError | Exception e) {
            Utilities.logError(TAG, String.format("decodeBitmapFromPath: %s; %s", path, e.getMessage()));
            return null;
        }
    }

    public static Bitmap decodeBitmapFromFileDescriptor(FileDescriptor fileDescriptor) {
        if (fileDescriptor == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inMutable = true;
            return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        } catch (OutOfMemoryError | Exception e) {
            Utilities.logError(TAG, String.format("decodeBitmapFromFileDescriptor: %s", e.getMessage()));
            return null;
        }
    }

    /**
     * Largest power of two that keeps both sides at or above the requested size.
     */
    public static int calculateImageInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (reqWidth > 0 && reqHeight > 0 && (height > reqHeight || width > reqWidth)) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Loads directory + fileName; the name may be given with or without a leading "/".
     */
    public static Bitmap loadImageByPath(String directory, String fileName) {
        if (directory == null || fileName == null) {
            return null;
        }
        String name = fileName.startsWith("/") ? fileName.substring(1) : fileName;
        File file = new File(directory, name);
        if (!file.exists()) {
            return null;
        }
        try {
            return BitmapFactory.decodeFile(file.getPath());
        } catch (OutOfMemoryError | Exception e) {
            Utilities.logError(TAG, String.format("loadImageByPath: %s; %s", file.getPath(), e.getMessage()));
            return null;
        }
    }

    /**
     * A form photo (file name in the form's media directory) sampled to about width x height.
     */
    public static Bitmap getScaledFormPhotoBitmap(Form form, String fileName, int width, int height) {
        if (form == null || Utilities.stringIsBlank(fileName)) {
            return null;
        }
        Bitmap bitmap = decodeSampledBitmapFromPath(form.mediaDirectory(), fileName, width, height);
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        if (scale >= 1f) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    // MARK: - Drawing

    /**
     * The overlay drawn over the base image, as one new bitmap of the base's size.
     */
    public static Bitmap flattenImages(Bitmap baseImage, Bitmap overlayImage) {
        Bitmap result = Bitmap.createBitmap(baseImage.getWidth(), baseImage.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(baseImage, 0f, 0f, null);
        if (overlayImage != null) {
            canvas.drawBitmap(overlayImage, 0f, 0f, null);
        }
        return result;
    }

    /**
     * Turns/flips the bitmap so that it shows upright for the given EXIF orientation.
     */
    public static Bitmap getRotatedBitmapImage(Bitmap bitmap, int exifOrientation) {
        Matrix matrix = new Matrix();
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return bitmap;
        }
        try {
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            return rotated;
        } catch (OutOfMemoryError e) {
            Utilities.logError(TAG, String.format("getRotatedBitmapImage: %s", e.getMessage()));
            return bitmap;
        }
    }

    /**
     * Writes the date/time (millis formatted with pattern) in the bottom right corner.
     */
    public static Bitmap addDateTimeStampToImage(Bitmap bitmap, String pattern, long utcMillis) {
        String stamp = new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(utcMillis > 0 ? utcMillis : System.currentTimeMillis()));
        return drawTextInCorner(bitmap, stamp, Paint.Align.RIGHT);
    }

    /**
     * Writes the value of the overlay field in the bottom left corner.
     */
    public static Bitmap addFieldValueToImage(Bitmap bitmap, Field field, Context context) {
        if (field == null) {
            return bitmap;
        }
        String value = Utilities.getString(field);
        if (Utilities.stringIsBlank(value)) {
            return bitmap;
        }
        return drawTextInCorner(bitmap, value, Paint.Align.LEFT);
    }

    // text sized to the image (about 1/30 of its shorter side) on a dark band along the bottom
    private static Bitmap drawTextInCorner(Bitmap bitmap, String text, Paint.Align align) {
        Bitmap mutable = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(mutable);
        float textSize = Math.max(12f, Math.min(mutable.getWidth(), mutable.getHeight()) / 30f);
        float margin = textSize / 2f;

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(align);
        textPaint.setShadowLayer(2f, 1f, 1f, Color.BLACK);

        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        float textWidth = textPaint.measureText(text);
        float baseline = mutable.getHeight() - margin;
        float x = align == Paint.Align.RIGHT ? mutable.getWidth() - margin : margin;

        Paint bandPaint = new Paint();
        bandPaint.setColor(Color.argb(110, 0, 0, 0));
        float left = align == Paint.Align.RIGHT ? x - textWidth - margin / 2f : x - margin / 2f;
        canvas.drawRect(left, baseline - bounds.height() - margin / 2f, left + textWidth + margin, baseline + margin / 2f, bandPaint);
        canvas.drawText(text, x, baseline, textPaint);
        return mutable;
    }

    /**
     * The drawable as a bitmap (times scale) with text centred across it, at 1/verticalDivisor of
     * its height (map pins: the number sits in the head of the pin).
     */
    public static Bitmap writeTextOnDrawable(Context context, int drawableId, String text, float textSizeDp, int verticalDivisor, float scale) {
        Bitmap source = BitmapFactory.decodeResource(context.getResources(), drawableId);
        if (source == null) {
            source = Bitmap.createBitmap(Math.round(convertDpToPixel(32f)), Math.round(convertDpToPixel(40f)), Bitmap.Config.ARGB_8888);
            source.eraseColor(Color.RED);
        }
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap bitmap = Bitmap.createScaledBitmap(source, width, height, true).copy(Bitmap.Config.ARGB_8888, true);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(convertDpToPixel(textSizeDp));

        Rect textRect = new Rect();
        paint.getTextBounds(text, 0, text.length(), textRect);
        // shrink the text when it is wider than the drawable
        if (textRect.width() >= bitmap.getWidth() - 4) {
            paint.setTextSize(convertDpToPixel(textSizeDp) * (bitmap.getWidth() - 4) / (float) Math.max(1, textRect.width()));
            paint.getTextBounds(text, 0, text.length(), textRect);
        }

        Canvas canvas = new Canvas(bitmap);
        int divisor = verticalDivisor > 0 ? verticalDivisor : 2;
        float x = bitmap.getWidth() / 2f;
        float y = bitmap.getHeight() / (float) divisor + textRect.height() / 2f;
        canvas.drawText(text, x, y, paint);
        return bitmap;
    }

    // MARK: - Saving

    /**
     * Saves the bitmap, longest side at most maxDimension, in the format of the photo quality:
     * "png" gives "<name>.png", any jpg quality gives "<name>.jpg" (low/med/high compression).
     * A name already ending in an image extension is used as is.
     */
    public static void saveImage(Bitmap bitmap, int maxDimension, String fileName, String directory, String photoQuality) {
        String quality = photoQuality != null ? photoQuality.toLowerCase(Locale.US) : "jpgmed";
        boolean png = quality.equals("png");
        String name = fileName;
        if (!fileName.toLowerCase(Locale.US).matches(".*\\.(jpg|jpeg|png)$")) {
            name = fileName + (png ? ".png" : ".jpg");
        }
        int jpegQuality;
        if (quality.contains("low")) {
            jpegQuality = 50;
        } else if (quality.contains("high")) {
            jpegQuality = 95;
        } else {
            jpegQuality = 75;
        }
        Bitmap scaled = scaleToMax(bitmap, maxDimension);
        writeBitmap(scaled, new File(directory, name), png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, jpegQuality);
    }

    /** Saves "<fileName>.jpg" at full size. */
    public static void saveImageJPEG(Bitmap bitmap, String fileName, String directory, int quality) {
        writeBitmap(bitmap, new File(directory, fileName + ".jpg"), Bitmap.CompressFormat.JPEG, quality);
    }

    /** Saves "<fileName>.jpg" with the longest side at most maxDimension. */
    public static void saveImageJPEG(Bitmap bitmap, int maxDimension, String fileName, String directory, int quality) {
        writeBitmap(scaleToMax(bitmap, maxDimension), new File(directory, fileName + ".jpg"), Bitmap.CompressFormat.JPEG, quality);
    }

    /** Saves "<fileName>.jpg" scaled to width x height. */
    public static void saveImageJPEG(Bitmap bitmap, int width, int height, String fileName, String directory, int quality) {
        writeBitmap(scaleTo(bitmap, width, height), new File(directory, fileName + ".jpg"), Bitmap.CompressFormat.JPEG, quality);
    }

    /** Saves "<fileName>.png" with the longest side at most maxDimension. */
    public static void saveImagePNG(Bitmap bitmap, int maxDimension, String fileName, String directory) {
        writeBitmap(scaleToMax(bitmap, maxDimension), new File(directory, fileName + ".png"), Bitmap.CompressFormat.PNG, 100);
    }

    /** Saves "<fileName>.png" scaled to width x height. */
    public static void saveImagePNG(Bitmap bitmap, int width, int height, String fileName, String directory) {
        writeBitmap(scaleTo(bitmap, width, height), new File(directory, fileName + ".png"), Bitmap.CompressFormat.PNG, 100);
    }

    private static Bitmap scaleToMax(Bitmap bitmap, int maxDimension) {
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (maxDimension <= 0 || longest <= maxDimension) {
            return bitmap;
        }
        float ratio = (float) maxDimension / longest;
        return scaleTo(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)), Math.max(1, Math.round(bitmap.getHeight() * ratio)));
    }

    private static Bitmap scaleTo(Bitmap bitmap, int width, int height) {
        if (width <= 0 || height <= 0 || (bitmap.getWidth() == width && bitmap.getHeight() == height)) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private static void writeBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null) {
            Utilities.logError(TAG, String.format("writeBitmap: no bitmap for %s", file.getName()));
            return;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, quality, out);
            out.flush();
        } catch (IOException e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("writeBitmap: %s; %s", file.getName(), e.getMessage()));
        }
    }

    // MARK: - EXIF

    /**
     * Copies the original photo's EXIF tags to the re-saved file's (caller saves the target).
     * With skipLocation the GPS tags are left out.
     */
    public static void copyExif(ExifInterface target, ExifInterface source, boolean skipLocation) {
        if (target == null || source == null) {
            return;
        }
        for (String tag : EXIF_TAGS) {
            String value = source.getAttribute(tag);
            if (value != null) {
                target.setAttribute(tag, value);
            }
        }
        if (!skipLocation) {
            for (String tag : EXIF_LOCATION_TAGS) {
                String value = source.getAttribute(tag);
                if (value != null) {
                    target.setAttribute(tag, value);
                }
            }
        }
        target.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
    }

    public static boolean exifIsMissingLocation(ExifInterface exif) {
        return exif == null || exif.getLatLong() == null;
    }

    /**
     * Writes the device's current location into the EXIF of the photo at path (other tags copied
     * from oldExif when given). False when no location is known or the file cannot be written.
     */
    public static boolean MarkGeoTagImage(String imagePath, Context context, ExifInterface oldExif) {
        if (!Utilities.permissionLocation(context)) {
            return false;
        }
        Location location = GlobalState.getInstance().getLocation();
        if (location == null) {
            Utilities.logInfo(TAG, "MarkGeoTagImage: no location available");
            return false;
        }
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            if (oldExif != null) {
                copyExif(exif, oldExif, true);
            }
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, GPS.convert(location.getLatitude()));
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, GPS.latitudeRef(location.getLatitude()));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, GPS.convert(location.getLongitude()));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, GPS.longitudeRef(location.getLongitude()));
            if (location.hasAltitude()) {
                exif.setAltitude(location.getAltitude());
            }
            String now = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date());
            if (exif.getAttribute(ExifInterface.TAG_DATETIME) == null) {
                exif.setAttribute(ExifInterface.TAG_DATETIME, now);
            }
            if (exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) == null) {
                exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, now);
            }
            exif.saveAttributes();
            return true;
        } catch (IOException e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("MarkGeoTagImage: %s; %s", imagePath, e.getMessage()));
            return false;
        }
    }

    // MARK: - Form photo files

    /**
     * The file name (with extension) of a photo field's value: the single value, or the photo at
     * position for a multi-photo field. Null when there is none.
     */
    @SuppressWarnings("unchecked")
    public static String getPhotoFieldFileNameWithExt(Field field, int position) {
        if (field == null || field.getValue() == null) {
            return null;
        }
        Object value = field.getValue();
        if (FieldType.MULTI_PHOTO_PICKER.equals(field.getFieldType()) && value instanceof ArrayList) {
            ArrayList<MultiPhoto> photos = (ArrayList<MultiPhoto>) value;
            if (position < 0 || position >= photos.size() || photos.get(position) == null) {
                return null;
            }
            return photos.get(position).getPhoto();
        }
        return value.toString();
    }

    /**
     * Deletes the files of the field's photo (position for multi-photo fields) from the form's
     * media directory; the field value itself is left to the caller.
     */
    public static void deleteFormFieldPhoto(Form form, Field field, int position) {
        deleteFormFieldPhoto(form, getPhotoFieldFileNameWithExt(field, position));
    }

    /**
     * Deletes "<name><ext>" and its thumb_, capture_ and overlay_ companions from the form's media
     * directory.
     */
    public static void deleteFormFieldPhoto(Form form, String fileNameWithExt) {
        if (form == null || Utilities.stringIsBlank(fileNameWithExt)) {
            return;
        }
        String directory = form.mediaDirectory();
        String nameNoExt = fileNameWithExt.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$|(?i)\\.png$", "");
        String[] names = {
                fileNameWithExt,
                String.format("thumb_%s.jpg", nameNoExt),
                String.format("capture_%s", fileNameWithExt),
                String.format("capture_%s.png", nameNoExt),
                String.format("overlay_%s.png", nameNoExt)
        };
        for (String name : names) {
            File file = new File(directory, name);
            if (file.exists() && !file.delete()) {
                Utilities.logError(TAG, String.format("deleteFormFieldPhoto: could not delete %s", name));
            }
        }
    }

    // MARK: - Viewer

    /**
     * Opens the photo directory/fileName in the zoomable photo viewer.
     */
    public static void viewImage(Activity activity, String directory, String fileName) {
        if (activity == null || Utilities.stringIsBlank(fileName)) {
            return;
        }
        String name = fileName.startsWith("/") ? fileName.substring(1) : fileName;
        Intent intent = new Intent(activity, PhotoZoomActivity.class);
        intent.putExtra(PhotoZoomActivity.EXTRA_PHOTO_PATH, new File(directory, name).getPath());
        activity.startActivity(intent);
    }
}
