package com.sydadex.fastfield.utility;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.SettingsActivity;
import com.sydadex.fastfield.StartActivity;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.enums.NetworkType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;
import org.owasp.encoder.Encode;

/**
 * Static utility methods for performing configuration tasks on a View and exposes utility methods such
 * as determining whether connectivity is available.
 */
public class Utilities {
    private static final String TAG = Utilities.class.getSimpleName();

    /**
     * Placeholder for an escaped quote (backslash then quote) while removeUnquotedWhiteSpaces
     * splits on quotes. Any input that already contains this exact text comes out as an escaped
     * quote.
     */
    private final static String ESCAPED_QUOTE = "&#92;&#34;";

    /** Default colors. */
    private final static String DEFAULT_BACKGROUND_COLOR = "#ffffff";
    private final static String DEFAULT_FONT_COLOR = "#000000";
    private final static String DEFAULT_FONT_COLOR_DISABLED = "#bbbbbb";

    /**
     * Determines if an pre-existing SSO url exists in shared preferences.
     */
    public static boolean singleSignOnUrlExists() {
        // A URL saved in preferences wins; the app default is checked only when none is saved.
        String ssoUrl = GlobalState.getInstance().getSharedPreferences().getString("ssoUrl", null);
        if (!stringIsBlank(ssoUrl)) {
            return true;
        }

        // check for the app default SSO url
        ssoUrl = GlobalState.getInstance().getAppDefaultSingleSignOnUrl();
        return !stringIsBlank(ssoUrl);
    }

    /**
     * Checks to see if the passed in mediaId is actually cached on disk.
     */
    public static boolean isCached(String mediaId, FieldType ft) {
        // Building the cache path creates the cache directory as a side effect. Only document
        // viewers and inline photos are looked up; other field types always return false.
        if (ft.equals(FieldType.DOCUMENT_VIEWER)) {
            String mediaCacheDir = getDownloadCacheStorageDirectory();
            return fileExists(mediaCacheDir, mediaId);
        } else if (ft.equals(FieldType.INLINE_PHOTO)) {
            String mediaCacheDir = getInlinePhotosCacheStorageDirectory();
            return fileExists(mediaCacheDir, mediaId);
        }
        return false;
    }

    /**
     * Shows a soft keyboard for the given View and ensures the view has focus.
     */
    public static void showSoftKeyboard(Activity activity, View view)
    {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        if (view != null) {
            // The keyboard is requested only if the view actually took focus, so a non-focusable
            // view gets none.
            if (view.requestFocus()) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * Returns true if the build is white labeled, false otherwise
     */
    public static boolean isWhiteLabel() {
        return GlobalState.getInstance().isWhiteLabel();
    }

    /**
     * Hides the on screen keyboard
     * @param activity
     */
    public static void hideKeyBoard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus is null when nothing has focus. The resulting exception is
            // swallowed, so the call does nothing.
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            // Do not blow up for errors in this method
        }
    }
    public static void hideKeyBoard(Activity activity, View view) {
        if (view != null) {
            try {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {
                // Do not blow up for errors in this method
            }
        }
    }

    /**
     * Check if soft keyboard is currently showing
     *
     * @param rootView {@link View} rootView
     * @return {@link Boolean} true if soft keyboard is visible false otherwise
     */
    public static boolean isKeyboardShowing(View rootView) {
        if (rootView == null) {
            return false;
        }
        
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
        // The part of the root view hidden below the visible frame is taken as the keyboard. Only
        // more than 128dp counts, which is 352px at density 2.75; smaller gaps read as no
        // keyboard.
        int keypadHeight = rootView.getBottom() - r.bottom;
        return keypadHeight > (dm.density * 128);
    }

    /**
     * Determines if the user has ever logged in to the application
     * @return true if the user has never logged in before, false otherwise
     */
    public static boolean isNeverLoggedIn() {
        return stringIsBlank(GlobalState.getInstance().getCurrentUserName());
    }

    /**
     * Removes duplicate values from a DataSource list, keeping the original order
     */
    public static ArrayList<DataSource> removeDataSourceDuplicates(List<DataSource> arWithDuplicates) {
        // Duplicates are decided by DataSource's equals and hashCode, and the first occurrence
        // keeps its position.
        LinkedHashSet<DataSource> linkedHashSet = new LinkedHashSet<>(arWithDuplicates);
        return new ArrayList<>(linkedHashSet);
    }

    /**
     * Sorts the caller's list in place, so the original order is lost, then removes later copies
     * of equal neighbours; the list must be modifiable. For example, ["b","a","b"] becomes
     * ["a","b"].
     */
    public static void removeDuplicates(List<String> dataList) {
        Collections.sort(dataList);
        String previous = null;
        Iterator<String> i = dataList.iterator();
        while (i.hasNext()) {
            String current = i.next();
            if (current.equals(previous)) {
                i.remove();
            } else {
                previous = current;
            }
        }
    }

    /**
     * Only String, ArrayList, Double, Boolean, Integer and Float are rendered. Null, Long and any
     * other List type give an empty string.
     */
    public static String commaDelimitedList(Object o) {
        if (o instanceof String) {
            return ((String) o);
        } else if (o instanceof ArrayList) {
            return commaDelimitedStrList((ArrayList) o);
        } else if (o instanceof Double) {
            return o.toString();
        } else if (o instanceof Boolean) {
            return o.toString();
        } else if (o instanceof Integer) {
            return o.toString();
        } else if (o instanceof Float) {
            return o.toString();
        }

        return "";
    }

    /**
     * True only for a value that is an empty List. Null, non-list values and errors all give
     * false.
     */
    public static Boolean emptyArray(Field field) {
        try {
            if (field.getValue() != null && field.getValue() instanceof List) {
                return  ((List) field.getValue()).isEmpty();
            }
        } catch (Exception e) {
            // Do nothing
        }
        return false;
    }

    /**
     * Blank values, and numeric types other than Double, Integer and Float such as Long, come back
     * as an empty string.
     */
    public static String getString(Field field) {
        try {
            if (!stringIsBlank(field.getValue())) {
                if (field.getValue() instanceof String) {
                    return ((String) field.getValue());
                } else if (field.getValue() instanceof Double) {
                    return field.getValue().toString();
                } else if (field.getValue() instanceof Boolean) {
                    return field.getValue().toString();
                } else if (field.getValue() instanceof Integer) {
                    return field.getValue().toString();
                } else if (field.getValue() instanceof Float) {
                    return field.getValue().toString();
                }
            }
        } catch (Exception e) {
            return "";
        }

        return "";
    }

    private static String commaDelimitedStrList(ArrayList<String> al) {
        StringBuilder s = new StringBuilder();
        for (String str : al) {
            s.append(str).append(",");
        }

        // Every element is followed by a comma, so the last comma is cut off when the list has
        // entries: ["a","b"] builds "a,b," and returns "a,b".
        String ret = s.toString();
        int alSize = al.size();
        if (alSize > 0) {
            return ret.substring(0, ret.length() - 1);
        } else {
            return ret;
        }
    }

    /**
     * Removes whitespaces from the passed in String UNLESS the whitespace
     * exists inside quotation.
     */
    public static String removeUnquotedWhiteSpaces(String value) {
        StringBuilder returnValue = new StringBuilder();
        // Escaped quotes are swapped for the placeholder first, so they neither split the string
        // nor toggle the quoted state.
        String[] valueArray = value
                .replaceAll("\\\\\\\"", ESCAPED_QUOTE)
                .split("\"");
        // Split pieces alternate between unquoted and quoted, starting unquoted, so even positions
        // counted from 1 were inside quotes. For example, a b "c d" e becomes ab"c d"e.
        int i = 1;
        for (String spacedString : valueArray) {
            if (i % 2 == 0) {
                returnValue
                        .append("\"")
                        .append(spacedString)
                        .append("\"");
            } else {
                returnValue.append(spacedString.replaceAll("\\s+",""));
            }
            i++;
        }

        return returnValue.toString().replaceAll(ESCAPED_QUOTE, "\\\\\"");
    }

    /**
     * extraText follows every element, including the last, while the delimiter goes only between
     * elements: ["a","b"] with "!" and ";" gives "a!;b!".
     */
    public static String separatedList(List<String> list, String extraText, String delimiter) {
        StringBuilder sb = new StringBuilder();

        String loopDelimiter = "";
        for (String s : list) {
            sb.append(loopDelimiter)
                    .append(s)
                    .append(extraText);

            loopDelimiter = delimiter;
        }

        return sb.toString();
    }

    /**
     * Creates a comma-separated string from values in a List
     * @param list the list of strings
     * @return a comma-separated string from values in a List
     */
    public static String commaSeparatedList(List<String> list) {
        StringBuilder sb = new StringBuilder();
        if (list != null && list.size() > 0) {
            String loopDelimiter = "";
            for (String s : list) {
                // Null entries are skipped without leaving an empty slot, so ["a",null,"b"] gives
                // "a,b". csvFromList keeps the slot instead.
                if (s != null) {
                    sb.append(loopDelimiter).append(s);
                    loopDelimiter = ",";
                }
            }
        }

        return sb.toString();
    }

    /**
     * Creates a delimited string from values in a List
     * @param list the list of strings
     * @param delimiter the delimiter to place between values
     * @return a delimited string from values in a List
     */
    public static String separatedList(List<String> list, String delimiter) {
        StringBuilder sb = new StringBuilder();
        if (list != null && list.size() > 0) {
            String loopDelimiter = "";
            for (String s : list) {
                // Null entries are skipped entirely, so no doubled delimiter appears in their
                // place.
                if (s != null) {
                    sb.append(loopDelimiter).append(s);
                    loopDelimiter = delimiter;
                }
            }
        }

        return sb.toString();
    }

    /**
     * Does not close src; the caller owns it. On failure, the error is logged and the count of
     * bytes written so far is returned, with a partial dst left in place.
     */
    public static int copy(InputStream src, File dst) {
        int numBytesCopied = 0;
        try (OutputStream out = new FileOutputStream(dst)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = src.read(buf)) > -1) {
                out.write(buf, 0, len);
                numBytesCopied += len;
            }
        } catch (Exception e) {
            logException(e);
            return numBytesCopied;
        }
        return numBytesCopied;
    }

    /**
     * Moves a file by renaming it and returns a boolean to indicate success or failure
     *
     * @param src the source file
     * @param destination the destination file
     * @return true if successful, false otherwise
     */
    public static boolean moveFile(File src, File destination) {
        if (src != null && destination != null && src.exists()) {
            try {
                // renameTo does not copy data, so a move between different storage volumes returns
                // false.
                boolean success = src.renameTo(destination);
                return success;
            } catch (Exception e) {
                logError(TAG, String.format("moveFile: %s", e.getMessage()));
                return false;
            }
        }

        return false;
    }

    /**
     * Copies a file to the local file system
     *
     * @param src the source file
     * @param dst the android file system (File) to copy to
     * @throws IOException if an error occurs
     */
    public static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Writes the contents of the given {@link InputStream} to a local file.
     *
     * @param in the {@link InputStream} to write
     * @param dst the android file system (File) to copy to
     * @throws IOException if an error occurs
     */
    public static void copyFile(InputStream in, File dst) throws IOException {
        try (OutputStream out = new FileOutputStream(dst)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            // in is closed only after a complete copy. If reading or writing throws, the caller
            // still has to close it.
            in.close();
        }
    }

    /**
     * Copies a file to the local file system
     *
     * @param in the source file
     * @param out the destination
     * @throws IOException if an error occurs
     */
    public static void copyFile(File in, Uri out) throws IOException {
        ContentResolver cr = GlobalState.getInstance().getApplicationContext().getContentResolver();
        try (InputStream inChannel = new FileInputStream(in);
             OutputStream outStream = cr.openOutputStream(out)) {

            // openOutputStream can return null. Try-with-resources skips closing a null resource,
            // so this returns without copying and without an error.
            if (outStream == null) {
                return;
            }

            byte[] buf = new byte[1024];
            int len;
            while ((len = inChannel.read(buf)) > 0) {
                outStream.write(buf, 0, len);
            }
        }
    }

    // Copies a source the the destination and closes the destination once done
    //
    // @param src      the source file to copy
    // @param dst      the FileOutputStream destination to copy to
    // @throws IOException
    public static void copyFile(File src, FileOutputStream dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                dst.write(buf, 0, len);
            }

            // dst is closed only after a successful copy. On an exception it stays open, and the
            // caller must close it.
            dst.close();
        }
    }

    public static Double retrieveMemoryFieldNumeric(Context context, int formId, String fieldName) {
        try {
            // The key is userId_formId_fieldName, so user 42, form 7 and field "qty" give
            // "42_7_qty". The save, clear and retrieve methods all build the same key, so
            // remembered values are kept per user.
            String id = String.format("%s_%s_%s", GlobalState.getInstance().getCurrentUserId(), formId, fieldName);
            logInfo("retrieveMemoryFieldNumeric", id);
            SharedPreferences sp = GlobalState.getInstance().getSharedPreferences();
            if (sp.contains(id)) {
                // The value is stored as a float. Going through Float.toString gives the shortest
                // decimal for that float, so a stored 0.1 reads back as 0.1 rather than
                // 0.10000000149011612.
                double value = Double.parseDouble(Float.toString(sp.getFloat(id, 0)));
                return value;
            }
        } catch (Exception e) {
            logException(e);
            logError("Utilities:retrieveMemoryFieldNumeric", e.getMessage());
        }

        return null;
    }

    public static String retrieveMemoryFieldAlpha(Context context, int formId, String fieldName) {
        try {
            String id = String.format("%s_%s_%s", GlobalState.getInstance().getCurrentUserId(), formId, fieldName);
            logInfo("retrieveMemoryFieldAlpha", id);
            SharedPreferences sp = GlobalState.getInstance().getSharedPreferences();
            if (sp.contains(id))
                return sp.getString(id, null);
        } catch (Exception e) {
            logException(e);
            logError("Utilities:retrieveMemoryFieldAlpha", e.getMessage());
        }

        return null;
    }

    public static ArrayList<DataSource> retrieveMemoryFieldListPicker(Context context, int formId, String fieldName, Field field) {
        try {
            String id = String.format("%s_%s_%s", GlobalState.getInstance().getCurrentUserId(), formId, fieldName);
            logInfo("retrieveMemoryFieldAlpha", id);
            SharedPreferences sp = GlobalState.getInstance().getSharedPreferences();
            if (sp.contains(id)) {
                String json = sp.getString(id, null);
                if (json != null) {
                    Gson gson = new Gson();

                    try {
                        // Gson builds an ArrayList for a Collection type, which matches the
                        // declared return type. A value saved as a plain string array fails here
                        // and is handled in the catch below.
                        return gson.fromJson(json, new TypeToken<Collection<DataSource>>(){}.getType());
                    } catch (JsonSyntaxException e) {
                        ArrayList<String> stringList = gson.fromJson(json, new TypeToken<Collection<String>>(){}.getType());
                        // An empty or null string list falls through, and the method then returns
                        // null.
                        if (stringList != null && stringList.size() > 0) {
                            ArrayList<DataSource> datasourceList = new ArrayList<>();
                            for (String val : stringList) {
                                // The field's data source is loaded only while it is empty. Once
                                // filled, later iterations skip the load.
                                if ((field.getDataSource() == null || field.getDataSource().size() == 0) && field.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER)) {
                                    field.setDataSource(new LibraryUtils().getDataSources(field.getListId()));
                                }

                                if ((field.getDataSource() == null || field.getDataSource().size() == 0) &&  field.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {
                                    field.setDataSource(new LibraryUtils().getLookupListDataSources(field));
                                }

                                // Find the key for this datasource
                                for (DataSource ds : field.getDataSource()) {
                                    if (ds.getValue().equalsIgnoreCase(val)) {
                                        datasourceList.add(ds);
                                        break;
                                    }
                                }
                            }

                            return datasourceList;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logException(e);
            logError("Utilities:retrieveMemoryFieldListPicker", e.getMessage());
        }

        return null;
    }

    public static void clearMemoryField(Context context, int formId, String fieldName) {
        String id = String.format("%s_%s_%s", GlobalState.getInstance().getCurrentUserId(), formId, fieldName);
        SharedPreferences sp = GlobalState.getInstance().getSharedPreferences();
        SharedPreferences.Editor edit = sp.edit();
        edit.remove(id);
        // apply() updates the in-memory preferences at once and writes them to disk
        // asynchronously.
        edit.apply();
    }

    public static void saveMemoryFieldNumeric(Context context, int formId, String fieldName, Double value) {
        String id = String.format("%s_%s_%s", GlobalState.getInstance().getCurrentUserId(), formId, fieldName);
        logInfo("saveMemoryFieldNumeric", id);
        SharedPreferences sp = GlobalState.getInstance().getSharedPreferences();
        SharedPreferences.Editor edit = sp.edit();
        // The value is narrowed to float, so only about 7 significant digits survive. For example,
        // 123456789.0 reads back as 123456792.0.
        edit.putFloat(id, value.floatValue());
        edit.apply();
    }

    public static void saveMemoryFieldAlpha(Context context, int formId, String fieldName, String value) {
        String id = String.format("%s_%s_%s", GlobalState.getInstance().getCurrentUserId(), formId, fieldName);
        logInfo("saveMemoryFieldAlpha", id);
        SharedPreferences sp = GlobalState.getInstance().getSharedPreferences();
        SharedPreferences.Editor edit = sp.edit();
        // A null value removes the key, so retrieveMemoryFieldAlpha then returns null.
        if (value != null)
            edit.putString(id, value);
        else
            edit.remove(id);
        edit.apply();
    }

    public static void saveMemoryFieldListPicker(Context context, int formId, String fieldName, List<DataSource> value) {
        String id = String.format("%s_%s_%s", GlobalState.getInstance().getCurrentUserId(), formId, fieldName);
        logInfo("saveMemoryFieldListPicker", id);
        SharedPreferences sp = GlobalState.getInstance().getSharedPreferences();
        SharedPreferences.Editor edit = sp.edit();
        if (value != null) {
            Gson gson = new Gson();
            // Saved as a JSON array of DataSource objects, which is the form
            // retrieveMemoryFieldListPicker tries first.
            String json = gson.toJson(value);
            edit.putString(id, json);
        } else
            edit.remove(id);
        edit.apply();
    }

    public static String retrieveDataPostOverrideUrl() {
        // Keyed by the current user id only, for example "42_postOverrideUrl", so the override
        // applies to all of that user's forms.
        String id = String.format("%s_postOverrideUrl", GlobalState.getInstance().getCurrentUserId());
        SharedPreferences sp = GlobalState.getInstance().getSharedPreferences();
        if (sp.contains(id)) {
            return sp.getString(id, null);
        }
        return null;
    }

    public static String retrieveMediaPostOverrideUrl() {
        String id = String.format("%s_mediaPostOverrideUrl", GlobalState.getInstance().getCurrentUserId());
        SharedPreferences sp = GlobalState.getInstance().getSharedPreferences();
        if (sp.contains(id)) {
            return sp.getString(id, null);
        }
        return null;
    }

    public static void saveDataPostOverrideUrl(Context context, String value) {
        String id = String.format("%s_postOverrideUrl", GlobalState.getInstance().getCurrentUserId());
        SharedPreferences sp = GlobalState.getInstance().getSharedPreferences();
        SharedPreferences.Editor edit = sp.edit();
        // A blank value clears the override instead of storing whitespace.
        if (!stringIsBlank(value))
            edit.putString(id, value);
        else {
            if (sp.contains(id)) {
                edit.remove(id);
            }
        }

        edit.apply();
    }

    public static void saveMediaPostOverrideUrl(Context context, String value) {
        String id = String.format("%s_mediaPostOverrideUrl", GlobalState.getInstance().getCurrentUserId());
        SharedPreferences sp = GlobalState.getInstance().getSharedPreferences();
        SharedPreferences.Editor edit = sp.edit();
        if (!stringIsBlank(value))
            edit.putString(id, value);
        else {
            if (sp.contains(id)) {
                edit.remove(id);
            }
        }

        edit.apply();
    }

    /**
     * Builds an https base URL from the host of the passed in URL.  The string returned
     * will end with a forward slash
     * @param url full URL to extract the base URL from
     * @return the https base URL, or null if the URL is blank or malformed
     */
    public static String extractHttpsBaseUrl(final String url) {
        String sslBaseUrl = null;
        if (!stringIsBlank(url)) {
            URL urlObj = null;
            try {
                urlObj = new URL(url);
            } catch (MalformedURLException e) {
                logError(TAG, String.format("extractSslBaseUrl: Error extracting base URL from %s; Error: %s", url, e.getMessage()));
            }

            if (urlObj != null) {
                // Only the host is kept. Scheme, port, user info, path and query are dropped, so
                // an http URL on port 8080 becomes https on the default port.
                sslBaseUrl = String.format("https://%s/", urlObj.getHost());
            }
        }

        return sslBaseUrl;
    }

    /**
     * Deletes the folder and all of it's contents
     */
    public static void deleteDirectory(File dir) {
        // A non-directory argument is left alone. Failed deletions are ignored, so a directory
        // that keeps an undeletable child is itself left behind.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) {
                    File f = new File(dir, child);
                    if (f.isDirectory()) {
                        deleteDirectory(f);
                        f.delete();
                    } else {
                        f.delete();
                    }
                }
            }
            dir.delete();
        }
    }

    public static void deleteFile(String fileName) {
        if (fileName != null) {
            try {
                File f = new File(fileName);
                // Directories are never removed here; deleteDirectory handles those.
                if (!f.isDirectory()) {
                    f.delete();
                }
            } catch (Exception e) {
                logError(TAG, String.format("deleteFile() error: %s", e.getMessage()));
            }
        }
    }

    public static Calendar parse8601DateString(String datestring) {
        // The string must carry an offset such as Z or +02:00. Otherwise OffsetDateTime.parse
        // throws DateTimeParseException, which is not caught here.
        OffsetDateTime ot = OffsetDateTime.parse(datestring);
        return GregorianCalendar.from(ot.toZonedDateTime());
    }

    public static long parse8601DateStringAsMillis(String datestring) {
        // Same offset requirement as parse8601DateString; a parse error propagates to the caller.
        OffsetDateTime ot = OffsetDateTime.parse(datestring);

        return ot.toInstant().toEpochMilli();
    }

    /**
     * Returns a date formatted using the account's date format given the incoming date string from the server
     * @param date - date string from the server in ISO-8601 format
     * @param includeTime if true time should be appended to the return date format
     * @return - a date string formatted using the account's date format
     */
    public static String getAccountDateFormatFromDateString(String date, boolean includeTime) {
        String ret;
        // Offset strings are first converted to the device zone. Anything else must already be
        // yyyy-MM-dd HH:mm:ss, or formatting falls back.
        if (isOffsetDateTimeString(date)) {
            //ISO-8601
            String dbDateString = offsetDateTimeStringToDbFormatString(date, true);
            ret = getFormattedDateFromDbFormatDateString(dbDateString, GlobalState.getInstance().getDefaultDateFormat(), includeTime);
        } else {
            //assume already in database format
            ret = getFormattedDateFromDbFormatDateString(date, GlobalState.getInstance().getDefaultDateFormat(), includeTime);
        }

        return ret;
    }

    public static String getAccountDateFormatIsoDateString(String date, boolean includeTime, boolean toLocalZone) {
        String ret;
        // Unlike getAccountDateFormatFromDateString, a non-offset input is returned unchanged
        // rather than formatted.
        if (isOffsetDateTimeString(date)) {
            //ISO-8601
            String dbDateString = offsetDateTimeStringToDbFormatString(date, toLocalZone);
            ret = getFormattedDateFromDbFormatDateString(dbDateString, GlobalState.getInstance().getDefaultDateFormat(), includeTime);
        } else {
            //assume already in database format
            ret = date;
        }

        return ret;
    }

    public static String getFormattedDateFromDbFormatDateString(String dbDate, String outPattern, boolean includeTime) {
        if (includeTime) {
            // Appends a 12-hour time after the account's date part, so 14:07:00 is shown as 2:07
            // PM.
            outPattern = outPattern + " h:mm a";
        }

        TemporalAccessor accessor = null;
        try {
            // dbDate must be exactly yyyy-MM-dd HH:mm:ss. Fractional seconds or a T separator fail
            // here and go to the fallback.
            accessor = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").parse(dbDate);
            return DateTimeFormatter.ofPattern(outPattern).format(LocalDateTime.from(accessor));
        } catch (Exception e) {
            logError(TAG, String.format("getAccountDateFormatFromDbDateString - Error converting date string '%s', outFormat: %s, Error: %s. Will try default device format.", dbDate, outPattern, e.getMessage()));

            // Formatting with the account's date format failed, fall back to the device's localized short format
            try {
                DateTimeFormatter myLocaleDateFormat = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withLocale(new Locale("de"));
                if (includeTime) {
                    myLocaleDateFormat = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT);
                } else {
                    myLocaleDateFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT);
                }

                return myLocaleDateFormat.format(LocalDateTime.from(accessor));
            } catch (Exception ce) {
                logError(TAG, String.format("getAccountDateFormatFromDbDateString - 2nd attempt with current Locale failed. input string: %s, Error: %s", dbDate, ce.getMessage()));
            }

            // Last ditch attempt has failed, just return the raw database datetime
            return dbDate;
        }
    }

    public static String offsetDateTimeStringToDbFormatString(String date, boolean toLocalZone) {
        // With a zone on the formatter, the instant is shifted into that zone: 10:00:00+02:00
        // prints as 08:00:00 on a device in UTC. Without it, the wall time in the string's own
        // offset is printed, 10:00:00. The offset itself never appears in the output.
        DateTimeFormatter dbFormat = toLocalZone ? DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault()) : DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        OffsetDateTime odt = OffsetDateTime.parse(date);

        return odt.format(dbFormat);
    }

    /**
     * Determines if a given String is in "offset date-time" format
     * @param s string to test as an offset date-time
     * @return true if string is offset date-time and false otherwise
     */
    public static boolean isOffsetDateTimeString(String s) {
        if (!stringIsBlank(s)) {
            try {
                // Parsing needs the ISO T separator and an offset, so a database string in
                // yyyy-MM-dd HH:mm:ss form returns false. This is how the date helpers tell the
                // two formats apart.
                OffsetDateTime.parse(s);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Returns the number of days until a due date arrives as a String
     *
     * @param dateStr the due date string
     * @return number of days until due if dateStr can be parsed into a date or 0 otherwise
     */
    public static String getDueDayCount(String dateStr) {
        try {
            ZonedDateTime due, now;
            if (isOffsetDateTimeString(dateStr)) {
                // The string's own offset is kept, so the due date is the calendar date at that
                // offset. A due time of 23:30 at -05:00 counts on that day, even though it is
                // already the next day in UTC.
                due = ZonedDateTime.from(OffsetDateTime.parse(dateStr));
            } else {
                // Database strings carry no zone and are read as UTC.
                due = ZonedDateTime.of(LocalDateTime.from(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").parse(dateStr)), ZoneId.of("Z"));
            }

            // Both sides are cut to midnight in the same zone, so only calendar dates are
            // compared, and now uses the device's local date. Due tomorrow gives "1" and due
            // yesterday gives "-1".
            now = ZonedDateTime.now().toLocalDate().atStartOfDay(ZoneId.of("Z"));
            due = due.toLocalDate().atStartOfDay(ZoneId.of("Z"));

            return String.valueOf(ChronoUnit.DAYS.between(now, due));
        } catch (Exception e) {
            logError(TAG, String.format("getDueDayCount, error: %s", e.getMessage()));
        }

        // Parse failures also give "0", which looks the same as due today.
        return "0";
    }

    /**
     * Checks if the passed in date (must be of format yyyy-MM-dd HH:mm:ss) is in the past
     * @param dbDateStr the date to compare to now
     * @return true if dbDateStr represents a date before the current date
     */
    public static boolean isDbDateStringBeforeToday(String dbDateStr) {
        try {
            // The input is read as UTC but compared against midnight in the device zone.
            // Unparsable input gives false.
            ZonedDateTime dateArg = ZonedDateTime.of(LocalDateTime.from(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").parse(dbDateStr)), ZoneId.of("Z"));
            ZonedDateTime now = ZonedDateTime.now();

            return dateArg.isBefore(now.toLocalDate().atStartOfDay(now.getZone()));
        } catch (Exception e) {
            logError(TAG, String.format("isDbDateStringBeforeToday, error: %s", e.getMessage()));
        }

        return false;
    }

    /**
     * Compares dbDateStr1 to dbDateStr2.
     *
     * @return 0 if the strings are equal or cannot be parsed, -1 if dbDateStr1 is before dbDateStr2, 1 otherwise
     */
    public static int compareDateStrings(String dbDateStr1, String dbDateStr2) {

        // Identical strings, ignoring case, short-circuit to 0. Blank strings fall through to
        // parsing, fail, and also give 0.
        if (!stringIsBlank(dbDateStr1) && !stringIsBlank(dbDateStr2)) {
            if (dbDateStr1.equalsIgnoreCase(dbDateStr2)) {
                return 0;
            }
        }

        try {
            DateTimeFormatter pattern = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

            LocalDateTime dateArg1, dateArg2;
            // Offset strings are compared by their wall time and their offsets are ignored. So
            // 10:00+02:00 counts as later than 09:00Z, although it is the earlier instant.
            if (isOffsetDateTimeString(dbDateStr1)) {
                dateArg1 = OffsetDateTime.parse(dbDateStr1).toLocalDateTime();
            } else {
                dateArg1 = LocalDateTime.from(pattern.parse(dbDateStr1));
            }

            if (isOffsetDateTimeString(dbDateStr2)) {
                dateArg2 = OffsetDateTime.parse(dbDateStr2).toLocalDateTime();
            } else {
                dateArg2 = LocalDateTime.from(pattern.parse(dbDateStr2));
            }

            // Equal times written differently return 1, not 0, for example a time ending 10:00:00Z
            // against the same time ending 10:00:00+00:00.
            return dateArg1.isBefore(dateArg2) ? -1 : 1;
        } catch (Exception e) {
            logError(TAG, String.format("compareDbDateStrings, error: %s", e.getMessage()));
        }

        return 0;
    }

    /**
     * Converts the incoming epoch millis to an ISO-8601 UTC instant string.
     * @param epochMillis the epoch millis to convert to a string
     * @return the ISO-8601 instant string for the incoming epoch millis OR an empty string on error
     */
    public static String millisToIsoString(long epochMillis) {
        try {
            Instant instant = Instant.ofEpochMilli(epochMillis);
            // Always UTC with a trailing Z, and millisecond digits appear only when non-zero. For
            // example, 1500 ends in 00:00:01.500Z and 1000 ends in 00:00:01Z.
            return instant.toString();
        } catch (Exception e) {
            logError(TAG, String.format("millisToISO8601String, error: %s", e.getMessage()));
        }

        return "";
    }

    /**
     * Takes the UTC calendar date of startOfDayUTC, reads midnight of that date as a wall time in
     * the device zone, then adds the offsets. On a device at -05:00 with offsets 9 and 30, local
     * midnight is 05:00Z and the result ends in T14:30:00Z.
     */
    public static String startOfDayUtcMillisToLocalZoneUtcString(long startOfDayUTC, int hourOffset, int minuteOffset) {
        LocalDateTime ldt = Instant.ofEpochMilli(startOfDayUTC).atZone(ZoneId.of("UTC")).toLocalDateTime();
        return ldt.toInstant(ZoneOffset.systemDefault().getRules().getOffset(ldt)).plus(Duration.ofHours(hourOffset).plusMinutes(minuteOffset)).toString();
    }

    /**
     * Keeps the same calendar date as in UTC but moves it to local midnight. On a device at
     * +02:00, the result is 7,200,000 ms smaller than a UTC-midnight input.
     */
    public static long utcMillisToLocalMillisOnSameDateAtStartOfDay(long utcMillisStartOfDay) {
        return Instant.ofEpochMilli(utcMillisStartOfDay).atZone(ZoneId.of("UTC")).toLocalDate().atStartOfDay().atZone(ZoneId.systemDefault()).toEpochSecond() * 1000;
    }

    /**
     * Checks network connectivity including WorkOffline condition
     * @return true if network is available and not in a work offline condition
     */
    public static boolean isNetworkAvailable() {
        GlobalState gs = GlobalState.getInstance();

        // The work-offline setting wins over real connectivity.
        if (gs.isWorkOffline()) {
            return false;
        }

        return gs.isNetworkConnected();
    }

    /**
     * Determines if the device has actual network connectivity.
     *
     * returns true if connectivity available, false otherwise
     */
    public static boolean deviceHasConnectivity() {

        logRemoteDebug(TAG, "deviceHasConnectivity Start");

        ConnectivityManager connectivityManager
                = (ConnectivityManager) GlobalState.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            logRemoteDebug(TAG, "deviceHasConnectivity connectivityManager is null");
            return false;
        }

        logRemoteDebug(TAG, "deviceHasConnectivity calling getActiveNetworkInfo");
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        logRemoteDebug(TAG, String.format("deviceHasConnectivity activeNetworkInfo null ? %s; isConnected? %s", (activeNetworkInfo == null), (activeNetworkInfo == null ? "false" : activeNetworkInfo.isConnected())));
        // Unlike isOnline, a network that is still connecting counts as no connectivity.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Allows a particular string to be checked without checking for nulls and length
     * in multiple places around the code.
     */
    public static boolean stringIsBlank(Object stringValue) {
        if (stringValue != null) {
            // String.valueOf calls toString, so any object whose text is blank counts as blank.
            // trim strips only characters up to U+0020, so other spaces such as U+00A0 make the
            // value non-blank.
            return String.valueOf(stringValue).trim().length() <= 0;
        }

        return true;
    }

    /**
     * Allows a particular string to be checked without checking for nulls and length
     * in multiple places around the code.
     */
    public static boolean stringIsBlank(String stringValue) {
        // Java picks this overload for String-typed arguments; the Object overload handles the
        // rest.
        if (stringValue != null) {
            return stringValue.trim().length() <= 0;
        }

        return true;
    }

    /**
     * Checks whether a value is null, an empty List or a blank string.
     */
    public static boolean stringOrListIsEmpty(Object listOrStringValue) {
        if (listOrStringValue != null) {
            if (listOrStringValue instanceof List) {
                return ((List) listOrStringValue).isEmpty();
            }
            // Only List is checked for emptiness. Other collections go through toString, so an
            // empty Set gives "[]" and is not empty.
            return String.valueOf(listOrStringValue).trim().length() <= 0;
        }
        return true;
    }

    /**
     * Allows a particular string to be checked without checking for nulls and length
     * in multiple places around the code. The string "null" is treated as blank as well.
     * @param stringValue the input string
     * @return true if String is null, "null" or an empty String, false otherwise
     */
    public static boolean stringIsBlankOrStringNull(String stringValue) {
        // The blank check runs first, so trim is never reached for null. "null", "NULL" and " Null
        // " all count as blank.
        return stringIsBlank(stringValue) || stringValue.trim().equalsIgnoreCase("null");
    }

    /* Generate a unique string value based on the following formula:
    accountId_currentFormSubmissionId_randomUuid
     */
    public static String createUniqueIdentifier() {
        String formSubmissionId = "SUBMISSION_ID_UNAVAILABLE";

        GlobalState gs = GlobalState.getInstance();
        int accountId = gs.getCurrentAccountId();
        if (gs.currentForm != null) {
            formSubmissionId = gs.currentForm.getSubmissionId();
        }

        // Account 12 with no current form gives 12_SUBMISSION_ID_UNAVAILABLE_ followed by a random
        // UUID; uniqueness comes from the UUID.
        return String.format("%s_%s_%s", accountId, formSubmissionId, UUID.randomUUID().toString());
    }

    /**
     * Creates a unique string identifier using a basic UUID.
     */
    public static String createUniqueFormIdentifier() {
        return UUID.randomUUID().toString();
    }

    public static JSONObject jsonObjectFromString(String value) {
        try {
            // Invalid JSON is logged and returns null, so callers must check for null.
            return new JSONObject(value);
        } catch (JSONException e) {
            logException(e);
            return null;
        }
    }

    public static String readFileString(String filePath) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        String line;

        if (!stringIsBlank(filePath)) {
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath)))) {
                // Line breaks are dropped and tabs are removed from each line, so lines are joined
                // with no separator: a<TAB>b on one line and c on the next gives "abc". The
                // platform default charset is used, and a blank path returns "".
                line = bufferedReader.readLine();
                if (line != null) {
                    line = line.replaceAll("\\t","");
                }
                while (line != null) {
                    stringBuilder.append(line);
                    line = bufferedReader.readLine();
                    if (line != null) {
                        line = line.replaceAll("\\t","");
                    }
                }
            }
        }

        return stringBuilder.toString();
    }

    public static byte[] readFile(String file) throws IOException {
        return readFile(new File(file));
    }

    public static byte[] readFile(File file) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
            long longlength = f.length();
            // The cast check catches files too large for an array. For example, 2,147,483,648
            // bytes casts to -2,147,483,648, which differs from the long, so it throws.
            int length = (int) longlength;
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            byte[] data = new byte[length];
            f.readFully(data);
            return data;
        }
    }

    public static String readAssetsFile(Context context, String file) {
        AssetManager assetManager = context.getAssets();

        InputStream inputStream;
        try {
            inputStream = assetManager.open(file);
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();

            // Decoded with the platform default charset. An IOException is logged and gives an
            // empty string.
            String ret = new String(buffer);
            return ret;
        } catch (IOException e) {
            logException(e);
        }

        return "";
    }

    /**
     * Base64 Encode and Decode methods...
     */
    public static String base64Decode(String encodedStr) {
        try {
            // DEFAULT accepts line breaks in the input. Malformed Base64, a null input or any
            // decoding error returns null.
            byte[] data = Base64.decode(encodedStr, Base64.DEFAULT);
            String text = new String(data, "UTF-8");
            return text;
        } catch (Exception e) {
            return null;
        }
    }
    public static String base64Encode(String encodeStr) {
        try {
            byte[] data = encodeStr.getBytes(Charset.forName("UTF-8"));
            // NO_WRAP keeps the output on one line. A null input is caught and returns null.
            String base64 = android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
            return base64;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getFileExtension(File f) {
        if (f == null) {
            return "";
        }

        return getFileExtension(f.getName());
    }

    public static String getFileExtension(String f) {
        String ext = "";

        if (f == null) {
            return ext;
        }

        // The extension includes its dot and comes from the last dot: "a.tar.gz" gives ".gz" and
        // "name" gives "".
        int i = f.lastIndexOf(".");
        if (i == -1)
            return "";
        else
            ext = f.substring(i);

        return ext;
    }

    /**
     * Allow or disallow field rule clearing based on the field type in question
     */
    public static boolean allowFieldRuleClear(Field field) {
        FieldType type = field.getFieldType();
        if (type.equals(FieldType.DOCUMENT_VIEWER)) {
            return false;
        } else if (type.equals(FieldType.TEXT_LABEL)) {
            return false;
        } else if (type.equals(FieldType.PHOTO_PICKER)) {
            return !field.getShowLargeImageInline();
        }

        return true;
    }

    /**
     * Get GMT date
     *
     */
    private static Date getGMTDate() throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utcTime = sdf.format(new Date());
        Date gmtDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(utcTime);

        return gmtDate;
    }

    /**
     * Returns a UTC Instant
     *
     * @return Creates the Instant from the system clock
     */
    public static Instant getUTCInstant() {
        return Instant.now();
    }

    /**
     * 3725 gives "1:02:05" and 125 gives "02:05". The hour part appears only from 3600 seconds on
     * and is not padded, and digits follow the default locale.
     */
    public static String secondsToHoursMinutesSeconds(long seconds) {
        long h = (seconds / 3600);
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;

        if (h > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", h, m, s);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", m, s);
        }
    }

    /**
     * Returns a cached directory available only by the application
     *
     * @return directory path to app internal storage
     */
    public static String getInternalCacheDirectory() {
        // The path is the cache directory plus the storage directory name. It is created on every
        // call if missing, and a failed mkdirs is not reported, so the returned path may not
        // exist.
        File path = GlobalState.getInstance().applicationContext.getCacheDir();
        String dirName = GlobalState.getInstance().getStorageDirectoryName();
        String internalPath = String.format("%s%s%s", path, File.separator, dirName);

        File dir = new File(internalPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return internalPath;
    }

    /**
     * Returns a path to the storage directory for this application under the app's files directory
     *
     * @return directory path to app internal storage
     */
    public static String getInternalStorageDirectory() {
        // Same layout under the files directory. The downloads, inlinePhotos, dispatchAttachments
        // and customMenus directories are built on this path.
        File path = GlobalState.getInstance().applicationContext.getFilesDir();
        String dirName = GlobalState.getInstance().getStorageDirectoryName();
        String internalPath = String.format("%s%s%s", path, File.separator, dirName);

        File dir = new File(internalPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return internalPath;
    }

    /**
     * Returns a path to the storage directory for this application
     *
     * @return directory path to app internal storage
     */
    public static File getInternalStorageDirectoryRoot() {
        return GlobalState.getInstance().applicationContext.getFilesDir();
    }

    public static String getFormMediaDirectoryPath(String submissionId) {
        // Unlike the other directory helpers, this does not create the submission directory. A
        // blank id returns null.
        if (!stringIsBlank(submissionId)) {
            return String.format("%s%s%s", getInternalStorageDirectory(), File.separator, submissionId);
        }

        return null;
    }

    public static boolean fileExists(String directory, String fileName) {
        File file = new File(directory, fileName);
        boolean exists = file.exists();
        return exists;
    }

    /**
     * Returns the directory within the app's internal storage where
     * downloaded assets are stored, creating it if needed.
     *
     * @return the directory were downloaded assets are stored
     */
    public static String getDownloadCacheStorageDirectory() {
        String dirStr = String.format("%s%sdownloads", getInternalStorageDirectory(), File.separator);

        File dir = new File(dirStr);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dirStr;
    }

    /**
     * Public method for obtaining the directory within the app's internal storage
     * where inline photos are cached, creating it if needed.
     */
    public static String getInlinePhotosCacheStorageDirectory() {
        String dirStr = String.format("%s%sinlinePhotos", getInternalStorageDirectory(), File.separator);

        File dir = new File(dirStr);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dirStr;
    }

    /**
     * Public method for obtaining the directory required for storing attachments
     * associated with dispatch messages.
     *
     * @return the directory for saving dispatch attachment files
     */
    public static String getDispatchAttachmentsStorageDirectory() {
        String dispatchWorkingDirectory = String.format("%s%sdispatchAttachments", getInternalStorageDirectory(), File.separator);

        File dir = new File(dispatchWorkingDirectory);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dispatchWorkingDirectory;
    }

    /**
     * Public method for obtaining the directory within the app's internal storage
     * where downloaded report templates are cached for offline reports, creating it if needed.
     */
    public static String getReportTemplatesStorageDirectory() {
        String dirStr = String.format("%s%sreportTemplates", getInternalStorageDirectory(), File.separator);

        File dir = new File(dirStr);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dirStr;
    }

    /**
     * Public method for obtaining the directory for custom menu JSON files
     * are stored within a sandbox location.
     */
    public static String customMenuStorageDirectory() {
        String customMenuWorkingDirectory = String.format("%s%scustomMenus", getInternalStorageDirectory(), File.separator);

        File dir = new File(customMenuWorkingDirectory);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return customMenuWorkingDirectory;
    }

    /**
     * Retrieve a drawable resource, or null if no drawable has the given name
     */
    public static Drawable getAndroidDrawable(String drawableName, Context context) {
        int resId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
        // getIdentifier returns 0 when no drawable has this name.
        if (resId == 0) {
            return null;
        }

        return ContextCompat.getDrawable(context, resId);
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            logException(e);
            logInfo(TAG, "Version Code not available");
        } catch (NullPointerException e) {
            logException(e);
            logInfo(TAG, "Context is null");
        }

        // -1 means the version code could not be read, including when a null context was caught.
        return -1;
    }

    /**
     * Returns the density bucket name for the display of the given context.
     */
    public static String getDensityName(Context context) {
        double density = context.getResources().getDisplayMetrics().density;
        // Buckets are checked from the highest down, so each threshold is a lower bound: density
        // 2.625 gives "xhdpi" and 1.33 gives "tvhdpi".
        if (density >= 4.0)
            return "xxxhdpi";
        if (density >= 3.0)
            return "xxhdpi";
        if (density >= 2.0)
            return "xhdpi";
        if (density >= 1.5)
            return "hdpi";
        if (density >= 1.3)
            return "tvhdpi";
        if (density >= 1.0)
            return "mdpi";
        return "ldpi";
    }

    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDisplayHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            logException(e);
            logInfo(TAG, "Version Code not available");
        } catch (NullPointerException e) {
            logException(e);
            logInfo(TAG, "Context is null");
        }

        return null;
    }

    public static void logInfo(String tag, String message) {
        logRemote(tag, message);
    }

    public static void logError(String tag, String message) {
        //Handle null arguments
        tag = tag == null ? "" : tag;
        message = message == null ? "" : message;
        logError(tag, message, true);
    }

    /**
     * Without GlobalState, the message goes to logcat, escaped by Encode.forJava so that newlines
     * and other control characters are written as escapes. With GlobalState present, only the
     * remote logger is used, so remoteLog false writes nothing.
     */
    public static void logError(String safeTag, String message, boolean remoteLog) {
        GlobalState gs = GlobalState.getInstance();

        if (gs == null) {
            Log.e(Encode.forJava(safeTag), Encode.forJava(message));
        } else {
            if (remoteLog) {
                gs = GlobalState.getInstance();

                String formId = "";
                String formVersion = "";
                String formName = "";
                String submissionId = "";

                String usrMsg = String.format("ACCOUNT: %s", (gs.getCurrentAccountId()));
                String usrInfo = String.format(" USER: %s", (gs.getCurrentUserId()));
                String usrUniqueId = String.format(" USER_UNIQUE_ID: %s", (gs.getCurrentUserUniqueId()));
                // getIPAddress walks all network interfaces on every log call.
                String ipAddress = String.format(" DEVICEIP: %s", getIPAddress());

                if (gs.currentForm != null) {
                    formId = String.format("FORM_ID: %s", (gs.currentForm.getFormId()));
                    formVersion = String.format("FORM_VERSION: %s", (gs.currentForm.getVersion()));
                    formName = String.format("FORM: %s", (gs.currentForm.getFormName()));
                    submissionId = String.format("SUBMISSION: [%s]", (gs.currentForm.getSubmissionId()));
                }

                gs.logEntriesLogger.severe(String.format("%s\n%s,%s,%s,%s, %s, %s, %s %s, Error: %s", safeTag, usrMsg, usrInfo, usrUniqueId, ipAddress, formId, formName, formVersion, submissionId, message));
            }
        }

    }

    public static void logRemote(String tag, String message) {
        GlobalState gs = GlobalState.getInstance();

        if (gs == null) {
            return;
        }

        String formId = "";
        String formVersion = "";
        String formName = "";
        String submissionId = "";

        String usrMsg = String.format("ACCOUNT: %s", (gs.getCurrentAccountId()));
        String usrInfo = String.format(" USER: %s", (gs.getCurrentUserId()));
        String usrUniqueId = String.format(" USER_UNIQUE_ID: %s", (gs.getCurrentUserUniqueId()));
        String ipAddress = String.format(" DEVICEIP: %s", getIPAddress());

        if (gs.currentForm != null) {
            formId = String.format("FORM_ID: %s", (gs.currentForm.getFormId()));
            formVersion = String.format("FORM_VERSION: %s", (gs.currentForm.getVersion()));
            formName = String.format("FORM: %s", (gs.currentForm.getFormName()));
            submissionId = String.format("SUBMISSION: [%s]", (gs.currentForm.getSubmissionId()));
        }

        gs.logEntriesLogger.info(String.format("%s\n%s,%s,%s,%s, %s, %s, %s %s, Message: %s", tag, usrMsg, usrInfo, usrUniqueId, ipAddress, formId, formName, formVersion, submissionId, message));
    }

    /**
     * This log method is only useful for debugging network or initialization issues
     * that happen prior to a user logging on (such as the need to get environment details from the user).
     *
     * Be sure to turn OFF during non developer oriented tasks.
     */
    public static void logRemoteDebug(String tag, String message) {
        GlobalState gs = GlobalState.getInstance();

        if (gs == null) {
            return;
        }

        // Logs only when the debug flag is on and the account id is -1, 0 or -100. The account is
        // always reported as -100.
        if (Constants.REMOTE_DEBUG_LOGGING_ACTIVE && ( gs.getCurrentAccountId() == -1 || gs.getCurrentAccountId() == 0 || gs.getCurrentAccountId() == -100)) {

            String formId = "";
            String formVersion = "";
            String formName = "";
            String submissionId = "";

            String usrMsg = String.format("ACCOUNT: %s", (-100));
            String usrInfo = String.format(" USER: %s", (gs.getCurrentUserId()));
            String usrUniqueId = String.format(" USER_UNIQUE_ID: %s", (gs.getCurrentUserUniqueId()));
            String ipAddress = String.format(" DEVICEIP: %s", getIPAddress());

            if (gs.currentForm != null) {
                formId = String.format("FORM_ID: %s", (gs.currentForm.getFormId()));
                formVersion = String.format("FORM_VERSION: %s", (gs.currentForm.getVersion()));
                formName = String.format("FORM: %s", (gs.currentForm.getFormName()));
                submissionId = String.format("SUBMISSION: [%s]", (gs.currentForm.getSubmissionId()));
            }

            gs.logEntriesLogger.info(String.format("%s\n%s,%s,%s,%s, %s, %s, %s %s, Message: %s", tag, usrMsg, usrInfo, usrUniqueId, ipAddress, formId, formName, formVersion, submissionId, message));
        }
    }

    /**
     * Logs an exception to firebase
     *
     * @param e the exception to log
     */
    public static void logException(Throwable e) {
        GlobalState gs = GlobalState.getInstance();

        if (gs == null) {
            return;
        }

        FirebaseCrashlytics fc = FirebaseCrashlytics.getInstance();

        // Crashlytics custom keys persist until set again, so they are reset to -1 when no form is
        // open.
        if (gs.currentForm != null) {
            fc.setCustomKey("current_form_id", gs.currentForm.getFormId());
            fc.setCustomKey("current_form_version", gs.currentForm.getVersion());
        } else {
            fc.setCustomKey("current_form_id", -1);
            fc.setCustomKey("current_form_version", -1);
        }

        fc.recordException(e);
    }

    public static void logException(Throwable e, String user_info) {
        GlobalState gs = GlobalState.getInstance();

        if (gs == null) {
            return;
        }

        FirebaseCrashlytics fc = FirebaseCrashlytics.getInstance();

        if (gs.currentForm != null) {
            fc.setCustomKey("current_form_id", gs.currentForm.getFormId());
            fc.setCustomKey("current_form_version", gs.currentForm.getVersion());
        }else {
            fc.setCustomKey("current_form_id", -1);
            fc.setCustomKey("current_form_version", -1);
        }

        // fc.log adds the text to the Crashlytics log that is attached to recorded reports.
        fc.log(user_info);
        fc.recordException(e);
    }

    /* Return the string stack trace of an exception
     */
    public static String stackTraceToString(Exception e) {
        if (e != null) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            return sw.toString();
        } else {
            return "Exception was null - No stack trace available.";
        }
    }

    public static String defaultBackgroundColor() {
        return DEFAULT_BACKGROUND_COLOR;
    }

    public static String defaultFontColor() {
        return  DEFAULT_FONT_COLOR;
    }

    public static String defaultFontColorDisabled() {
        return DEFAULT_FONT_COLOR_DISABLED;
    }

    public static boolean isOnline(Context context) {
        if (context == null) {
            return false;
        }

        try {
            ConnectivityManager conMgr =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A connecting network counts as online here, unlike in deviceHasConnectivity.
            if (conMgr != null && conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isConnectedOrConnecting()) {
                return true;
            }
            else {
                return false;
            }
        } catch (Exception e) {
            logException(e);
        }

        return false;
    }

    public static boolean isImage(String url) {
        // The check is case-insensitive, but the extension must end the string, so a URL with a
        // query such as "x.JPG?w=1" returns false.
        String ext = url.toLowerCase();
        return ext.endsWith(".jpg") || ext.endsWith(".jpeg") || ext.endsWith(".png") || ext.endsWith(".gif") || ext.endsWith(".img");
    }

    /*
      *Check if the expression is a valid number
      */
    public static boolean isNumeric(String expression) {
        if (stringIsBlank(expression)) {
            return false;
        }

        boolean isNum = true;
        try {
            // Double.parseDouble also accepts forms such as "NaN", "Infinity", "1e5", "1d" and
            // surrounding spaces. isPureNumber is the stricter check.
            Double.parseDouble(expression);
        } catch (NumberFormatException e) {
            return false;
        }
        return isNum;
    }

    /*
      *Check if the expression is a valid pure Number
      */
    public static boolean isPureNumber(String inputString) {
        // Allows an optional leading minus, digits, and at most one fraction with digits on both
        // sides. "-1.5" passes, while "1.", ".5", "+1" and "1e5" fail.
        return inputString != null && inputString.matches("^-?\\d+(\\.\\d+)?$");
    }

    /**
     * Parses a double, treating a lone decimal separator (period or comma) or minus sign,
     * optionally combined, as 0 instead of throwing java.lang.NumberFormatException.
     */
    public static double parseDouble(String d) {
        // Only a lone separator is mapped to 0; "1,5" still throws NumberFormatException because
        // parseDouble accepts only a period. A null goes straight to Double.parseDouble, which
        // throws NullPointerException.
        return Double.parseDouble( (d != null && (d.equals(".") || d.equals("-.") || d.equals("-") || d.equals(",") || d.equals("-,"))) ? "0" : d );
    }

    public static double roundDouble(double d, int places) {
        if (places < 0) {
            places = 0;
        }

        // Going through Double.toString rounds the decimal as printed. For example, 2.675 becomes
        // 2.68, whereas new BigDecimal(2.675) holds 2.67499... and would round to 2.67. HALF_UP
        // rounds ties away from zero, so -2.5 with 0 places gives -3. NaN or infinity makes
        // BigDecimal throw NumberFormatException.
        BigDecimal bigDecimal = new BigDecimal(Double.toString(d));
        bigDecimal = bigDecimal.setScale(places, RoundingMode.HALF_UP);
        return bigDecimal.doubleValue();
    }

    public static String roundDoubleToString(double d, int places) {
        if (places < 0) {
            places = 0;
        }

        BigDecimal bigDecimal = new BigDecimal(Double.toString(d));
        bigDecimal = bigDecimal.setScale(places, RoundingMode.HALF_UP);
        // toPlainString keeps trailing zeros and avoids exponent notation: 2.5 with 2 places gives
        // "2.50", and 1e-7 with 8 places gives "0.00000010".
        return bigDecimal.toPlainString();
    }

    public static String createValidKeyName(String str) {
        // Each character outside ASCII letters and digits becomes one underscore. Length is kept,
        // and different inputs can collide: "a-b" and "a b" both give "a_b".
        return str.replaceAll("[^a-zA-Z0-9]", "_");
    }

    /**
     * Determines if the given permission has been granted to the app.
     *
     * @return true if the permission has been granted
     */
    public static boolean permissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean permissionCamera(Context context) {
        return permissionGranted(context, Manifest.permission.CAMERA);
    }

    public static boolean permissionAudio(Context context) {
        return permissionGranted(context, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean permissionLocation(Context context) {
        return permissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION) || permissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static String difference(String str1, String str2) {
        // Returns the single character of str2 at the first differing position: ("abc", "abd")
        // gives "d", ("ab", "abc") gives "c", and equal strings give "".
        int at = indexOfDifference(str1, str2);
        if (at == -1) {
            return "";
        }
        return str2.substring(at, at + 1);
    }

    private static int indexOfDifference(String str1, String str2) {
        if (str1.equals(str2)) {
            return -1;
        }
        if (str2 == null) {
            return 0;
        }
        int i;
        for (i = 0; i < str1.length() && i < str2.length(); ++i) {
            if (str1.charAt(i) != str2.charAt(i)) {
                break;
            }
        }
        if (i < str2.length() || i < str1.length()) {
            return i;
        }
        return -1;
    }

    /**
     * Grants read permission for the content uri to the receiver of the intent.
     */
    public static void setUriForPackages(Context context, Intent intent, Uri uri) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    private static String getIPAddress() {
        try {
            // Returns the first non-loopback IPv4 address in interface enumeration order. An
            // IPv6-only device, no interfaces or any error gives an empty string.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Do nothing
        }

        return "";
    }

    public static NetworkType getNetworkType() {
        GlobalState gs = GlobalState.getInstance();
        ConnectivityManager connectivityManager = (ConnectivityManager) gs.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return NetworkType.UNKNOWN;
        }
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // GlobalState's connected flag can report NONE even while the system has an active
        // network.
        if (activeNetwork == null || !gs.isNetworkConnected()) {
            return NetworkType.NONE;
        }
        switch (activeNetwork.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.CELLULAR;
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.ETHERNET;
            default:
                return NetworkType.UNKNOWN;
        }
    }

    public static String getMimeType(Uri uri) {
        String mimeType = "";
        // Content URIs ask the ContentResolver, and others go by file extension, lower-cased so
        // that an upper-case extension such as JPG still matches. Either path can return null, for
        // example for an unknown or missing extension.
        if (uri.getScheme() != null && uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = GlobalState.getInstance().applicationContext.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }

        return mimeType;
    }

    public static void copyLegacyFilesToScopedStorage() throws IOException {
        File directory = new File(getLegacyExternalFileStorageDirectoryPath());
        // Files are copied and the legacy ones are left in place. Files of the same name in
        // internal storage are overwritten.
        if (directory.exists()) {
            File targetDirectory = new File(getInternalStorageDirectory());
            copyDirectory(directory, targetDirectory);
        }
    }

    public static String getLegacyExternalFileStorageDirectoryPath() {
        String fileStorageRoot = Environment.getExternalStorageDirectory().toString();
        String storageDirName = GlobalState.getInstance().getStorageDirectoryName();
        String path = String.format("%s%s%s", fileStorageRoot, File.separator, storageDirName);

        return path;
    }

    public static void copyDirectory(File source, File destination) throws IOException {
        if (source.isDirectory()) {
            if (!destination.exists()) {
                // mkdir creates only one level. Nested levels work because each recursion creates
                // its own directory first, but the parent of the top-level destination must
                // already exist.
                destination.mkdir();
            }
            String files[] = source.list();

            if (files != null) {
                for (String file : files) {
                    File srcFile = new File(source, file);
                    File destFile = new File(destination, file);
                    copyDirectory(srcFile, destFile);
                }
            }
        }
        else {
            // An existing destination file is truncated and overwritten.
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = new FileOutputStream(destination)) {

                byte[] buffer = new byte[1024];

                int length;

                // copy the file content in bytes
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            }
        }
    }

    public static int getFilesCount(File file) {
        // listFiles returns null for a plain file or an unreadable directory, so those count as 0.
        // Only files are counted; directories themselves are not.
        File[] files = file.listFiles();
        if (files != null) {
            int count = 0;

            for (File f : files)
                if (f.isDirectory())
                    count += getFilesCount(f);
                else
                    count++;

            return count;
        }

        return 0;
    }

    public static void showGenericAlertDialog(final Activity parentActivity, final String title,
                                              final String message, final boolean cancelable) {
        try {
            // Showing a dialog on a finishing activity can throw, so that case is logged and
            // skipped. Other failures are logged and never rethrown.
            if (parentActivity == null || parentActivity.isFinishing()) {
                logInfo(TAG, String.format("showGenericAlertDialog - Unable to show alert dialog: activity: %s, title: '%s', message: %s",
                        parentActivity != null ? parentActivity.getLocalClassName() : "Null activity", title, message));
                return;
            }

            new AlertDialog.Builder(parentActivity)
                    .setCancelable(cancelable)
                    .setIcon(R.drawable.alert_circle_outline)
                    .setTitle(title).setMessage(message)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        //do nothing
                    })
                    .show();
        } catch (Exception e) {
            logException(e);
            logError(TAG, String.format("showGenericAlertDialog - activity: %s, title: '%s', message: %s, error: %s",
                    parentActivity != null ? parentActivity.getLocalClassName() : "Null activity", title, message, e.getMessage()));
        }
    }

    /**
     * Shows a one-button information dialog; onOk (may be null) runs when OK is pressed. The OK
     * button and the dialog are tagged for analytics with okButtonTag and pageId.
     */
    public static void showInfoDialog(final Activity parentActivity, final String title, final String message,
                                      final DialogInterface.OnClickListener onOk, final String okButtonTag,
                                      final String pageId) {
        if (parentActivity == null || parentActivity.isFinishing() || parentActivity.isDestroyed()) {
            logInfo(TAG, String.format("showInfoDialog - Unable to show dialog: title: '%s', message: %s", title, message));
            return;
        }

        AlertDialog dialog = new AlertDialog.Builder(parentActivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, onOk)
                .show();
        PendoManager.tagConfirmDialog(dialog, okButtonTag, null, pageId);
    }

    /**
     * Tells the user the requested item belongs to another account and logs out when the dialog
     * is confirmed, so the user can sign in to the right account.
     */
    public static void showAccountMismatchLogoutDialog(final Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(R.string.account_mismatch_title)
                .setMessage(R.string.account_mismatch_logout_msg)
                .setPositiveButton(R.string.ok, (d, which) -> logout(activity))
                .show();
        PendoManager.tagConfirmDialog(dialog, "account_mismatch_logout_ok_button", null, "account_mismatch_logout_dialog");
    }

    public static void authenticateAndStartSettingsActivity(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        View layout = LayoutInflater.from(activity).inflate(R.layout.dialog_settings_password, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setView(layout);
        dialogBuilder.setTitle(R.string.settings_enter_pwd);
        final EditText etSettingsPassword = (EditText) layout.findViewById(R.id.settings_password);
        // The dialog is non-cancelable, so only the buttons close it. The negative button carries
        // the OK label and runs the password check, and the positive one carries cancel.
        dialogBuilder.setCancelable(false)
                .setNegativeButton(R.string.ok, (dialog, which) -> {
                    String settingsPassword = etSettingsPassword.getText().toString();
                    String correctSettingsPassword = GlobalState.getInstance().getSettingsPwd();
                    // A null stored password never matches, since equals with null returns false.
                    if (settingsPassword.equals(correctSettingsPassword)) {
                        Intent i = new Intent(activity, SettingsActivity.class);
                        activity.startActivity(i);
                    } else {
                        String message = activity.getString(R.string.settings_pwd_incorrect_msg);
                        AlertDialog.Builder messageDialogBuilder = new AlertDialog.Builder(activity);
                        messageDialogBuilder.setTitle(R.string.error);
                        messageDialogBuilder.setMessage(message);
                        messageDialogBuilder.setNegativeButton(R.string.cancel_uc, null);
                        // Retry re-enters this method, which checks the activity state again
                        // before showing anything.
                        messageDialogBuilder.setPositiveButton(R.string.retry_uc, (dialog1, which1) -> authenticateAndStartSettingsActivity(activity));

                        AlertDialog messageDialog = messageDialogBuilder.create();
                        messageDialog.show();
                    }
                })
                .setPositiveButton(R.string.cancel_uc, (dialog, which) -> {
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    /**
     * Handles logging out a user.
     * @param activity the currently running Activity
     */
    public static void logout(Activity activity) {
        GlobalState gs = GlobalState.getInstance();
        // Custom menus are cleared even when the activity is gone and nothing else happens.
        gs.setCustomMenus(null);

        if(activity == null || activity.isFinishing()) {
            return;
        }

        // With SSO, both buttons log out; only yes also clears the SSO settings through resetSso.
        if (singleSignOnUrlExists()) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.sso_logging_out)
                    .setMessage(R.string.sso_reset_prompt)
                    .setPositiveButton(R.string.yes_uc, (dialog, whichButton) -> {
                        resetSso();

                        Intent intent = new Intent(activity, StartActivity.class);
                        intent.putExtra("type", "logout");
                        activity.startActivity(intent);
                        activity.finish();
                    })
                    .setNegativeButton(R.string.no_uc, (dialog, whichButton) -> {
                        Intent intent = new Intent(activity, StartActivity.class);
                        intent.putExtra("type", "logout");
                        activity.startActivity(intent);
                        activity.finish();
                    })
                    .show();
        } else {
            gs.setCurrentAccountId(0);
            gs.setCurrentAccountUniqueId("");
            gs.setCurrentUserId(0);
            gs.setLoggedIn(false);
            gs.clearSession();

            Intent intent = new Intent(activity, StartActivity.class);
            intent.putExtra("type", "logout");
            activity.startActivity(intent);
            // finish() after starting StartActivity removes this activity, so back does not return
            // to it.
            activity.finish();
        }
    }

    /**
     * After switching to an account that does not sign in through SSO, forgets the previous
     * account's SSO login URL and portal so later logins and logouts do not treat the session as
     * an SSO one. The signed-in user and server stay as the switch set them.
     */
    public static void clearSsoStateForAccountSwitch() {
        GlobalState gs = GlobalState.getInstance();
        gs.setSsoLoginInProgress(false);
        gs.getSharedPreferences().edit()
                .remove(Constants.SSO_FULL_URL_KEY)
                .remove(Constants.SSO_ADMIN_PORTAL_BASE_URL_KEY)
                .apply();
    }

    public static void resetSso() {
        GlobalState gs = GlobalState.getInstance();
        SharedPreferences sp = gs.getSharedPreferences();

        // get ready for another login
        gs.setClearCookies(true);
        gs.setWorkOffline(false);
        // isNeverLoggedIn checks the user name, so blanking it here makes the app report never
        // logged in.
        sp.edit().putBoolean("hasLoggedIn", false).apply();
        gs.setCurrentUserName("");
        gs.setCurrentPassword("");
        gs.setSsoAdminPortalBaseUrl("", null);
        gs.setProdUrl("");

        String ssoUrl = sp.getString("ssoUrl", null);
        String loginUser = sp.getString("loginUser", null);
        String ssoEnvironmentEndPoint = sp.getString("ssoEnvironmentEndPoint", null);
        // Each key is removed only if it holds a non-blank value; a blank stored value stays.
        if (!Utilities.stringIsBlank(ssoUrl)) {
            sp.edit().remove("ssoUrl").apply();
        }
        if (!Utilities.stringIsBlank(loginUser)) {
            sp.edit().remove("loginUser").apply();
        }
        if (!Utilities.stringIsBlank(ssoEnvironmentEndPoint)) {
            sp.edit().remove("ssoEnvironmentEndPoint").apply();
        }
    }

    /**
     * Creates a comma separated list from a list of strings, null entries become empty strings
     *
     * @param strings the list of strings to map to a csv list
     * @param space if true a space follows each comma
     * @return a comma separated list from a list of strings
     */
    public static String csvFromList(List<String> strings, boolean space) {
        String joinString = ",";
        if (space) {
            joinString = ", ";
        }
        if (strings != null && !strings.isEmpty()) {
            // Null entries keep their slot as empty text: ["a",null,"b"] gives "a,,b", or "a, , b"
            // with space.
            return strings.stream()
                    .map(s -> s == null ? "" : s)
                    .collect(Collectors.joining(joinString));
        }

        return "";
    }

    public static String getFirstNChars(String text, int n) {
        // Whitespace-only text returns "" rather than the spaces. Text no longer than n is
        // returned as is.
        if (stringIsBlank(text)) {
            return "";
        }

        if (text.length() > n) {
            text = text.substring(0, n);
        }

        return text;
    }

    public static String subStringIfExists(String text, String substr, int elseLength) {
        if (stringIsBlank(text)) {
            return "";
        }

        // ("abc-def", "-", 2) gives "abc", while ("abcdef", "-", 2) falls back to "ab". If substr
        // starts the text, the result is "".
        if (stringIsBlank(substr) || !text.contains(substr)) {
            return getFirstNChars(text, elseLength);
        }

        return text.substring(0, text.indexOf(substr));
    }

    /**
     * Returns the screen width in pixels; on API 30 and above the left and right system bar insets are excluded
     * @param activity the activity calling this method
     * @return the screen width in pixels
     */
    public static int getScreenWidthPx(Activity activity) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30, the window bounds are used minus the left and right system bar insets.
            // Those insets are subtracted even while the bars are hidden, since visibility is
            // ignored.
            WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            return windowMetrics.getBounds().width() - insets.left - insets.right;
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            return displayMetrics.widthPixels;
        }
    }

    /**
     * Casts an object to an int if it's either a numeric object or a string that
     * can be parsed as a number.  If the object is null or any other object
     * we return 0.
     * @param d the object in question
     * @return returns a valid integer value (0 if there is an assignment issue)
     */
    public static int objectToIntElseZero(Object d) {
        if (d == null) {
            return 0;
        } else if (d instanceof Number) {
            // Number.intValue truncates toward zero, and a Long wraps: 3.9 gives 3, -3.9 gives -3
            // and 4294967297L gives 1.
            return ((Number) d).intValue();
        } else if (d instanceof String) {
            try {
                double doubleValue = Double.parseDouble((String) d);
                // A parsed string above the int range clamps to Integer.MAX_VALUE, so "1e10" gives
                // 2147483647, and "NaN" gives 0.
                return Double.valueOf(doubleValue).intValue();
            } catch (Exception e) {
                return 0;
            }
        }
        
        return 0;
    }

    /**
     * Simple pattern matching for email addresses.
     * This implementation is not guaranteed to catch all possible errors in an email address.
     *
     * @param emailAddress a string storing a possible email address
     * @return true only if email address has valid characters and appears to be in an email address format.
     */
    public static boolean isValidEmailAddress(String emailAddress) {
        if ( stringIsBlank(emailAddress) ) {
            return false;
        }

        String emailPattern = "^(?=.{1,64}@)[\\p{L}0-9\\+_-]+(\\.[\\p{L}0-9\\+_-]+)*@[^-][\\p{L}0-9\\+-]+(\\.[\\p{L}0-9\\+-]+)*(\\.[\\p{L}]{2,})$";
        Pattern pattern = Pattern.compile(emailPattern);

        return pattern.matcher(emailAddress).matches();
    }

    /**
     * Converts bytes to MB as a double
     *
     * @param bytes the byte count to convert
     * @param decimalPlaces the number of deicmal places
     * @return a double byte count in MB
     */
    public static double bytesToMb(long bytes, int decimalPlaces) {
        if(bytes > 0) {
            // 1 MB is 1,048,576 bytes, so 1,572,864 bytes with 2 places gives 1.5. Zero and
            // negative counts give 0.
            return Utilities.roundDouble(Long.valueOf(bytes).doubleValue() / (double) (1024 * 1024), decimalPlaces);
        } else {
            return 0d;
        }
    }

    public static void showAndAnimateTimedProgressBar(ProgressBar progressBar, long showMillis, int start, int end) {
        if (progressBar != null && showMillis > 0) {
            progressBar.setVisibility(View.VISIBLE);
            // ValueAnimator needs a thread with a Looper, normally the main thread. The bar is set
            // to GONE when the animation ends; with a null bar or showMillis of 0 or less, nothing
            // changes.
            ValueAnimator valueAnimator = ValueAnimator.ofInt(start, end).setDuration(showMillis);
            valueAnimator.addUpdateListener(valueAnimator1 -> {
                try {
                    progressBar.setProgress((int) valueAnimator1.getAnimatedValue());
                } catch (Exception e) {
                    logError(TAG, String.format("showAndAnimateTimedProgressBar exception: %s", e.getMessage()));
                    logException(e);
                }
            });
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    progressBar.setVisibility(View.GONE);
                }
            });
            valueAnimator.start();
        }
    }

    /**
     * Climbs to the topmost view, logging each one on the way up, then logs every descendant
     * indented one space per level. The returned view is that topmost view.
     */
    public static View debugViewIds(View v, String logtag) {
        Log.i(logtag, String.format("traversing: %s, id: %d", v.getClass().getSimpleName(), v.getId()));
        if (v.getParent() != null && v.getParent() instanceof ViewGroup) {
            return debugViewIds((View)v.getParent(), logtag);
        } else {
            debugChildViewIds(v, logtag, 0);
            return v;
        }
    }

    private static void debugChildViewIds(View v, String logTag, int gen) {
        if (v instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) v;
            for (int ix = 0; ix < parent.getChildCount(); ix++) {
                View child = parent.getChildAt(ix);

                Log.v(logTag, padString(String.format("view: %s(%s)", child.getClass().getSimpleName(), child.getId()), gen));
                debugChildViewIds(child, logTag, gen + 1);
            }
        }
    }

    private static String padString(String str, int pad) {
        if (pad <= 0)
            return str;

        StringBuilder sb = new StringBuilder(str.length() + pad);
        for (int ix = 0; ix < pad; ix++) {
            sb.append(' ');
        }

        sb.append(str);

        return sb.toString();
    }

    /**
     * Returns a positive integer hash code based on the incoming key String.
     * @param key the incoming String used to generate the hash code
     * @return a positive integer hash code based on the incoming key String
     */
    public static int safeViewIdFromString(String key) {
        // Keeps the low 24 bits, so ids run from 1 to 16,777,215 and stay below the 0x7F range
        // used by generated resource ids. A hashCode of -1 gives 16,777,215. Different keys can
        // share the same low 24 bits and collide.
        int viewId = key.hashCode() & 0xffffff;  // make positive
        if (viewId == 0) {
            //log this at info level just in case view id generation is causing an issue
            logInfo(TAG, String.format("safeViewIdFromString: WARNING, Hash generated a zero, setting to 1 but watch for possible view ID collision; key: %s", key));
            viewId = 1;
        }

        return viewId;
    }

    public static String buildViewIdKey(String sectionId, String fieldKey, String viewKey) {
        // Parts are joined with underscores, so ("a_b", "c", "d") and ("a", "b_c", "d") produce
        // the same key and therefore the same view id.
        return String.format("%s_%s_%s", sectionId, fieldKey, viewKey);
    }

    public static int generateSafeViewId(String sectionId, String fieldKey, String viewKey) {
        String uniqueKey = buildViewIdKey(sectionId, fieldKey, viewKey);
        return safeViewIdFromString(uniqueKey);
    }

    /**
     * Checks to see if a String is a UUID or not.
     * @param uuid the String tested for uuid format.
     * @return return true if the given String is a UUID and false otherwise
     */
    public static boolean isUuid(String uuid) {
        try {
            // The round trip only matches the lowercase canonical 36-character form. Uppercase
            // letters, or shortened forms such as "1-1-1-1-1" that UUID.fromString accepts, return
            // false, as does null.
            return UUID.fromString(uuid)
                    .toString()
                    .equals(uuid);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Safely converts a Number object to a String WITHOUT arbitrarily
     * appending `.0` to numbers that were originally integers, unless they
     * genuinely had a decimal part. Handles Double, Float, and other Number types.
     *
     * Example:
     * - 4.0 becomes "4"
     * - 4.5 becomes "4.5"
     *
     * @param number The Number object (Double, Integer, etc.) to convert.
     * @return The string representation of the number, or null if input is null.
     */
    public static String formatNumericToString(final Object number) {
        if (number == null) {
            return null;
        }

        // NaN fails the whole-number test and infinity is excluded, so they print as "NaN" and
        // "Infinity". -0.0 prints as "0".
        if (number instanceof Number) {
            double doubleValue = ((Number) number).doubleValue();

            // Check if the double value is a finite number and has no decimal part
            // e.g., 4.0 is true, 4.5 is false.
            if (doubleValue == Math.floor(doubleValue) && !Double.isInfinite(doubleValue)) {
                return String.valueOf((long) doubleValue);
            } else {
                // If the number has a decimal part or is infinite/NaN,
                // return it with its natural double string representation.
                return String.valueOf(doubleValue);
            }
        } else if (number instanceof String) {
            String strValue = (String) number;
            // A non-integral numeric string is returned as written, so "4.50" stays "4.50", while
            // "4.0" becomes "4".
            try {
                double parsedDouble = Double.parseDouble(strValue);
                if (parsedDouble == Math.floor(parsedDouble) && !Double.isInfinite(parsedDouble)) {
                    return String.valueOf((long) parsedDouble);
                }
            } catch (NumberFormatException e) {
                // Not a number, fall through to return the original string.
            }
            return strValue;
        } else {
            return number.toString();
        }
    }

    /**
     * Converts hours and minutes to a time in milliseconds.
     *
     * @param hour the hour component to convert
     * @param minute the minute component to convert
     * @return a value in millisconds for the given hours and minutes
     */
    public static long hoursAndMinutesToMillis(int hour, int minute) {
        // The long literals make the products long, so large hour values do not overflow int. For
        // example, 1 hour 30 minutes gives 5,400,000.
        return (hour * 3600000L) + (minute * 60000L);
    }
}
