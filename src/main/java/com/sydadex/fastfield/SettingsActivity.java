/*
 * Binds each settings switch to its GlobalState flag and each maintenance button to an action;
 * most actions wait for an OK in an OK/Cancel dialog. The cache size shown is the summed size of
 * the download cache and the internal cache directories, and it is measured again after a clear.
 * Both exports use one path: zipDirectory writes a zip into the internal cache directory, then
 * shareFile exposes it through the app's FileProvider to a send chooser. List and data table
 * deletions each use a new DBAdapter. Deleting the database ends with a logout.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.databinding.ActivitySettingsBinding;
import com.sydadex.fastfield.model.DataTable;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * App settings: the user's switches (offline, auto sync, debug, e-mail on submit, copy photos to
 * the gallery, barcode beep, OCR scan button) and the maintenance buttons (clear the download
 * cache, delete lists / data table lists / the database, e-mail or share the database and data,
 * export media files, two-factor setup). Shows the app version, screen density and device id.
 */
public class SettingsActivity extends AppCompatActivity implements TwoFactorSetupDialogFragment.TwoFactorSetupDialogListener {

    private static final String TAG = "SettingsActivity";

    /** Above this size the e-mail attachment is likely to be refused, so the user is warned first. */
    private static final double EMAIL_ZIP_WARNING_MB = 20;

    /**
     * Assigned in onCreate and read later by showDownloadCacheSize, so that method must not run
     * before the layout is inflated.
     */
    private ActivitySettingsBinding binding;
    private GlobalState globalState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalState = GlobalState.getInstance();

        binding = ActivitySettingsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        setSupportActionBar(binding.settingsActivityToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.settings);
        }

        // MARK: - Info

        binding.txtVersion.setText(String.format("%s (%s)", Utilities.getVersionName(this), Utilities.getVersionCode(this)));
        binding.screenDensity.setText(Utilities.getDensityName(this));
        String deviceId = globalState.getSharedPreferences().getString(Constants.DEVICE_ID_KEY, "");
        binding.txtStateId.setText(deviceId);
        showDownloadCacheSize();

        // MARK: - Switches

        binding.offlinePicker.setChecked(globalState.isWorkOffline());
        // Each listener is attached only after setChecked has seeded the switch from GlobalState,
        // so seeding does not write the value back; every later toggle writes straight through to
        // GlobalState.
        binding.offlinePicker.setOnCheckedChangeListener((v, checked) -> globalState.setWorkOffline(checked));

        binding.syncFormsPicker.setChecked(globalState.isAutoSyncForms());
        binding.syncFormsPicker.setOnCheckedChangeListener((v, checked) -> globalState.setAutoSyncForms(checked));

        binding.debugPicker.setChecked(globalState.isDebug());
        binding.debugPicker.setOnCheckedChangeListener((v, checked) -> globalState.setDebug(checked));

        binding.emailOnSubmitPicker.setChecked(globalState.isEmailOnSubmit());
        binding.emailOnSubmitPicker.setOnCheckedChangeListener((v, checked) -> globalState.setEmailOnSubmit(checked));

        binding.switchCopyPhotosToGallery.setChecked(globalState.isCopyNewPhotosToGallery());
        binding.switchCopyPhotosToGallery.setOnCheckedChangeListener((v, checked) -> globalState.setCopyNewPhotosToGallery(checked));

        binding.switchEnableBarcodeBeep.setChecked(globalState.isBarcodeBeep());
        binding.switchEnableBarcodeBeep.setOnCheckedChangeListener((v, checked) -> globalState.setBarcodeBeep(checked));

        // The OCR button preference only matters where the account has OCR scanning.
        boolean ocrAvailable = globalState.isOcrAccountLevelScanningEnabled();
        // The row and its divider are hidden together when the account has no OCR scanning; the
        // switch is seeded and wired either way.
        binding.ocrSettingsShowButtonLayout.setVisibility(ocrAvailable ? View.VISIBLE : View.GONE);
        binding.ocrSettingsShowButtonDivider.setVisibility(ocrAvailable ? View.VISIBLE : View.GONE);
        binding.switchShowOcrScanButton.setChecked(globalState.isOcrUserPrefScanningEnabled());
        binding.switchShowOcrScanButton.setOnCheckedChangeListener((v, checked) -> globalState.setOcrUserPrefScanningEnabled(checked));

        // MARK: - Buttons

        binding.btnClearCache.setOnClickListener(v -> confirm(R.string.settings_clear_cache, R.string.settings_clear_cache_confirm, this::clearCache));
        binding.btnDeleteLists.setOnClickListener(v -> confirm(R.string.settings_delete_lists, R.string.settings_delete_lists_confirm, this::deleteLists));
        binding.btnDeleteDataTableLists.setOnClickListener(v -> confirm(R.string.settings_delete_data_table_lists, R.string.settings_delete_data_table_lists_confirm, this::deleteDataTableLists));
        binding.btnDeleteDatabase.setOnClickListener(v -> confirm(R.string.settings_delete_database, R.string.settings_delete_database_confirm, this::deleteDatabase));
        // Both send buttons call sendDatabaseAndData: true aims at mail apps and applies the size
        // warning, false offers any app that accepts a zip.
        binding.btnEmailDatabaseAndData.setOnClickListener(v -> sendDatabaseAndData(true));
        binding.btnEmailDatabaseAndDataCloud.setOnClickListener(v -> sendDatabaseAndData(false));
        binding.btnExportMediaFiles.setOnClickListener(v -> confirm(R.string.settings_export_media_files, R.string.settings_export_media_files_confirm, this::exportMediaFiles));
        binding.btnTwoFactorAuthentication.setOnClickListener(v -> promptPasswordForTwoFactor());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Two-factor setup opened from settings ends in the dialog itself; there is no login to run.
     */
    @Override
    public void onTwoFactorLoginClick(String username, String password) {
    }

    // MARK: - Helpers

    private void confirm(int titleRes, int messageRes, Runnable action) {
        // The action runs only on OK; Cancel has no listener, so closing the dialog leaves
        // everything as it was.
        new AlertDialog.Builder(this)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, (d, w) -> action.run())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showDownloadCacheSize() {
        // Measures the same two directories that clearCache deletes, so after a clear the label
        // shows whatever is left in them.
        long bytes = directorySize(new File(Utilities.getDownloadCacheStorageDirectory()))
                + directorySize(new File(Utilities.getInternalCacheDirectory()));
        binding.txtDownloadCache.setText(String.format("%s MB", Utilities.bytesToMb(bytes, 2)));
    }

    /**
     * Adds up the byte sizes of all files under dir, recursing into subfolders. listFiles returns
     * null for a missing or unreadable directory or a plain file, which counts as 0; e.g. a folder
     * holding a 3,000-byte file and a subfolder with a 1,000-byte file totals 4,000.
     */
    private static long directorySize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                size += f.isDirectory() ? directorySize(f) : f.length();
            }
        }
        return size;
    }

    private void clearCache() {
        Utilities.deleteDirectory(new File(Utilities.getDownloadCacheStorageDirectory()));
        Utilities.deleteDirectory(new File(Utilities.getInternalCacheDirectory()));
        // Measured again after the deletes so the label matches the emptied directories.
        showDownloadCacheSize();
        Utilities.showGenericAlertDialog(this, getString(R.string.settings_clear_cache), getString(R.string.settings_done_msg), true);
    }

    private void deleteLists() {
        DBAdapter dbAdapter = new DBAdapter();
        // The list tables are made on first use; before any list has loaded there are none yet.
        dbAdapter.createGlobalListTables();
        dbAdapter.createLookupListTable();
        dbAdapter.deleleGlobalLists();
        dbAdapter.deleleLookupLists();
        Utilities.showGenericAlertDialog(this, getString(R.string.settings_delete_lists), getString(R.string.settings_done_msg), true);
    }

    private void deleteDataTableLists() {
        DBAdapter dbAdapter = new DBAdapter();
        // A null result is treated as no tables, and only the done message is shown.
        List<DataTable> tables = dbAdapter.dataTableGetAllDefinitions();
        if (tables != null) {
            // Each data table's rows live in a table named by its id, next to its definition row.
            for (DataTable table : tables) {
                // The table holding the rows is dropped first, then the definition row is removed;
                // both calls use the same id.
                dbAdapter.dropTableIfExists(table.getId());
                dbAdapter.dataTablesDeleteDefinition(table.getId());
            }
        }
        Utilities.showGenericAlertDialog(this, getString(R.string.settings_delete_data_table_lists), getString(R.string.settings_done_msg), true);
    }

    /**
     * Removes the local database file and logs out; the next login starts from a fresh database.
     */
    private void deleteDatabase() {
        // Builds the path internal storage directory, then databases, then APP_DATABASE_NAME. A
        // missing file is skipped and a failed delete is only logged; the logout runs in both
        // cases.
        File dbFile = new File(String.format("%s%sdatabases%s%s", Utilities.getInternalStorageDirectory(), File.separator, File.separator, Constants.APP_DATABASE_NAME));
        if (dbFile.exists() && !dbFile.delete()) {
            Utilities.logError(TAG, "deleteDatabase: could not delete " + dbFile.getPath());
        }
        Utilities.logout(this);
    }

    /**
     * Zips the database and the app's stored data and hands the zip to a mail app (email) or to
     * any app the user picks, such as a cloud drive (cloud).
     */
    private void sendDatabaseAndData(boolean email) {
        File zip;
        try {
            // Any I/O failure while zipping shows the exception message and returns before
            // anything is sent.
            zip = zipDirectory(Utilities.getInternalStorageDirectoryRoot(), "database_and_data.zip");
        } catch (IOException e) {
            Utilities.logException(e);
            Utilities.showGenericAlertDialog(this, getString(R.string.error), e.getMessage(), true);
            return;
        }

        // Mail uses the message/rfc822 type so the chooser favours mail apps; the cloud path sends
        // the zip as application/zip. Both use the same subject.
        Runnable send = () -> shareFile(zip, email ? "message/rfc822" : "application/zip",
                getString(R.string.settings_email_database_subject));
        // The size check applies only to e-mail. For example, a 25 MB zip asks first, while a 15
        // MB zip, or a zip of any size sent to the cloud, goes straight to the chooser.
        if (email && Utilities.bytesToMb(zip.length(), 2) > EMAIL_ZIP_WARNING_MB) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.warning_uc)
                    .setMessage(getString(R.string.settings_email_database_size_warning, Utilities.bytesToMb(zip.length(), 2)))
                    .setPositiveButton(android.R.string.ok, (d, w) -> send.run())
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            send.run();
        }
    }

    /**
     * Zips the stored form media (everything in the app's storage directory) and hands it to the
     * app the user picks.
     */
    private void exportMediaFiles() {
        try {
            // Uses the same zip-and-share path as the database export, with the same error
            // handling and no size check.
            File zip = zipDirectory(new File(Utilities.getInternalStorageDirectory()), "media_files.zip");
            shareFile(zip, "application/zip", getString(R.string.media_files));
        } catch (IOException e) {
            Utilities.logException(e);
            Utilities.showGenericAlertDialog(this, getString(R.string.error), e.getMessage(), true);
        }
    }

    private void shareFile(File file, String mimeType, String subject) {
        // The authority is the package name plus ".provider", which must match the FileProvider
        // declared for the app or getUriForFile fails. The read grant lets the chosen app open the
        // content URI.
        Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, subject));
    }

    /**
     * Writes every file under root into a zip in the app's cache directory (which is itself left
     * out) and returns it.
     */
    private File zipDirectory(File root, String zipName) throws IOException {
        // The name is fixed per export, so each run overwrites the previous zip of that name in
        // the cache directory, and clearCache removes it.
        File zipFile = new File(Utilities.getInternalCacheDirectory(), zipName);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            // The output file is passed down so the walk can skip it when root contains the cache
            // directory. Try-with-resources closes the stream, which writes the zip's central
            // directory.
            addToZip(out, root, root, zipFile);
        }
        return zipFile;
    }

    private static void addToZip(ZipOutputStream out, File root, File file, File zipFile) throws IOException {
        // Skips the zip being written, so the walk never reads its own output.
        if (file.equals(zipFile)) {
            return;
        }
        // Directories add no entries of their own, so empty folders do not appear in the zip.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addToZip(out, root, child, zipFile);
                }
            }
            return;
        }
        // Entry names are paths relative to root with forward slashes; e.g. root /a/ and file
        // /a/forms/p.jpg give "forms/p.jpg".
        String entryName = root.toURI().relativize(file.toURI()).getPath();
        out.putNextEntry(new ZipEntry(entryName));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns -1 at the end of the file.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
        out.closeEntry();
    }

    private void promptPasswordForTwoFactor() {
        final EditText password = new EditText(this);
        // The password variation masks the typed characters.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
                .setTitle(R.string.two_factor_setup)
                .setMessage(R.string.password)
                .setView(password)
                .setPositiveButton(android.R.string.ok, (d, w) -> TwoFactorSetupDialogFragment
                        .newInstance(globalState.getCurrentUserName(), password.getText().toString(), false)
                        .show(getSupportFragmentManager(), "twoFactorSetupDialog"))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
