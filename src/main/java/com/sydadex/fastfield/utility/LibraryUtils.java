package com.sydadex.fastfield.utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleOwnerKt;

import com.sydadex.fastfield.FileViewActivity;
import com.sydadex.fastfield.FormActivity;
import com.sydadex.fastfield.LibraryDetailFragment;
import com.sydadex.fastfield.OfflineToggleListener;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.StartActivity;
import com.sydadex.fastfield.SyncPendingFormsResultTask;
import com.sydadex.fastfield.adapters.CollapsableAdapter;
import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.data.GoogleAuthenticatorResult;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.DeviceInfo;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.FormDispatch;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.fieldmodels.LibraryGroup;
import com.sydadex.fastfield.fieldmodels.LookupField;
import com.sydadex.fastfield.fieldmodels.LookupRemoteFieldData;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.gatekeeper.GatekeeperResult;
import com.sydadex.fastfield.gatekeeper.HttpDownloadUtility;
import com.sydadex.fastfield.model.AvailableAccount;
import com.sydadex.fastfield.model.DataTable;
import com.sydadex.fastfield.model.MenuSortChoice;
import com.sydadex.fastfield.model.OrgSuggestion;
import com.sydadex.fastfield.model.UserGroupUser;
import com.sydadex.fastfield.ui.formpublished.FormPublishedActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kotlinx.coroutines.CoroutineScope;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's library work: logging in (online through the server, offline against the stored
 * user), keeping the local form library, dispatches and library groups in step with the server,
 * starting and saving form instances, submitting form media and data, list values and remote
 * lookups, the list sort choices, the offline toggle, and the two-factor and push-token calls.
 * Static members need no context; instance members use the one they were made with.
 */
public class LibraryUtils {

    // MARK: -
    // MARK: Public/Protected Static/Constant Members

    private static final String TAG = "LibraryUtils";

    /** Server result codes of api/authenticate that are not a plain success or failure. */
    public static final int ACCOUNT_NEED_TWOFACTOR = 1008;
    public static final int ACCOUNT_PASSWORD_EXPIRED = 1010;
    public static final int ACCOUNT_NEED_TWOFACTOR_SETUP = 1011;

    private static final String MULTI_ACCOUNT_ORGS_KEY_SUFFIX = "_multiAccountOrgs";
    private static final String THUMBNAIL_DIRECTORY = "thumbnails";
    private static final String ERROR_FILE_NAME = "errorFile.txt";

    // MARK: -
    // MARK: Private Members

    private final Context mContext;

    // MARK: -
    // MARK: Constructors

    public LibraryUtils() {
        this(GlobalState.getInstance().getApplicationContext());
    }

    public LibraryUtils(Context context) {
        mContext = context;
    }

    // MARK: -
    // MARK: Authentication

    /**
     * Logs in with a user name and password (and a two-factor code, "" when none). On success the
     * session is set up from the result and the user is stored for offline login. The two-factor
     * and password-expired results are returned as they are.
     */
    public AuthenticateResult authenticate(String username, String password, String code) throws GatekeeperException {
        ensureDeviceIdentity();
        AuthenticateResult result = GatekeeperApiClient.getInstance().authenticate(username, password, code, false);
        if (result != null && result.getCode() == 0) {
            GlobalState.getInstance().setCurrentUserName(username);
            applyCurrentSessionFromAuthResult(result, password);
        }
        return result;
    }

    /**
     * Logs in with a session token another login produced (an account switch or SSO). The password
     * to keep for offline login may be null; then none is stored.
     */
    public AuthenticateResult authenticateWithSessionToken(String sessionToken, String code, String passwordToPersist) throws GatekeeperException {
        ensureDeviceIdentity();
        AuthenticateResult result = GatekeeperApiClient.getInstance().authenticate(sessionToken, null, code, true);
        if (result != null && result.getCode() == 0) {
            if (!Utilities.stringIsBlank(result.getUserName())) {
                GlobalState.getInstance().setCurrentUserName(result.getUserName());
            }
            applyCurrentSessionFromAuthResult(result, passwordToPersist);
        }
        return result;
    }

    /**
     * Logs in with a Firebase ID token from a social sign-in: the token is exchanged for a session
     * (POST api/authenticate/firebase), then that session logs in.
     */
    public AuthenticateResult authenticateWithFirebaseToken(String firebaseIdToken, String code, String passwordToPersist) throws GatekeeperException {
        GatekeeperApiClient client = GatekeeperApiClient.getInstance();
        JSONObject body = new JSONObject();
        try {
            body.put("idToken", firebaseIdToken);
            body.put("authCode", code);
            body.put("deviceId", getDeviceId());
        } catch (JSONException e) {
            throw new GatekeeperException(e);
        }
        GatekeeperResult result = client.httpPostOrPut(GatekeeperApiClient.getBaseUrl() + "api/authenticate/firebase", "POST", body.toString(), "authenticateWithFirebaseToken()");
        if (result.getCode() == ACCOUNT_NEED_TWOFACTOR || result.getCode() == ACCOUNT_NEED_TWOFACTOR_SETUP || result.getCode() == ACCOUNT_PASSWORD_EXPIRED) {
            return new AuthenticateResult(result.getCode(), result.getData());
        }
        if (result.getCode() != 200 || result.getData() == null) {
            throw new GatekeeperException(result.getError(), result.getCode());
        }
        return authenticateWithSessionToken(result.getData().optString("sessionToken"), code, passwordToPersist);
    }

    /**
     * Offline login against the user stored by the last online login. With an org id, the stored
     * user must belong to the account recorded for that org; otherwise null.
     */
    public AuthenticateResult authenticateLocal(String username, String password, String orgId) {
        AuthenticateResult result = new DBAdapter().userLogin(username, password);
        if (result == null) {
            return null;
        }
        if (!Utilities.stringIsBlank(orgId)) {
            String accountUniqueId = null;
            for (Map.Entry<String, String> org : getMultiAccountOrgAccounts(username).entrySet()) {
                if (org.getKey().equalsIgnoreCase(orgId)) {
                    accountUniqueId = org.getValue();
                }
            }
            if (accountUniqueId != null && !accountUniqueId.equalsIgnoreCase(result.getAccountUniqueId())) {
                Utilities.logInfo(TAG, "authenticateLocal: stored user does not belong to the requested org");
                return null;
            }
        }
        result.setUserName(username);
        return result;
    }

    /**
     * Makes a login result the current session: ids, account settings and custom menus in
     * GlobalState, and, with a password, the user stored for offline login.
     */
    public static void applyCurrentSessionFromAuthResult(AuthenticateResult result, String password) {
        GlobalState gs = GlobalState.getInstance();
        if (!Utilities.stringIsBlank(result.getUserName())) {
            gs.setCurrentUserName(result.getUserName());
        }
        gs.setAuthenticateResult(result);
        gs.setLoggedIn(true);
        if (password != null) {
            gs.setCurrentPassword(password);
        }
        if (!Utilities.stringIsBlank(result.getSessionExpiration())) {
            gs.setSessionTokenExpireUtcMillis(Utilities.parse8601DateStringAsMillis(result.getSessionExpiration()));
        }
        gs.getSharedPreferences().edit().putBoolean(Constants.HAS_LOGGED_IN_KEY, true).apply();

        // Offline login needs a stored password; a session-token login without one keeps the old row.
        if (!Utilities.stringIsBlank(password) && result.getUserId() > 0) {
            new DBAdapter().userPersist(result.getUserId(), result.getAccountId(), gs.getCurrentUserName(), password,
                    result.getFirstName(), result.getLastName(), result.getAccountUniqueId(), result.getUserUniqueId());
        }

        // The menu file is downloaded, which the main thread may not do.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            new Thread(() -> loadCustomMenus(result)).start();
        } else {
            loadCustomMenus(result);
        }
    }

    /** Reads the account's custom menu file (a JSON array of menu entries) when it has one. */
    private static void loadCustomMenus(AuthenticateResult result) {
        GlobalState gs = GlobalState.getInstance();
        gs.setCustomMenus(null);
        if (Utilities.stringIsBlank(result.getCustomMenuFile()) || !gs.isNetworkConnected()) {
            return;
        }
        try {
            File dir = new File(Utilities.getInternalStorageDirectory(), "menus");
            dir.mkdirs();
            File menuFile = new File(dir, result.getCustomMenuFile());
            if (menuFile.getParentFile() != null) {
                menuFile.getParentFile().mkdirs();
            }
            if (GatekeeperApiClient.getInstance().downloadS3FileResult(result.getCustomMenuFile(), dir.getAbsolutePath())) {
                JSONArray jMenus = new JSONArray(new String(Files.readAllBytes(menuFile.toPath()), StandardCharsets.UTF_8));
                ArrayList<com.sydadex.fastfield.data.CustomMenu> menus = new ArrayList<>();
                for (int i = 0; i < jMenus.length(); i++) {
                    JSONObject jMenu = jMenus.optJSONObject(i);
                    if (jMenu != null) {
                        menus.add(new com.sydadex.fastfield.data.CustomMenu(jMenu));
                    }
                }
                gs.setCustomMenus(menus);
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("loadCustomMenus: %s", e.getMessage()));
        }
    }

    /** The device id and description sent with every login; made once and kept. */
    private static void ensureDeviceIdentity() {
        SharedPreferences prefs = GlobalState.getInstance().getSharedPreferences();
        if (Utilities.stringIsBlank(prefs.getString(Constants.DEVICE_ID_KEY, null))) {
            prefs.edit()
                    .putString(Constants.DEVICE_ID_KEY, UUID.randomUUID().toString())
                    .putString(Constants.DEVICE_DESCRIPTION_KEY, String.format("%s %s", Build.MANUFACTURER, Build.MODEL))
                    .apply();
        }
    }

    private static String getDeviceId() {
        ensureDeviceIdentity();
        return GlobalState.getInstance().getSharedPreferences().getString(Constants.DEVICE_ID_KEY, "");
    }

    /** Remembers the typed login so the login dialog can fill it in next time. */
    public static void persistLoginSet(String username, String password) {
        GlobalState.getInstance().getSharedPreferences().edit()
                .putBoolean(Constants.LOGIN_PERSISTED_KEY, true)
                .putString(Constants.LOGIN_USER_KEY, username)
                .putString(Constants.LOGIN_PASS_KEY, password)
                .apply();
    }

    public static void persistLoginClear() {
        GlobalState.getInstance().getSharedPreferences().edit()
                .putBoolean(Constants.LOGIN_PERSISTED_KEY, false)
                .remove(Constants.LOGIN_USER_KEY)
                .remove(Constants.LOGIN_PASS_KEY)
                .apply();
    }

    /** The session has expired: back to the login screen. */
    public static void handleSessionTimeout(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Utilities.logInfo(TAG, "handleSessionTimeout: session expired, returning to login");
        GlobalState.getInstance().clearSession();
        Intent intent = new Intent(activity, StartActivity.class);
        intent.putExtra("type", "logout");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /** 403: the session belongs to another account than the app's (changed in the portal). */
    public static boolean isAccountMismatchStatus(int statusCode) {
        return statusCode == 403;
    }

    // MARK: -
    // MARK: Multi-account org records

    /** org id -> account unique id of the orgs this user has logged in to. */
    private static LinkedHashMap<String, String> getMultiAccountOrgAccounts(String userName) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        for (JSONObject jOrg : readMultiAccountOrgs(userName)) {
            result.put(jOrg.optString("orgId"), jOrg.optString("accountUniqueId"));
        }
        return result;
    }

    private static List<JSONObject> readMultiAccountOrgs(String userName) {
        List<JSONObject> result = new ArrayList<>();
        String json = GlobalState.getInstance().getSharedPreferences().getString(multiAccountOrgsKey(userName), null);
        if (Utilities.stringIsBlank(json)) {
            return result;
        }
        try {
            JSONArray jOrgs = new JSONArray(json);
            for (int i = 0; i < jOrgs.length(); i++) {
                JSONObject jOrg = jOrgs.optJSONObject(i);
                if (jOrg != null && !Utilities.stringIsBlank(jOrg.optString("orgId"))) {
                    result.add(jOrg);
                }
            }
        } catch (JSONException e) {
            Utilities.logError(TAG, String.format("readMultiAccountOrgs: %s", e.getMessage()));
        }
        return result;
    }

    private static void writeMultiAccountOrgs(String userName, List<JSONObject> orgs) {
        JSONArray jOrgs = new JSONArray();
        for (JSONObject jOrg : orgs) {
            jOrgs.put(jOrg);
        }
        GlobalState.getInstance().getSharedPreferences().edit().putString(multiAccountOrgsKey(userName), jOrgs.toString()).apply();
    }

    private static String multiAccountOrgsKey(String userName) {
        return (userName == null ? "" : userName.toLowerCase(Locale.ROOT)) + MULTI_ACCOUNT_ORGS_KEY_SUFFIX;
    }

    /** account guid (unique id) -> org id, for filling in the org ids of the account list. */
    public static Map<String, String> getMultiAccountGuidToOrgIdMap(String userName) {
        Map<String, String> result = new HashMap<>();
        for (JSONObject jOrg : readMultiAccountOrgs(userName)) {
            if (!Utilities.stringIsBlank(jOrg.optString("accountUniqueId"))) {
                result.put(jOrg.optString("accountUniqueId"), jOrg.optString("orgId"));
            }
        }
        return result;
    }

    /** The orgs this user has logged in to, most recent first, for offline switching. */
    public static List<OrgSuggestion> getMultiAccountOrgSuggestions(String userName) {
        List<OrgSuggestion> result = new ArrayList<>();
        for (JSONObject jOrg : readMultiAccountOrgs(userName)) {
            String alias = jOrg.optString("orgAlias");
            result.add(new OrgSuggestion(jOrg.optString("orgId"), Utilities.stringIsBlank(alias) ? null : alias));
        }
        return result;
    }

    /** Records a login to an org; the org moves to the front of the list. */
    public static void recordMultiAccountOrgLogin(String userName, String orgId, String orgAlias, String accountUniqueId) {
        if (Utilities.stringIsBlank(userName) || Utilities.stringIsBlank(orgId)) {
            return;
        }
        List<JSONObject> orgs = readMultiAccountOrgs(userName);
        orgs.removeIf(o -> o.optString("orgId").equalsIgnoreCase(orgId));
        try {
            JSONObject jOrg = new JSONObject();
            jOrg.put("orgId", orgId);
            jOrg.putOpt("orgAlias", orgAlias);
            jOrg.putOpt("accountUniqueId", accountUniqueId);
            orgs.add(0, jOrg);
        } catch (JSONException e) {
            Utilities.logError(TAG, String.format("recordMultiAccountOrgLogin: %s", e.getMessage()));
        }
        writeMultiAccountOrgs(userName, orgs);
    }

    /** Drops the recorded orgs whose account the server no longer lists for this user. */
    public static void pruneMultiAccountOrgsAgainstAvailable(String userName, List<AvailableAccount> available) {
        if (available == null) {
            return;
        }
        Set<String> guids = new HashSet<>();
        Set<String> orgIds = new HashSet<>();
        for (AvailableAccount account : available) {
            guids.add(account.getAccountGuid());
            if (account.getOrgId() != null) {
                orgIds.add(account.getOrgId());
            }
        }
        List<JSONObject> orgs = readMultiAccountOrgs(userName);
        boolean changed = orgs.removeIf(o -> !guids.contains(o.optString("accountUniqueId")) && !orgIds.contains(o.optString("orgId")));
        if (changed) {
            writeMultiAccountOrgs(userName, orgs);
        }
    }

    // MARK: -
    // MARK: Two-factor settings and push token

    /** The user's two-factor methods (GET api/user/twofactor). */
    public AuthenticateResult twoFactorSetting() throws GatekeeperException {
        GatekeeperResult result = GatekeeperApiClient.getInstance().httpGet(GatekeeperApiClient.getBaseUrl() + "api/user/twofactor", "twoFactorSetting()");
        if (result.getCode() != 200 || result.getData() == null) {
            throw new GatekeeperException(result.getError(), result.getCode());
        }
        return new AuthenticateResult(result.getCode(), result.getData());
    }

    public boolean validateSMSPhoneNumber(String phoneNumber) throws GatekeeperException {
        return postTwoFactor("api/user/twofactor/sms", "phoneNumber", phoneNumber, "validateSMSPhoneNumber()");
    }

    public boolean validateSMSCode(String code) throws GatekeeperException {
        return postTwoFactor("api/user/twofactor/sms/validate", "code", code, "validateSMSCode()");
    }

    public boolean validateGoogleAuthenticator(String code) throws GatekeeperException {
        return postTwoFactor("api/user/twofactor/ga/validate", "code", code, "validateGoogleAuthenticator()");
    }

    public boolean deleteSMSAuthentication() throws GatekeeperException {
        return deleteTwoFactor("api/user/twofactor/sms", "deleteSMSAuthentication()");
    }

    public boolean deleteGoogleAuthenticator() throws GatekeeperException {
        return deleteTwoFactor("api/user/twofactor/ga", "deleteGoogleAuthenticator()");
    }

    public boolean deleteBackupCodes() throws GatekeeperException {
        return deleteTwoFactor("api/user/twofactor/backupcodes", "deleteBackupCodes()");
    }

    /** The authenticator-app secret and its QR code (data.code, data.qrCode as Base64 PNG). */
    public GoogleAuthenticatorResult getGoogleAuthenticator() throws GatekeeperException {
        GatekeeperResult result = GatekeeperApiClient.getInstance().httpGet(GatekeeperApiClient.getBaseUrl() + "api/user/twofactor/ga", "getGoogleAuthenticator()");
        if (result.getCode() != 200 || result.getData() == null) {
            throw new GatekeeperException(result.getError(), result.getCode());
        }
        Bitmap qrCode = null;
        String qrBase64 = result.getData().optString("qrCode");
        if (!Utilities.stringIsBlank(qrBase64)) {
            byte[] bytes = Base64.decode(qrBase64, Base64.DEFAULT);
            qrCode = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return new GoogleAuthenticatorResult(result.getData().optString("code"), qrCode);
    }

    /** New backup codes, one a line (POST api/user/twofactor/backupcodes, data.backupCodes[]). */
    public String generateBackupCodes() throws GatekeeperException {
        GatekeeperResult result = GatekeeperApiClient.getInstance().httpPostOrPut(GatekeeperApiClient.getBaseUrl() + "api/user/twofactor/backupcodes", "POST", "{}", "generateBackupCodes()");
        if (result.getCode() != 200 || result.getData() == null) {
            throw new GatekeeperException(result.getError(), result.getCode());
        }
        JSONArray jCodes = result.getData().optJSONArray("backupCodes");
        if (jCodes == null) {
            return result.getData().optString("backupCodes");
        }
        StringBuilder codes = new StringBuilder();
        for (int i = 0; i < jCodes.length(); i++) {
            if (i > 0) codes.append('\n');
            codes.append(jCodes.optString(i));
        }
        return codes.toString();
    }

    private boolean postTwoFactor(String path, String key, String value, String source) throws GatekeeperException {
        JSONObject body = new JSONObject();
        try {
            body.put(key, value);
        } catch (JSONException e) {
            throw new GatekeeperException(e);
        }
        GatekeeperResult result = GatekeeperApiClient.getInstance().httpPostOrPut(GatekeeperApiClient.getBaseUrl() + path, "POST", body.toString(), source);
        return result.getCode() == 200;
    }

    private boolean deleteTwoFactor(String path, String source) throws GatekeeperException {
        GatekeeperResult result = GatekeeperApiClient.getInstance().httpDelete(GatekeeperApiClient.getBaseUrl() + path, source);
        return result.getCode() == 200;
    }

    /** Registers this device's push token for the current user (POST api/user/pushtoken). */
    public static boolean registerPushNotificationToken(String token) {
        try {
            JSONObject body = new JSONObject();
            body.put("token", token);
            body.put("deviceId", getDeviceId());
            body.put("platform", "android");
            GatekeeperResult result = GatekeeperApiClient.getInstance().httpPostOrPut(GatekeeperApiClient.getBaseUrl() + "api/user/pushtoken", "POST", body.toString(), "registerPushNotificationToken()");
            return result.getCode() == 200 || result.getCode() == 201;
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("registerPushNotificationToken: %s", e.getMessage()));
            return false;
        }
    }

    // MARK: -
    // MARK: Counts for the main menu

    public static long retrieveFormDispatchCountForUser() {
        return new DBAdapter().formDispatchCountForUser();
    }

    public static long retrieveFormDispatchCountForGroup() {
        return new DBAdapter().formDispatchCountForGroup();
    }

    public static long retrieveFormCountForAccountUser() {
        return new DBAdapter().formCountForAccountUser();
    }

    public static long retrieveFormInstanceCountByStatus(Context context, FormStatus status) {
        return new DBAdapter().formInstanceCountByStatus(status);
    }

    public static long retriveLibraryGroupCountByStatus() {
        // The group table is made on first use, which may come after the main menu counts it.
        DBAdapter db = new DBAdapter();
        db.createLibraryGroupTables();
        return db.libraryGroupCount();
    }

    // MARK: -
    // MARK: Form library

    /**
     * Brings the local form library in step with the server: new and newer forms are downloaded,
     * forms no longer offered are removed. Returns 0, or the server's status code on failure.
     */
    public int syncAndReturnFormLibrary(TaskProgressDialog progressDialog) {
        GatekeeperApiClient client = GatekeeperApiClient.getInstance();
        DBAdapter db = new DBAdapter();
        int userId = GlobalState.getInstance().getCurrentUserId();
        try {
            ArrayList<FormSimple> remoteForms = client.formSimpleListRetrieve();
            Set<Integer> remoteIds = new HashSet<>();
            for (FormSimple remote : remoteForms) {
                remoteIds.add(remote.getFormId());
                boolean exists = db.formExists(remote.getFormId());
                if (!exists || db.getFormVersionFromLibrary(remote.getFormId(), userId) < remote.getVersion()) {
                    if (progressDialog != null) {
                        progressDialog.updateProgressMessage(remote.getFormName());
                    }
                    Form form = client.formRetrieveById(remote.getFormGuid());
                    if (exists) {
                        db.formLibraryDelete(remote.getFormId());
                    }
                    db.formLibraryAdd(form);
                }
                downloadThumbnail(remote.getFormThumbnail());
            }
            for (FormSimple local : db.formLibrarySimpleList()) {
                if (!remoteIds.contains(local.getFormId())) {
                    db.formLibraryDelete(local.getFormId());
                }
            }
            return 0;
        } catch (GatekeeperException e) {
            Utilities.logError(TAG, String.format("syncAndReturnFormLibrary: %s", e.getMessage()));
            return e.getStatusCode() != 0 ? e.getStatusCode() : 500;
        }
    }

    public ArrayList<FormSimple> loadLocalFormLibrary(String filter) {
        return Utilities.stringIsBlank(filter) ? new DBAdapter().formLibrarySimpleList() : new DBAdapter().formLibrarySimpleList(filter);
    }

    /** A library form, parsed; null when it is not in the local library. */
    public Form retrieveLibraryForm(int formId) {
        return new DBAdapter().formLibraryGet(formId, GlobalState.getInstance().getCurrentUserId());
    }

    public static boolean formExistsInLocalDb(int formId) {
        return new DBAdapter().formExists(formId);
    }

    public static int getFormVersionFromLibrary(int formId) {
        return new DBAdapter().getFormVersionFromLibrary(formId, GlobalState.getInstance().getCurrentUserId());
    }

    /** The version the server has of a library form; 0 when unknown. */
    public int getFormVersionFromServer(int formId) throws GatekeeperException {
        Form form = retrieveLibraryForm(formId);
        if (form == null || Utilities.stringIsBlank(form.getFormGuid())) {
            return 0;
        }
        return GatekeeperApiClient.getInstance().formVersionRetrieveById(form.getFormGuid());
    }

    /**
     * A form a draft turned out to be published as: the library is synced, then the form is read
     * from it. status[0] gets 0, or the server's status code when the sync failed.
     */
    public static Form tryResolveAsPublishedForm(Activity activity, int formId, int[] status) {
        LibraryUtils utils = new LibraryUtils(activity);
        int errorCode = utils.syncAndReturnFormLibrary(null);
        if (status != null && status.length > 0) {
            status[0] = errorCode;
        }
        if (errorCode != 0) {
            return null;
        }
        return utils.retrieveLibraryForm(formId);
    }

    public static Bitmap getFormThumbnailImage(String thumbnailFileName) {
        if (Utilities.stringIsBlank(thumbnailFileName)) {
            return null;
        }
        File file = new File(thumbnailDirectory(), thumbnailFileName);
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    private static File thumbnailDirectory() {
        File dir = new File(Utilities.getInternalStorageDirectory(), THUMBNAIL_DIRECTORY);
        dir.mkdirs();
        return dir;
    }

    private static void downloadThumbnail(String thumbnailFileName) {
        if (Utilities.stringIsBlank(thumbnailFileName) || new File(thumbnailDirectory(), thumbnailFileName).exists()) {
            return;
        }
        GatekeeperApiClient.getInstance().downloadS3FileResult(thumbnailFileName, thumbnailDirectory().getAbsolutePath());
    }

    // MARK: -
    // MARK: Library groups

    /** Downloads the user's library groups. Returns 0, or the server's status code on failure. */
    public static int returnLibraryGroup() {
        try {
            ArrayList<LibraryGroup> groups = GatekeeperApiClient.getInstance().libraryGroupListRetrieve();
            DBAdapter db = new DBAdapter();
            db.createLibraryGroupTables();
            db.insertLibraryGroups(groups, GlobalState.getInstance().getCurrentUserId(), GlobalState.getInstance().getCurrentAccountId());
            return 0;
        } catch (GatekeeperException e) {
            Utilities.logError(TAG, String.format("returnLibraryGroup: %s", e.getMessage()));
            return e.getStatusCode() != 0 ? e.getStatusCode() : 500;
        }
    }

    public ArrayList<LibraryGroup> loadLocalLibraryGroup() {
        return new DBAdapter().libraryGroupList();
    }

    /** Downloads the forms of one library group. Returns 0, or the server's status code. */
    public int syncAndReturnLibraryGroup(int libraryId, TaskProgressDialog progressDialog) {
        try {
            ArrayList<FormSimple> forms = GatekeeperApiClient.getInstance().libraryGroupRetrieve(libraryId);
            DBAdapter db = new DBAdapter();
            db.deleteLibraryGroupForms(libraryId);
            db.insertLibraryGroupForms(forms, libraryId);
            // The group's forms are started from the form library, so the library is synced too.
            return syncAndReturnFormLibrary(progressDialog);
        } catch (GatekeeperException e) {
            Utilities.logError(TAG, String.format("syncAndReturnLibraryGroup: %s", e.getMessage()));
            return e.getStatusCode() != 0 ? e.getStatusCode() : 500;
        }
    }

    public ArrayList<FormSimple> loadLocalLibraryGroupForms(int libraryId) {
        return new DBAdapter().formLibrarySimpleList(libraryId);
    }

    // MARK: -
    // MARK: Dispatches

    /**
     * Brings the local dispatches (inbox) in step with the server: new dispatches are downloaded,
     * withdrawn ones removed unless in progress, group flags updated. Returns 0, or the server's
     * status code on failure.
     */
    public static int syncAndReturnFormDispatchLibrary(TaskProgressDialog progressDialog) {
        GatekeeperApiClient client = GatekeeperApiClient.getInstance();
        DBAdapter db = new DBAdapter();
        try {
            List<FormDispatch> remoteDispatches = client.formDispatchListRetrieve();
            List<Integer> groupIds = GlobalState.getInstance().isGroupDispatchEnabled() ? client.groupDispatchIdListRetrieve() : new ArrayList<>();
            Set<Integer> remoteIds = new HashSet<>();
            for (FormDispatch remote : remoteDispatches) {
                remoteIds.add(remote.getDispatchId());
                if (!db.formDispatchExists(remote.getDispatchId())) {
                    if (progressDialog != null) {
                        progressDialog.updateProgressMessage(remote.getFormName());
                    }
                    Form dispatch = client.formDispatchRetrieveById(remote.getDispatchId(), true);
                    if (dispatch != null) {
                        db.formDispatchAdd(dispatch);
                    }
                }
                db.formDispatchUpdateIsGroupDispatch(remote.getDispatchId(), groupIds.contains(remote.getDispatchId()));
                downloadThumbnail(remote.getFormThumbnailFileName());
            }
            List<Integer> inProgress = db.formDispatchInProgressIds();
            for (FormDispatch local : db.formDispatchList()) {
                if (!remoteIds.contains(local.getDispatchId()) && !inProgress.contains(local.getDispatchId())) {
                    db.formDispatchDelete(local.getDispatchId());
                }
            }
            return 0;
        } catch (GatekeeperException e) {
            Utilities.logError(TAG, String.format("syncAndReturnFormDispatchLibrary: %s", e.getMessage()));
            return e.getStatusCode() != 0 ? e.getStatusCode() : 500;
        }
    }

    public static List<FormDispatch> getLocalFormDispatchLibrary(String filter) {
        return Utilities.stringIsBlank(filter) ? new DBAdapter().formDispatchList() : new DBAdapter().formDispatchList(filter);
    }

    /** The user's and the user's groups' dispatches scheduled for later; empty on failure. */
    public static List<FormDispatch> getUpcomingDispatches(TaskProgressDialog progressDialog) {
        List<FormDispatch> result = new ArrayList<>();
        try {
            result.addAll(GatekeeperApiClient.getInstance().upcomingDispatchListRetrieve());
            if (GlobalState.getInstance().isGroupDispatchEnabled()) {
                result.addAll(GatekeeperApiClient.getInstance().upcomingGroupDispatchListRetrieve());
            }
        } catch (GatekeeperException e) {
            Utilities.logError(TAG, String.format("getUpcomingDispatches: %s", e.getMessage()));
        }
        return result;
    }

    public static boolean dispatchExistsInLocalDb(int dispatchId) {
        return new DBAdapter().formDispatchExists(dispatchId);
    }

    public static boolean formDispatchUpdateIsGroupDispatch(int dispatchId, boolean isGroupDispatch) {
        return new DBAdapter().formDispatchUpdateIsGroupDispatch(dispatchId, isGroupDispatch);
    }

    /** A dispatch's form, from the local inbox or, when it is not there yet, from the server. */
    public Form retrieveDispatchForm(int dispatchId) {
        DBAdapter db = new DBAdapter();
        Form form = db.formDispatchGet(dispatchId);
        if (form == null && !GlobalState.getInstance().isWorkOffline() && Utilities.isNetworkAvailable()) {
            try {
                Form remote = GatekeeperApiClient.getInstance().formDispatchRetrieveById(dispatchId, true);
                if (remote != null && db.formDispatchAdd(remote)) {
                    form = db.formDispatchGet(dispatchId);
                }
            } catch (GatekeeperException e) {
                Utilities.logError(TAG, String.format("retrieveDispatchForm: %s", e.getMessage()));
            }
        }
        return form;
    }

    /** A dispatch's form by its reference id; the inbox is synced once when it is not found. */
    public Form retrieveDispatchFormByReferenceId(String referenceId) {
        DBAdapter db = new DBAdapter();
        int userId = GlobalState.getInstance().getCurrentUserId();
        int dispatchId = db.getDispatchIdByReferenceId(referenceId, userId);
        if (dispatchId <= 0 && !GlobalState.getInstance().isWorkOffline()) {
            syncAndReturnFormDispatchLibrary(null);
            dispatchId = db.getDispatchIdByReferenceId(referenceId, userId);
        }
        return dispatchId > 0 ? db.formDispatchGet(dispatchId) : null;
    }

    public boolean isFormDispatchInProgress(String dispatchId) {
        return new DBAdapter().formDispatchInProgress(dispatchId);
    }

    public boolean formDispatchInProgressRef(String referenceId) {
        return new DBAdapter().formDispatchRefInProgress(referenceId, GlobalState.getInstance().getCurrentUserId());
    }

    public String getFormDispatchInProgressInstanceId(String dispatchId) {
        return new DBAdapter().getFormDispatchInProgressInstanceId(dispatchId, GlobalState.getInstance().getCurrentUserId());
    }

    public String getFormDispatchRefInProgressInstanceId(String referenceId) {
        return new DBAdapter().getFormDispatchRefInProgressInstanceId(referenceId, GlobalState.getInstance().getCurrentUserId());
    }

    /** Takes a dispatch back from the server (a submitted preview) and drops the local copy. */
    public void formDispatchRecall(int dispatchId) throws GatekeeperException {
        if (GatekeeperApiClient.getInstance().formDispatchRecall(dispatchId)) {
            new DBAdapter().formDispatchDelete(dispatchId);
        }
    }

    // MARK: -
    // MARK: Starting forms

    /**
     * Makes a form the one being filled in: a new instance gets its submission id and media
     * folder. The caller starts FormActivity.
     */
    public static void startFormInstance(Form form, Activity activity) {
        GlobalState gs = GlobalState.getInstance();
        if (Utilities.stringIsBlank(form.getSubmissionId())) {
            form.setSubmissionId(UUID.randomUUID().toString());
            new File(form.mediaDirectory()).mkdirs();
        }
        if (Utilities.stringIsBlank(form.getCreationTimeStamp())) {
            form.setCreationTimeStamp(OffsetDateTime.now().toString());
        }
        gs.setSubmitted(false);
        gs.currentForm = form;
    }

    /** Starts a dispatch's form; the dispatch id stays on the instance. */
    public void startFormDispatchInstance(Form form, Activity activity) {
        startFormInstance(form, activity);
    }

    /**
     * Opens a form a draft resolved to, as a new instance. The first time, the "form published"
     * screen comes first; its "try your first submission" opens the form.
     */
    public static void startPublishedFormInstance(Activity activity, Form form) {
        if (FormPublishedGate.shouldShow(activity)) {
            FormPublishedActivity.start(activity, form.getFormId(), form.getFormName(), form.getVersion());
            return;
        }
        form.setCreationTimeStamp(OffsetDateTime.now().toString());
        startFormInstance(form, activity);
        activity.startActivity(new Intent(activity, FormActivity.class));
    }

    /** Opens a draft (unpublished) form as a preview that is never submitted. */
    public static void startDraftFormPreview(Form draft, Activity activity) {
        Form form = draft;
        try {
            if (!Utilities.stringIsBlank(draft.getFormDef())) {
                JSONObject jForm = new JSONObject(draft.getFormDef());
                jForm.put("formGuid", draft.getFormGuid());
                form = new Form(jForm);
            }
        } catch (JSONException e) {
            Utilities.logError(TAG, String.format("startDraftFormPreview: %s", e.getMessage()));
        }
        form.setPreview(true);
        form.setCreationTimeStamp(OffsetDateTime.now().toString());
        startFormInstance(form, activity);
        activity.startActivity(new Intent(activity, FormActivity.class));
    }

    public static void showDraftUnavailableDialog(Activity activity, Runnable onOk, String buttonTag, String dialogTag) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.form_not_found)
                .setMessage(R.string.form_not_found_msg)
                .setPositiveButton(R.string.ok, (d, which) -> {
                    if (onOk != null) onOk.run();
                })
                .show();
        PendoManager.tagConfirmDialog(dialog, buttonTag, null, dialogTag);
    }

    public static boolean isActivityResumed(Activity activity) {
        return activity instanceof LifecycleOwner
                && ((LifecycleOwner) activity).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    /** The activity's lifecycle scope; a plain activity gets the app's. */
    public static CoroutineScope activityCoroutineScope(Activity activity) {
        if (activity instanceof LifecycleOwner) {
            return LifecycleOwnerKt.getLifecycleScope((LifecycleOwner) activity);
        }
        return GlobalState.getInstance().getApplicationScope();
    }

    /**
     * After the process was recreated the current form is gone: it is read back from the saved
     * instance id. When it cannot be, and finishOnFailure is set, the screen closes with the
     * "state lost" result so its caller logs out.
     */
    public static void handleActivityNullFormState(Activity activity, Bundle savedInstanceState, boolean finishOnFailure) {
        GlobalState gs = GlobalState.getInstance();
        if (savedInstanceState != null) {
            String instanceId = savedInstanceState.getString(Constants.CURRENT_FORM_INSTANCE_ID_KEY);
            if (!Utilities.stringIsBlank(instanceId)) {
                gs.currentForm = retrieveFormInstanceForm(instanceId);
            }
        }
        if (gs.currentForm == null) {
            Utilities.logError(TAG, String.format("handleActivityNullFormState: form state lost in %s", activity.getClass().getSimpleName()));
            if (finishOnFailure) {
                activity.setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
                activity.finish();
            }
        }
    }

    // MARK: -
    // MARK: Form instances

    public static ArrayList<FormSimple> retrieveFormInstancesByStatus(FormStatus status, boolean includeFormDef) {
        return new DBAdapter().formInstanceSimpleListByStatus(status, includeFormDef);
    }

    public static ArrayList<FormSimple> retrieveFormInstancesByStatus(FormStatus status, boolean includeFormDef, String filter) {
        return new DBAdapter().formInstanceSimpleListByStatus(status, includeFormDef, filter);
    }

    public static Form retrieveFormInstanceForm(String instanceId) {
        return new DBAdapter().formInstanceGet(instanceId);
    }

    public static void changeFormInstanceStatus(FormStatus status, String instanceId) {
        new DBAdapter().changeFormInstanceStatus(status, instanceId);
    }

    /** Deletes a form instance and its media folder. */
    public static void deleteFormInstance(String instanceId) {
        new DBAdapter().formInstanceDelete(instanceId);
        if (!Utilities.stringIsBlank(instanceId)) {
            Utilities.deleteDirectory(new File(Utilities.getInternalStorageDirectory(), instanceId));
        }
    }

    /** Saves a form instance: updated when it is stored already, added otherwise. */
    public static void saveFormInstanceToLocalDb(Form form, FormStatus status, int accountId, int userId) {
        saveFormInstanceToLocalDb(form, status, accountId, userId, null, null);
    }

    /** As above with the form JSON and display mask made beforehand (null: made here). */
    public static void saveFormInstanceToLocalDb(Form form, FormStatus status, int accountId, int userId, String formJson, String displayMask) {
        if (form == null) {
            return;
        }
        if (displayMask != null) {
            form.setDisplayMaskValue(displayMask);
        }
        DBAdapter db = new DBAdapter();
        if (db.formExists(form.getSubmissionId())) {
            db.formInstanceUpdate(form, status, accountId, userId, formJson != null ? formJson : form.formToJSonString());
        } else {
            db.formInstanceAdd(form, status, accountId, userId, formJson);
        }
    }

    public void saveFormInstanceToLocalDb(Form form, FormStatus status) {
        GlobalState gs = GlobalState.getInstance();
        saveFormInstanceToLocalDb(form, status, gs.getCurrentAccountId(), gs.getCurrentUserId());
    }

    /** In kiosk mode every submission is stored as an instance of its own. */
    public void createFormInstanceKiosk(Form form, FormStatus status) {
        GlobalState gs = GlobalState.getInstance();
        new DBAdapter().formInstanceAdd(form, status, gs.getCurrentAccountId(), gs.getCurrentUserId());
    }

    /**
     * A new in-progress form from a submitted one: same answers, new submission id, media copied
     * when asked.
     */
    public static void copySubmittedForm(FormSimple source, Boolean copyMedia, TaskProgressDialog progressDialog, Activity activity) {
        Form sourceForm = retrieveFormInstanceForm(source.getInstanceId());
        if (sourceForm == null) {
            Utilities.logError(TAG, String.format("copySubmittedForm: instance %s not found", source.getInstanceId()));
            return;
        }
        String json = new DBAdapter().formInstanceGetString(source.getInstanceId());
        try {
            JSONObject jForm = new JSONObject(json);
            String newId = UUID.randomUUID().toString();
            jForm.put("submissionId", newId);
            jForm.put("creationTimeStamp", OffsetDateTime.now().toString());
            jForm.remove("submissionTimeStamp");
            jForm.remove("endFormTimeStamp");
            Form copy = new Form(jForm);
            File newMedia = new File(copy.mediaDirectory());
            newMedia.mkdirs();
            if (Boolean.TRUE.equals(copyMedia)) {
                File[] files = new File(sourceForm.mediaDirectory()).listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile() && !file.getName().endsWith(".json") && !file.getName().endsWith(".marker")) {
                            Utilities.copyFile(file, new File(newMedia, file.getName()));
                        }
                    }
                }
            }
            GlobalState gs = GlobalState.getInstance();
            saveFormInstanceToLocalDb(copy, FormStatus.IN_PROGRESS, gs.getCurrentAccountId(), gs.getCurrentUserId());
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("copySubmittedForm: %s", e.getMessage()));
        }
    }

    // MARK: -
    // MARK: Submission

    /**
     * Uploads one media file of a form: to the data-post override's media URL when the user has
     * one, else to the account's storage.
     */
    public void saveFormMedia(int accountId, JSONObject authParams, Form form, String fileName, int fileNumber, int fileCount) throws GatekeeperException {
        Utilities.logInfo(TAG, String.format("saveFormMedia: %s (%s of %s)", fileName, fileNumber, fileCount));
        String mediaPostUrl = Utilities.retrieveMediaPostOverrideUrl();
        if (!Utilities.stringIsBlank(mediaPostUrl)) {
            SubmissionUtils.directPostFormMedia(form.mediaDirectory(), fileName, mediaPostUrl, accountId);
        } else {
            GatekeeperApiClient.getInstance().mediaAmazonUploadFile(accountId, authParams, form.mediaDirectory(), fileName,
                    GatekeeperApiClient.UploadFileType.MEDIA, false, form.getSubmissionId());
        }
    }

    /**
     * Sends a form's data (formResultCreate) and, on success, marks it submitted: a direct post is
     * tracked, the dispatch is dropped from the inbox, and the instance is removed when the form
     * deletes on submission. isSync: sent from the sync list.
     */
    public static boolean saveFormDataResult(JSONObject authParams, Form form, boolean isSync, int accountId, int userId) throws GatekeeperException {
        JSONObject postJson;
        try {
            form.setSubmissionTimeStamp(OffsetDateTime.now().toString());
            postJson = form.formValuesToJSONObject(form);
        } catch (JSONException e) {
            throw new GatekeeperException(e);
        }
        String directPostUrl = Utilities.retrieveDataPostOverrideUrl();
        boolean success = GatekeeperApiClient.getInstance().formResultCreate(form, authParams, postJson, directPostUrl, accountId, userId);
        if (success) {
            if (!Utilities.stringIsBlank(directPostUrl)) {
                GatekeeperApiClient.getInstance().trackCustomerSubmit(form);
            }
            DBAdapter db = new DBAdapter();
            if (form.getDispatchId() > 0) {
                db.formDispatchDelete(form.getDispatchId());
            }
            if (form.getDeleteOnSubmission()) {
                deleteFormInstance(form.getSubmissionId());
            } else {
                saveFormInstanceToLocalDb(form, FormStatus.SUBMITTED, accountId, userId);
            }
            SharedPreferences prefs = GlobalState.getInstance().getSharedPreferences();
            prefs.edit().putInt(Constants.TOTAL_SUBMISSIONS_KEY, prefs.getInt(Constants.TOTAL_SUBMISSIONS_KEY, 0) + 1).apply();
        }
        return success;
    }

    public boolean saveFormDataResult(JSONObject authParams, Form form, boolean isSync, Activity activity, int accountId, int userId) throws GatekeeperException {
        return saveFormDataResult(authParams, form, isSync, accountId, userId);
    }

    /** Syncs the forms waiting in the sync list when online and automatic sync is on. */
    public static void syncPendingFormQueueIfOnline(Activity activity, LibraryDetailFragment fragment) {
        GlobalState gs = GlobalState.getInstance();
        // The backoff is asked last: each true answer starts a new wait, which would otherwise hold
        // back the library's own sync when there is nothing to send.
        if (!(activity instanceof androidx.fragment.app.FragmentActivity) || gs.isWorkOffline() || !gs.isNetworkConnected()
                || !gs.isAutoSyncForms() || new DBAdapter().formInstanceCountByStatus(FormStatus.SYNC) == 0
                || !gs.isFormSyncBackoffExpired()) {
            return;
        }
        new SyncPendingFormsResultTask((androidx.fragment.app.FragmentActivity) activity, fragment).execute();
    }

    // MARK: -
    // MARK: Error files (resuming a media upload)

    public void createErrorFile(int fileIndex, String errorFilePath) {
        writeToFile(String.valueOf(fileIndex), errorFilePath, ERROR_FILE_NAME);
    }

    public void deleteErrorFile(String errorFilePath) {
        new File(errorFilePath, ERROR_FILE_NAME).delete();
    }

    public boolean isErrorFile(String errorFilePath) {
        return new File(errorFilePath, ERROR_FILE_NAME).exists();
    }

    /** The index of the media file the last upload stopped at; 0 when unknown. */
    public int getErrorFileCount(String errorFilePath) {
        try {
            String text = new String(Files.readAllBytes(new File(errorFilePath, ERROR_FILE_NAME).toPath()), StandardCharsets.UTF_8).trim();
            return Integer.parseInt(text);
        } catch (Exception e) {
            return 0;
        }
    }

    // MARK: -
    // MARK: PDF reports

    /** Where a form's PDF report is kept: report.pdf in the form's media folder. */
    public static String getPdfReportFilePath(Form form) {
        if (form == null || Utilities.stringIsBlank(form.getSubmissionId())) {
            return null;
        }
        return new File(form.mediaDirectory(), "report.pdf").getAbsolutePath();
    }

    public static String getPdfReportFilePathIfExists(Form form) {
        String path = getPdfReportFilePath(form);
        return path != null && new File(path).exists() ? path : null;
    }

    public static void deleteFormReportPdf(Form form) {
        String path = getPdfReportFilePath(form);
        if (path != null) {
            new File(path).delete();
        }
    }

    /**
     * Downloads a submitted form's PDF report from the server and shows it.
     */
    public static class DownloadAndViewPDFTask extends AsyncTask<Form, String, String> {

        private final java.lang.ref.WeakReference<Activity> mActivity;
        private final TaskProgressDialog mProgressDialog;

        public DownloadAndViewPDFTask(Activity activity, TaskProgressDialog progressDialog) {
            mActivity = new java.lang.ref.WeakReference<>(activity);
            mProgressDialog = progressDialog;
        }

        @Override
        protected void onPreExecute() {
            if (mProgressDialog != null && mActivity.get() != null) {
                mProgressDialog.showProgress(mActivity.get().getString(R.string.loading_form));
            }
        }

        @Override
        protected String doInBackground(Form... forms) {
            String path = getPdfReportFilePath(forms[0]);
            if (path == null) {
                return null;
            }
            File file = new File(path);
            file.getParentFile().mkdirs();
            try (InputStream in = GatekeeperApiClient.getInstance().generatePDF(forms[0].getSubmissionId())) {
                Utilities.copyFile(in, file);
                return path;
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, String.format("DownloadAndViewPDFTask: %s", e.getMessage()));
                file.delete();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String path) {
            if (mProgressDialog != null) {
                mProgressDialog.hideProgress();
            }
            Activity activity = mActivity.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (path == null) {
                Utilities.showGenericAlertDialog(activity, activity.getString(R.string.error), activity.getString(R.string.something_went_wrong), true);
                return;
            }
            Intent intent = new Intent(activity, FileViewActivity.class);
            intent.putExtra(Constants.FILE_DIRECTORY_PATH_KEY, path);
            activity.startActivity(intent);
        }
    }

    /**
     * Downloads files (media keys) from storage into a folder.
     */
    public static class AmazonDownloadFilesTask extends AsyncTask<Void, Void, Boolean> {

        private final List<String> mKeys;
        private final String mPath;

        public AmazonDownloadFilesTask(List<String> keys, String path) {
            mKeys = keys;
            mPath = path;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean success = true;
            new File(mPath).mkdirs();
            for (String key : mKeys) {
                success &= GatekeeperApiClient.getInstance().downloadS3FileResult(key, mPath);
            }
            return success;
        }
    }

    /**
     * What the caller of PublishedFormResolver.resolveAndOpen does at each outcome.
     */
    public interface PublishedFormCallbacks {
        void runProgressHide(Activity activity);

        /** True when the callback showed the "unavailable" case itself. */
        boolean runUnavailable(Activity activity);

        void runOpened(Activity activity);
    }

    // MARK: -
    // MARK: Lists and lookups

    /** A global list's values, from the local copy. */
    public ArrayList<DataSource> getDataSources(String listId) {
        ArrayList<DataSource> values = new DBAdapter().getGlobalListValues(listId);
        return values != null ? values : new ArrayList<>();
    }

    /** A lookup list field's values (name, filter, score, value columns), from the local copy. */
    public ArrayList<DataSource> getLookupListDataSources(Field field) {
        List<String> columns = new ArrayList<>(Arrays.asList(field.getNameColumn(), field.getFilterKeyColumn(), field.getScoreColumn(), field.getValueColumn()));
        for (int i = 0; i < columns.size(); i++) {
            if (Utilities.stringIsBlank(columns.get(i))) {
                columns.set(i, null);
            }
        }
        String datasourceType = field.getDatasourceType() == null ? "" : field.getDatasourceType();
        List<DataSource> values = new DBAdapter().getLookupListValues(field.getLookupListId(), columns, datasourceType);
        return values != null ? new ArrayList<>(values) : new ArrayList<>();
    }

    /**
     * The data table columns a field shows, in the positions DBAdapter's data table lookups read:
     * id, remote id, local flag, then its name, filter, score and value columns as database column
     * names.
     */
    public static List<String> dataTablesGetFieldSpecifiedColumns(Field field) {
        DataTable table = new DBAdapter().dataTableGetDefinition(field.getLookupListId());
        List<String> columns = new ArrayList<>(Arrays.asList("Id", "RemoteId", "IsLocalOnly"));
        for (String column : Arrays.asList(field.getNameColumn(), field.getFilterKeyColumn(), field.getScoreColumn(), field.getValueColumn())) {
            // A list field names its columns by their database names (col_...); plain column names are mapped.
            columns.add(Utilities.stringIsBlank(column) || table == null ? null
                    : table.columnNameFromDbColumnName(column) != null ? column : table.dbColumnNameFromColumnName(column));
        }
        return columns;
    }

    /** Values from a list field's own web address (GET with the search text; data.dataSource[]). */
    public ArrayList<DataSource> getDataSourceRemote(String url, String searchText, String searchId, String source) throws GatekeeperException {
        String requestUrl = String.format("%s%ssearch=%s&id=%s", url, url.contains("?") ? "&" : "?",
                android.net.Uri.encode(searchText == null ? "" : searchText), android.net.Uri.encode(searchId == null ? "" : searchId));
        GatekeeperResult result = GatekeeperApiClient.getInstance().httpGet(requestUrl, source);
        ArrayList<DataSource> values = new ArrayList<>();
        JSONArray jValues = result.getData() != null ? result.getData().optJSONArray("dataSource") : null;
        if (jValues != null) {
            for (int i = 0; i < jValues.length(); i++) {
                JSONObject jValue = jValues.optJSONObject(i);
                if (jValue != null) {
                    values.add(new DataSource(jValue));
                }
            }
        }
        return values;
    }

    /** Only the values whose filter value matches (ignoring case); all when there is no filter. */
    public static ArrayList<DataSource> filterList(List<DataSource> dataSources, String filterValue) {
        ArrayList<DataSource> result = new ArrayList<>();
        if (dataSources == null) {
            return result;
        }
        for (DataSource dataSource : dataSources) {
            if (Utilities.stringIsBlank(filterValue) || filterValue.equalsIgnoreCase(dataSource.getFilterValue())) {
                result.add(dataSource);
            }
        }
        return result;
    }

    /**
     * A global list's values file downloaded from storage. The path is the download request the
     * list definition carries (posted as is, as for lookup lists); the file has one value a line:
     * name, value, and optionally filter value and score.
     */
    public ArrayList<DataSource> loadFile(String path) {
        ArrayList<DataSource> values = new ArrayList<>();
        try {
            // The path is the storage key JSON the server gives; it is posted as it is, as DBAdapter
            // does for lookup lists.
            File dir = new File(mContext.getCacheDir(), "globallists");
            dir.mkdirs();
            File file = File.createTempFile("globallist", ".json", dir);
            HttpDownloadUtility.downloadFile(GatekeeperApiClient.getInstance().mediaAmazonDownloadUrlJSON(path), file.getAbsolutePath());
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
            file.delete();
            JSONArray jValues = text.startsWith("[") ? new JSONArray(text) : new JSONObject(text).optJSONArray("dataSource");
            if (jValues != null) {
                for (int i = 0; i < jValues.length(); i++) {
                    JSONObject jValue = jValues.optJSONObject(i);
                    if (jValue != null) {
                        values.add(new DataSource(jValue));
                    }
                }
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("loadFile: %s, %s", path, e.getMessage()));
        }
        return values;
    }

    /** The account's global and lookup list definitions; null when the server could not be asked. */
    public AuthenticateResult retrieveLookupGlobalListDefinitions(int accountId) {
        try {
            return GatekeeperApiClient.getInstance().retrieveLookupGlobalListDefinitions(accountId);
        } catch (GatekeeperException e) {
            Utilities.logError(TAG, String.format("retrieveLookupGlobalListDefinitions: %s", e.getMessage()));
            return null;
        }
    }

    /** Runs a remote lookup with the values of its mapped fields ({fieldKey: value}). */
    public HashMap<String, String> remoteLookup(LookupField lookup, int formId) throws GatekeeperException {
        JSONObject query = new JSONObject();
        try {
            if (lookup.getRemoteFieldMappings() != null) {
                for (LookupRemoteFieldData mapping : lookup.getRemoteFieldMappings()) {
                    query.put(mapping.getFieldKey(), mapping.getValue() == null ? "" : mapping.getValue());
                }
            }
        } catch (JSONException e) {
            throw new GatekeeperException(e);
        }
        return GatekeeperApiClient.getInstance().retrieveRemoteLookup(lookup, query.toString(), formId);
    }

    /** Downloads the account's groups and their users into the local database. */
    public static void retrieveAndStoreRemoteUserGroupUsers() throws GatekeeperException {
        List<UserGroupUser> users = GatekeeperApiClient.getInstance().getUserGroupUsers();
        GlobalState gs = GlobalState.getInstance();
        new DBAdapter().userGroupUsersAddAll(users, gs.getCurrentUserId(), gs.getCurrentAccountId());
    }

    // MARK: -
    // MARK: List display

    /** The saved sort of a main-menu list; sort item 0 when none was saved. */
    public static MenuSortChoice getMenuSortChoice(int menu) {
        SharedPreferences prefs = GlobalState.getInstance().getSharedPreferences();
        String[] keys = menuSortKeys(menu);
        if (keys == null) {
            return new MenuSortChoice(0, true);
        }
        return new MenuSortChoice(prefs.getInt(keys[0], 0), prefs.getBoolean(keys[1], true));
    }

    public static void setMenuSortChoice(int menu, int sortItemId, boolean ascending) {
        String[] keys = menuSortKeys(menu);
        if (keys == null) {
            return;
        }
        GlobalState.getInstance().getSharedPreferences().edit().putInt(keys[0], sortItemId).putBoolean(keys[1], ascending).apply();
    }

    private static String[] menuSortKeys(int menu) {
        String prefix = String.valueOf(GlobalState.getInstance().getCurrentUserId());
        switch (menu) {
            case Constants.MENU_INBOX:
                return new String[]{prefix + Constants.MENU_INBOX_SORT_ITEM_KEY_SUFFIX, prefix + Constants.MENU_INBOX_SORT_IS_ASCENDING_KEY_SUFFIX};
            case Constants.MENU_LIBRARIES:
                return new String[]{prefix + Constants.MENU_LIBRARIES_SORT_ITEM_KEY_SUFFIX, prefix + Constants.MENU_LIBRARIES_SORT_IS_ASCENDING_KEY_SUFFIX};
            case Constants.MENU_ALL_FORMS:
                return new String[]{prefix + Constants.MENU_FORMS_SORT_ITEM_KEY_SUFFIX, prefix + Constants.MENU_FORMS_SORT_IS_ASCENDING_KEY_SUFFIX};
            case Constants.MENU_IN_PROGRESS:
                return new String[]{prefix + Constants.MENU_INPROGRESS_SORT_ITEM_KEY_SUFFIX, prefix + Constants.MENU_INPROGRESS_SORT_IS_ASCENDING_KEY_SUFFIX};
            case Constants.MENU_SYNC:
                return new String[]{prefix + Constants.MENU_SYNC_SORT_ITEM_KEY_SUFFIX, prefix + Constants.MENU_SYNC_SORT_IS_ASCENDING_KEY_SUFFIX};
            case Constants.MENU_SUBMITTED:
                return new String[]{prefix + Constants.MENU_SUBMITTED_SORT_ITEM_KEY_SUFFIX, prefix + Constants.MENU_SUBMITTED_SORT_IS_ASCENDING_KEY_SUFFIX};
            case Constants.MENU_KIOSK:
                return new String[]{prefix + Constants.MENU_KIOSK_SORT_ITEM_KEY_SUFFIX, prefix + Constants.MENU_KIOSK_SORT_IS_ASCENDING_KEY_SUFFIX};
            default:
                return null;
        }
    }

    /** Shows the list's rows compact or full and sets the menu item's icon to the other choice. */
    public static void toggleListExpandContract(LibraryDetailFragment fragment, ListAdapter adapter, MenuItem item, boolean compactView) {
        if (adapter instanceof CollapsableAdapter) {
            ((CollapsableAdapter) adapter).setCompactView(compactView);
            if (adapter instanceof ArrayAdapter) {
                ((ArrayAdapter<?>) adapter).notifyDataSetChanged();
            }
        }
        if (item != null) {
            item.setIcon(compactView ? R.drawable.arrow_expand_vertical : R.drawable.arrow_collapse_vertical);
            item.setTitle(compactView ? R.string.expand : R.string.collapse);
        }
    }

    /**
     * Switches between working online and offline. Going online needs a connection and a valid
     * session; the list is reloaded and the listener told.
     */
    public static void toggleOfflineMode(Activity activity, LibraryDetailFragment fragment, boolean offline, OfflineToggleListener listener) {
        GlobalState gs = GlobalState.getInstance();
        if (!offline) {
            if (!gs.isNetworkConnected()) {
                Utilities.showGenericAlertDialog(activity, activity.getString(R.string.no_internet_connection), activity.getString(R.string.no_internet_connection_msg), true);
                return;
            }
            if (!GatekeeperApiClient.getInstance().isSessionValid()) {
                gs.setWorkOffline(false);
                handleSessionTimeout(activity);
                return;
            }
        }
        gs.setWorkOffline(offline);
        if (fragment != null && fragment.isAdded()) {
            fragment.loadFormsListing();
        }
        if (listener != null) {
            listener.onOfflineToggleComplete(offline);
        }
    }

    public static void scrollToView(final View scrollView, final View view) {
        scrollView.post(() -> {
            int top = 0;
            View current = view;
            while (current != null && current != scrollView) {
                top += current.getTop();
                current = current.getParent() instanceof View ? (View) current.getParent() : null;
            }
            scrollView.scrollTo(0, top);
        });
    }

    // MARK: -
    // MARK: Files and device

    /** Writes text to dir/name (the folder is made when missing). */
    public static void writeToFile(String data, String dir, String name) {
        File folder = new File(dir);
        folder.mkdirs();
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(new File(folder, name)), StandardCharsets.UTF_8)) {
            writer.write(data);
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("writeToFile: %s/%s, %s", dir, name, e.getMessage()));
        }
    }

    /** The MIME type of a file from its extension; application/octet-stream when unknown. */
    public static String getContentType(String fileName) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        if (Utilities.stringIsBlank(extension) && fileName != null && fileName.contains(".")) {
            extension = fileName.substring(fileName.lastIndexOf('.') + 1);
        }
        String type = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
        return type != null ? type : "application/octet-stream";
    }

    public ActivityManager.MemoryInfo getAvailableMemory() {
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    /** The app and device a form is filled on, sent with the form. */
    public static DeviceInfo getDeviceInfo() {
        GlobalState gs = GlobalState.getInstance();
        DeviceInfo info = new DeviceInfo();
        info.setAppName(gs.getString(R.string.app_name));
        info.setAppVersion(Utilities.getVersionName(gs.getApplicationContext()));
        info.setDevice(Build.DEVICE);
        info.setSdkInt(Build.VERSION.SDK_INT);
        info.setRelease(Build.VERSION.RELEASE);
        info.setBrand(Build.BRAND);
        info.setManufacturer(Build.MANUFACTURER);
        info.setModel(Build.MODEL);
        info.setProduct(Build.PRODUCT);
        ActivityManager activityManager = (ActivityManager) gs.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
        }
        info.setTotalMemoryMb(memoryInfo.totalMem / (1024 * 1024));
        info.setFreeMemoryMb(memoryInfo.availMem / (1024 * 1024));
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        info.setTotalDiskMb(stat.getTotalBytes() / (1024 * 1024));
        info.setFreeDiskMb(stat.getAvailableBytes() / (1024 * 1024));
        return info;
    }
}
