package com.sydadex.fastfield.data;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.LookupData;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.TaskProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DBAdapter {

    private static SQLiteDatabase sqlDB;

    /**
     * Wraps a name in double quotes and doubles any embedded quote, e.g. a"b becomes "a""b", so a
     * list id or column name can't end the identifier early.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * All spaces are removed before splitting, and the -1 limit keeps trailing empty names, e.g.
     * "A, B," gives "A","B","".
     */
    private static String quoteColumnList(String dbColumnNames) {
        String[] names = dbColumnNames.replaceAll(" ", "").split(",", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(quoteIdentifier(names[i]));
        }
        return sb.toString();
    }

    public boolean loadLookupListDataToDb(ArrayList<LookupData> lookupDataList, final TaskProgressDialog progressDialog) {

        SQLiteStatement sqlt = null;
        boolean result = true;
        String currentLineData = "";
        String listId = null;

        long startMillis = System.currentTimeMillis();

        try {
            open();
            sqlDB.beginTransaction();

            Log.i("DBAdapter", "=== loadLookupListDataToDb progress start ===");
            progressDialog.showProgress("");
            progressDialog.startCounting(lookupDataList.size(),
                GlobalState.getInstance().getRes().getString(R.string.loading_lookup_lists_with_count, lookupDataList.size()));

            // the result is not reset per list; it carries over from the previous list
            for (LookupData lookupData : lookupDataList) {
                // Reset so an error logged for this list never shows a line from the previous
                // list.
                currentLineData = "";
                listId = lookupData.getListId();

                // read file from Amazon and put into a new list
                try {

                    // open file using save url
                    String path = lookupData.getPath();
                    String url = GatekeeperApiClient.getInstance().mediaAmazonDownloadUrlJSON(path);

                    URL urlObj = new URL(url);
                    URLConnection conn = (URLConnection) FirebasePerfUrlConnection.instrument(urlObj.openConnection());
                    conn.connect();

                    // read csv file into an array
                    String[] values = new String[0];

                    try (BufferedReader input = new BufferedReader(new InputStreamReader(new BufferedInputStream(FirebasePerfUrlConnection.openStream(urlObj)), StandardCharsets.UTF_8))) {

                        // Dynamically creates insert statement...
                        StringBuilder insertSql = new StringBuilder();
                        insertSql.append("INSERT INTO ");
                        insertSql.append(quoteIdentifier(listId)); // Quote value as an identifier in the SQL query.
                        insertSql.append(" (");
                        insertSql.append(quoteColumnList(lookupData.getDbColumnNames()));

                        // Only the count is used here, to emit one "?" placeholder per column.
                        String[] columns = lookupData.getDbColumnNames().split(",");

                        insertSql.append(") VALUES (");

                        String delim = "";
                        for (int i = 0; i < columns.length; i++) {
                            insertSql.append(delim.trim()).append("?");
                            delim = ",";
                        }

                        insertSql.append(");");

                        sqlt = sqlDB.compileStatement(insertSql.toString());
                        while ((currentLineData = input.readLine()) != null) {
                            values = currentLineData.split(",");
                            int i = 1;

                            // Parameters are 1-based. A row with more tokens than placeholders
                            // makes bindString throw, which the catch below logs with the token
                            // count.
                            for (String v : values) {
                                // add back line breaks, commas, etc.
                                sqlt.bindString(i, v.replace("&#44;", ",").replace("&#148;", "\"").replace("&#146;", "'")
                                        .replace("&#39;", "'").replace("&#9;", "\t")
                                        .replace("&#92;", "\\").replace("&#10;", "\n")
                                        .replace("&#13;", "\r").replace("&amp;", "&").trim());
                                i++;
                            }


                            // This is overwritten on every row, so after the loop it reflects only
                            // the last insert of this list.
                            result = sqlt.executeInsert() >= 0;
                            // Clearing matters because split(",") drops trailing empty tokens, so
                            // a short row binds fewer parameters. Unbound ones then insert as NULL
                            // instead of keeping the previous row's values.
                            sqlt.clearBindings();

                        }

                    } catch (Exception e) {
                        result = false;
                        Utilities.logException(e);
                        Utilities.logError("DBAdapter", String.format("Exception loading/parsing/saving lookup list file %s; currentLineData: '%s'; tokenCount: %s; error: %s", listId, currentLineData, values.length, e.getMessage()));
                    }

                } catch (Exception e) {
                    result = false;
                    Utilities.logException(e);
                    Utilities.logError("DBAdapter", String.format("Error Downloading Lookup Data File %s %s", listId, e.getMessage()));
                }
                // The LookupList entry is written only when the load succeeded, so a list without
                // an entry is treated as not loaded.
                if (result) {
                    try {
                        ContentValues values = new ContentValues();
                        values.put("AccountId", lookupData.getAccountId());
                        values.put("ListId", lookupData.getListId());
                        values.put("Name", lookupData.getName());
                        values.put("Path", lookupData.getPath());
                        values.put("Version", lookupData.getVersion());
                        Calendar c = new GregorianCalendar();
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // CreateDate and UpdateDate share one instant, formatted in the device's
                        // local time zone.
                        values.put("CreateDate", df.format(c.getTime()));
                        values.put("UpdateDate", df.format(c.getTime()));

                        if (sqlDB.insert("LookupList", null, values) == -1)
                            Utilities.logError("DBAdapter", String.format("createAndLoadLookupDataTable error adding entry into LookupList for %s", lookupData.getListId()));
                    } catch (Exception e) {
                        Utilities.logException(e);
                        Utilities.logError("DBAdapter", String.format("createAndLoadLookupDataTable exception: %s", e.getMessage()));
                        result = false;
                    }
                } else {
                    Utilities.logError("DBAdapter", String.format("createAndLoadLookupDataTable, load failed exception: %s : %s, AccountId = %s", lookupData.getName(), lookupData.getListId(), lookupData.getAccountId()));
                }
                // Advances once per list whether it loaded or not, matching the total given to
                // startCounting.
                progressDialog.incrementProgressBy(1);
            }

        } catch (Exception e) {
            result = false;
            Utilities.logException(e);
            Utilities.logError("DBAdapter", String.format("Exception loading Lookup Data file %s %s", listId, e.getMessage()));
        } finally {
            String logMessage = String.format("loadLookupListDataToDb: Done. LoadMillis: %s", System.currentTimeMillis() - startMillis);
            Utilities.logInfo("DBAdapter", logMessage);
            Log.i("DBAdapter", logMessage);
            // Runs even when open() or beginTransaction() threw, so the progress dialog is always
            // stopped.
            progressDialog.stopCounting(progressDialog.getLastNonCountingMessage());
            try {
                if (sqlt != null)
                    sqlt.close();
                // Marked successful even after an exception, so every row inserted before a
                // failure is committed along with the rest.
                sqlDB.setTransactionSuccessful();
                sqlDB.endTransaction();
            } catch (Exception e) {
                Utilities.logException(e);
            }
        }
        return result;
    }

    /**
     * Creates the table for one list, then downloads the CSV and inserts each line inside a single
     * transaction. Returns false if any insert or step fails.
     */
    public boolean createAndLoadLookupDataTable(LookupData lookupData) {

        boolean result = true;

        SQLiteStatement sqlt = null;
        String bulkImportSql;
        String listId = lookupData.getListId();
        InputStream inputStream = null;

        // read file from Amazon and put into a new list
        try {
            open();
            // The table must exist before the INSERT below is compiled against it.
            createLookupTable(lookupData.getDbColumnNames(), listId);

            // open file using save url
            String path = lookupData.getPath();
            String url = GatekeeperApiClient.getInstance().mediaAmazonDownloadUrlJSON(path);

            URL urlObj = new URL(url);
            URLConnection conn = (URLConnection) FirebasePerfUrlConnection.instrument(urlObj.openConnection());
            conn.connect();

            inputStream = new BufferedInputStream(FirebasePerfUrlConnection.openStream(urlObj));

            // read csv file into an array
            String line;
            String[] values;

            try (BufferedReader input = new BufferedReader(
                    new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                // Dynamically creates insert statement...
                StringBuilder insertSql = new StringBuilder();
                insertSql.append("INSERT INTO ");
                insertSql.append(quoteIdentifier(listId));
                insertSql.append(" (");
                insertSql.append(quoteColumnList(lookupData.getDbColumnNames()));

                values = lookupData.getDbColumnNames().split(",");

                insertSql.append(") VALUES (");

                String delim = "";
                for (String v : values) {
                    insertSql.append(delim.trim()).append("?");
                    delim = ",";
                }
                insertSql.append(");");

                bulkImportSql = insertSql.toString();

                sqlt = null;
                open();
                // The transaction starts only after the SQL is built, so everything inserted from
                // the file commits together in the finally below.
                sqlDB.beginTransaction();
                sqlt = sqlDB.compileStatement(bulkImportSql);

                while ((line = input.readLine()) != null) {
                    values = line.split(",");
                    int i = 1;

                    for (String v : values) {
                        // add back line breaks, commas, etc.
                        sqlt.bindString(i, v.replace("&#44;", ",").replace("&#148;", "\"").replace("&#146;", "'")
                                .replace("&#39;", "'").replace("&#9;", "\t")
                                .replace("&#92;", "\\").replace("&#10;", "\n")
                                .replace("&#13;", "\r").replace("&amp;", "&").trim());
                        i++;
                    }


                    // Unlike the multi-list loader, one failed row keeps the result false for the
                    // whole file.
                    if (sqlt.executeInsert() < 0) {
                        result = false;
                    }
                    // Cleared so a short row, with trailing empty tokens dropped by split, gets
                    // NULL in its missing columns instead of the previous row's values.
                    sqlt.clearBindings();

                }
            } catch (Exception e) {
                result = false;
                Utilities.logException(e);
                Utilities.logError("DBAdapter", String.format("Exception loading Lookup Data file %s %s", listId, e.getMessage()));
            } finally {
                try {
                    if (sqlt != null) {
                        sqlt.close();
                    }
                    // Committed even when reading failed part way, so rows inserted before the
                    // error remain in the table.
                    sqlDB.setTransactionSuccessful();
                    sqlDB.endTransaction();
                    inputStream.close();
                } catch (Exception e) {
                    Utilities.logException(e);
                }
            }

        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("DBAdapter", String.format("Error Downloading Lookup Data File %s %s", listId, e.getMessage()));
            result = false;
        }
        if (result) {
            try {
                ContentValues values = new ContentValues();
                values.put("AccountId", lookupData.getAccountId());
                values.put("ListId", lookupData.getListId());
                values.put("Name", lookupData.getName());
                values.put("Path", lookupData.getPath());
                values.put("Version", lookupData.getVersion());
                Calendar c = new GregorianCalendar();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                values.put("CreateDate", df.format(c.getTime()));
                values.put("UpdateDate", df.format(c.getTime()));

                // Only logged: a failed LookupList insert here still returns true.
                if (sqlDB.insert("LookupList", null, values) == -1)
                    Utilities.logError("DBAdapter", "createAndLoadLookupDataTable error adding entry into LookupList ");
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError("DBAdapter", String.format("createAndLoadLookupDataTable exception: %s", e.getMessage()));
                result = false;
            }
        } else {
            Utilities.logError("DBAdapter", String.format("createAndLoadLookupDataTable, load failed exception: %s : %s, AccountId = %s", lookupData.getName(), lookupData.getListId(), lookupData.getAccountId()));
        }

        return result;
    }
}
