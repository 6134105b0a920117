package com.sydadex.fastfield.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.maps.GeoApiContext;
import com.squareup.moshi.Moshi;
import com.sydadex.fastfield.App;
import com.sydadex.fastfield.data.CustomMenu;
import com.sydadex.fastfield.data.InstantAdapter;
import com.sydadex.fastfield.data.UUIDAdapter;
import com.sydadex.fastfield.enums.AuthTokenType;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The app's Application and singleton: the session (token, user, account), the launch and deep-link
 * state, the current form and its screen, the location updates, and the settings kept in the shared
 * preferences. It is the App, whose applicationScope outlives any screen. Account settings are stored under "<accountId><suffix>" keys (Constants *_KEY_SUFFIX).
 */
public class GlobalState extends App {

    // MARK: -
    // MARK: Public/Protected Static/Constant Members

    private static final String LOG_TAG = "GlobalState";
    private static final String STORAGE_DIRECTORY_NAME = "FastField";
    private static final String DEFAULT_DATE_FORMAT = "MM/dd/yyyy";
    private static final String WORK_OFFLINE_KEY = "workOffline";
    private static final String AUTO_SYNC_FORMS_KEY = "autoSyncForms";
    private static final String COPY_NEW_PHOTOS_TO_GALLERY_KEY = "copyNewPhotosToGallery";
    private static final String SETTINGS_PWD_KEY = "settingsPwd";
    private static final String CLEAR_COOKIES_KEY = "clearCookies";
    private static final String DEBUG_KEY = "debug";
    private static final String BARCODE_BEEP_KEY = "barcodeBeep";
    private static final String DRAFT_FORMS_PREVIEW_KEY = "android_is_draft_forms_preview_active";
    private static final boolean WHITE_LABEL = false;

    private static GlobalState instance;

    // MARK: -
    // MARK: Public Members

    public Context applicationContext;
    public Form currentForm;
    public final Logger logEntriesLogger = Logger.getLogger("FastField");

    // MARK: -
    // MARK: Private Members

    private Moshi moshi;
    private GeoApiContext geoApiContext;

    private String sessionToken;
    private long sessionTokenExpireUtcMillis;
    private boolean loggedIn;
    private final Map<AuthTokenType, String> portalApiTokens = new EnumMap<>(AuthTokenType.class);
    private boolean hasTwoFactor;
    private String forceAuthBaseUrl;
    private String pendingTrialAuthEmail;
    private String pendingTrialAuthPassword;
    private String pendingTrialAuthBaseUrl;
    private AuthenticateResult pendingTrialAuthenticateResult;

    private int currentAccountId;
    private String currentAccountUniqueId;
    private int currentUserId;
    private String currentUserName;
    private String currentUserUniqueId;
    private String currentPassword;
    private String fullName;
    private Collection<String> currentUserGroups = new ArrayList<>();

    private String prodUrl;
    private boolean ssoLoginInProgress;

    private String dataPostSecurityMethod;
    private String dataPostUserName;
    private String dataPostPassword;
    private String dataPostAPIKey;

    private String launchToken;
    private boolean dispatchLaunch;
    private boolean dispatchRefLaunch;
    private boolean groupTaskLaunch;
    private boolean openFormLaunch;
    private boolean openFormLoading;
    private boolean openInBox;
    private String notificationTargetUserName;
    private Map<String, Object> deepLinkOpenFormFields;
    private String returnUrl;
    private boolean returnToURLOnSubmit;

    private boolean twoPane;
    private int menuSelectedPosition;
    private int inboxCurrentTabPosition;
    private ArrayList<CustomMenu> customMenus;
    private long lastFormSyncMillis;

    private boolean kioskMode;
    private int kioskFormId;
    private boolean submitted;
    private boolean needsLocation;
    private boolean newSubForms;
    private int currentSubformIndex;
    private Activity currentFormActivity;
    private LinkedHashMap<String, View> currentFormFieldViews;

    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    private Location location;
    private long locationUpdateElapsedMillis;

    // MARK: -
    // MARK: Application

    public static GlobalState getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        applicationContext = getApplicationContext();
        FirebaseApp.initializeApp(this);
        prodUrl = getSharedPreferences().getString(Constants.PROD_URL_KEY_SUFFIX, null);
    }

    public Resources getRes() {
        return getResources();
    }

    public SharedPreferences getSharedPreferences() {
        return getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public Moshi getMoshi() {
        if (moshi == null) {
            moshi = new Moshi.Builder().add(UUIDAdapter.INSTANCE).add(InstantAdapter.INSTANCE).build();
        }
        return moshi;
    }

    public FirebaseRemoteConfig getFirebaseRemoteConfig() {
        return FirebaseRemoteConfig.getInstance();
    }

    /** The Directions client, keyed by the maps key in the manifest; null when there is none. */
    public GeoApiContext getGeoApiContext() {
        if (geoApiContext == null) {
            try {
                ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), android.content.pm.PackageManager.GET_META_DATA);
                String key = info.metaData == null ? null : info.metaData.getString("com.google.android.geo.API_KEY");
                if (key != null) {
                    geoApiContext = new GeoApiContext.Builder().apiKey(key).build();
                }
            } catch (Exception e) {
                Utilities.logError(LOG_TAG, "getGeoApiContext: " + e.getMessage());
            }
        }
        return geoApiContext;
    }

    public String getStorageDirectoryName() {
        return STORAGE_DIRECTORY_NAME;
    }

    public String getPreferenceString(String key) {
        return getSharedPreferences().getString(key, null);
    }

    public String getPreferenceStringAndDelete(String key) {
        String value = getPreferenceString(key);
        getSharedPreferences().edit().remove(key).apply();
        return value;
    }

    public void addPreferenceString(String key, String value) {
        getSharedPreferences().edit().putString(key, value).apply();
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** The debug setting; a debuggable build starts with it on. */
    public boolean isDebug() {
        return getSharedPreferences().getBoolean(DEBUG_KEY, (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    public void setDebug(boolean debug) {
        getSharedPreferences().edit().putBoolean(DEBUG_KEY, debug).apply();
    }

    public boolean isWhiteLabel() {
        return WHITE_LABEL;
    }

    // MARK: -
    // MARK: Session

    public String getSessionToken() { return sessionToken; }
    public void setSessionToken(String sessionToken) { this.sessionToken = sessionToken; }
    public long getSessionTokenExpireUtcMillis() { return sessionTokenExpireUtcMillis; }
    public void setSessionTokenExpireUtcMillis(long millis) { this.sessionTokenExpireUtcMillis = millis; }
    public boolean isLoggedIn() { return loggedIn; }
    public void setLoggedIn(boolean loggedIn) { this.loggedIn = loggedIn; }
    public boolean isHasTwoFactor() { return hasTwoFactor; }
    public void setHasTwoFactor(boolean hasTwoFactor) { this.hasTwoFactor = hasTwoFactor; }

    public String getPortalApiToken(AuthTokenType tokenType) {
        return portalApiTokens.get(tokenType);
    }

    public void setPortalApiToken(AuthTokenType tokenType, String token) {
        portalApiTokens.put(tokenType, token);
    }

    /** Ends the session: token, user, account, portal tokens and the open form. */
    public void clearSession() {
        sessionToken = null;
        sessionTokenExpireUtcMillis = 0;
        loggedIn = false;
        portalApiTokens.clear();
        currentAccountId = 0;
        currentAccountUniqueId = null;
        currentUserId = 0;
        currentUserUniqueId = null;
        currentPassword = null;
        fullName = null;
        currentUserGroups = new ArrayList<>();
        customMenus = null;
        currentForm = null;
        kioskMode = false;
    }

    /** Set by the trial sign-up: authentication goes to this base URL instead of prodUrl while set. */
    public String getForceAuthBaseUrl() { return forceAuthBaseUrl; }
    public void setForceAuthBaseUrl(String url) { this.forceAuthBaseUrl = url; }

    public void setPendingTrialAuth(String email, String password) {
        this.pendingTrialAuthEmail = email;
        this.pendingTrialAuthPassword = password;
    }
    public String getPendingTrialAuthEmail() { return pendingTrialAuthEmail; }
    public String getPendingTrialAuthPassword() { return pendingTrialAuthPassword; }
    public String getPendingTrialAuthBaseUrl() { return pendingTrialAuthBaseUrl; }
    public void setPendingTrialAuthBaseUrl(String url) { this.pendingTrialAuthBaseUrl = url; }
    public AuthenticateResult getPendingTrialAuthenticateResult() { return pendingTrialAuthenticateResult; }
    public void setPendingTrialAuthenticateResult(AuthenticateResult result) { this.pendingTrialAuthenticateResult = result; }

    // MARK: -
    // MARK: User and account

    public int getCurrentAccountId() { return currentAccountId; }
    public void setCurrentAccountId(int id) { this.currentAccountId = id; }
    public String getCurrentAccountUniqueId() { return currentAccountUniqueId; }
    public void setCurrentAccountUniqueId(String id) { this.currentAccountUniqueId = id; }
    public int getCurrentUserId() { return currentUserId; }
    public void setCurrentUserId(int id) { this.currentUserId = id; }
    public String getCurrentUserName() { return currentUserName; }
    public void setCurrentUserName(String name) { this.currentUserName = name; }
    public String getCurrentUserUniqueId() { return currentUserUniqueId; }
    public void setCurrentUserUniqueId(String id) { this.currentUserUniqueId = id; }
    public String getCurrentPassword() { return currentPassword; }
    public void setCurrentPassword(String password) { this.currentPassword = password; }
    public String getFullName() { return fullName; }
    public void setFullName(String fullName) { this.fullName = fullName; }
    public Collection<String> getCurrentUserGroups() { return currentUserGroups; }
    public void setCurrentUserGroups(Collection<String> groups) { this.currentUserGroups = groups == null ? new ArrayList<>() : groups; }

    public String getDefaultDateFormat() {
        return getSharedPreferences().getString(accountKey(Constants.DEFAULT_DATE_FORMAT_KEY_SUFFIX), DEFAULT_DATE_FORMAT);
    }

    /**
     * Stores the account settings that the server sent with a login under this account's keys, and
     * the session values that come with them.
     */
    public void setAuthenticateResult(AuthenticateResult result) {
        setSessionToken(result.getSessionToken());
        setCurrentAccountId(result.getAccountId());
        setCurrentAccountUniqueId(result.getAccountUniqueId());
        setCurrentUserId(result.getUserId());
        setCurrentUserUniqueId(result.getUserUniqueId());
        setFullName(result.getFirstName() + " " + result.getLastName());
        setCurrentUserGroups(result.getRoles());
        setDataPostSecurityMethod(result.getDataPostSecurityMethod());
        setDataPostUserName(result.getDataPostUserName());
        setDataPostPassword(result.getDataPostPassword());
        setDataPostAPIKey(result.getDataPostAPIKey());
        getSharedPreferences().edit()
                .putString(accountKey(Constants.DEFAULT_DATE_FORMAT_KEY_SUFFIX), Utilities.stringIsBlank(result.getDefaultDateFormat()) ? DEFAULT_DATE_FORMAT : result.getDefaultDateFormat())
                .putBoolean(accountKey(Constants.IS_TASKS_ENABLED_KEY_SUFFIX), result.isTasksEnabled())
                .putBoolean(accountKey(Constants.IS_GROUP_DISPATCH_ENABLED_KEY_SUFFIX), result.isGroupDispatchEnabled())
                .putBoolean(accountKey(Constants.IS_FORM_STATUS_ENABLED_KEY_SUFFIX), result.isFormStatusEnabled())
                .putBoolean(accountKey(Constants.IS_DATA_TABLES_ENABLED_KEY_SUFFIX), result.isDataTablesEnabled())
                .putBoolean(accountKey(Constants.OCR_ACCOUNT_LEVEL_ENABLED_KEY_SUFFIX), result.isOcrScanningEnabled())
                .putBoolean(accountKey(Constants.AIOCR_ACCOUNT_LEVEL_ENABLED_KEY_SUFFIX), result.isAiocrScanningEnabled())
                .putBoolean(accountKey(Constants.ASSET_TRACKING_TRACK_FORM_ACTIONS_KEY_SUFFIX), result.isTrackFormActions())
                .putBoolean(accountKey(Constants.ASSET_TRACKING_TRACK_CHECK_IN_OUT_KEY_SUFFIX), result.isTrackCheckInOut())
                .putBoolean(accountKey(Constants.ASSET_TRACKING_TRACK_LOCATION_BREADCRUMBS_KEY_SUFFIX), result.isTrackLocationBreadCrumbs())
                .putInt(accountKey(Constants.ASSET_TRACKING_BREADCRUMB_FREQUENCY_KEY_SUFFIX), result.getTrackLocationBreadCrumbsFrequency())
                .putBoolean(accountKey(Constants.INBOX_MENU_HIDDEN_KEY_SUFFIX), result.isInBoxMenuHidden())
                .putBoolean(accountKey(Constants.LIBRARY_MENU_HIDDEN_KEY_SUFFIX), result.isLibraryMenuHidden())
                .putBoolean(accountKey(Constants.FORMS_MENU_HIDDEN_KEY_SUFFIX), result.isFormsMenuHidden())
                .putBoolean(accountKey(Constants.SYNC_MENU_HIDDEN_KEY_SUFFIX), result.isSyncMenuHidden())
                .putBoolean(accountKey(Constants.SUBMITTED_MENU_HIDDEN_KEY_SUFFIX), result.isSubmittedMenuHidden())
                .putBoolean(accountKey(Constants.KIOSK_MENU_HIDDEN_KEY_SUFFIX), result.isKioskMenuHidden())
                .putBoolean(accountKey(Constants.SWITCH_ACCOUNTS_MENU_HIDDEN_KEY_SUFFIX), result.isSwitchAccountsMenuHidden())
                .putBoolean(accountKey(Constants.COPY_EDIT_MENU_HIDDEN_KEY_SUFFIX), result.isCopyEditMenuHidden())
                .putBoolean(accountKey(Constants.EDIT_FORM_MENU_HIDDEN_KEY_SUFFIX), result.isEditFormMenuHidden())
                .putString(accountKey(Constants.CUSTOM_MENU_FILE_KEY_SUFFIX), result.getCustomMenuFile())
                .putInt(accountKey(Constants.CUSTOM_MENU_VERSION_KEY_SUFFIX), result.getCustomMenuVersion())
                .apply();
    }

    private String accountKey(String suffix) {
        return currentAccountId + suffix;
    }

    private boolean accountFlag(String suffix) {
        return getSharedPreferences().getBoolean(accountKey(suffix), false);
    }

    // MARK: -
    // MARK: Hosts and SSO

    public String getProdUrl() {
        return forceAuthBaseUrl != null ? forceAuthBaseUrl : prodUrl;
    }

    public void setProdUrl(String prodUrl) {
        this.prodUrl = prodUrl;
        getSharedPreferences().edit().putString(Constants.PROD_URL_KEY_SUFFIX, prodUrl).apply();
    }

    /** The portal API of the same region as the server URL; a server URL of another host is its own portal. */
    public String getPortalBaseUrl() {
        String url = getProdUrl();
        if (url == null || url.startsWith(Constants.BASE_PROD_US_URL)) {
            return Constants.BASE_PROD_US_PORTAL_URL;
        }
        if (url.startsWith(Constants.BASE_DEV_URL)) {
            return Constants.BASE_DEV_PORTAL_URL;
        }
        return url.endsWith("/") ? url : url + "/";
    }

    public String getSsoAdminPortalBaseUrl() {
        return getSharedPreferences().getString(Constants.SSO_ADMIN_PORTAL_BASE_URL_KEY, Constants.BASE_PROD_US_MANAGE_URL);
    }

    /** Stores the SSO portal base URL; a blank one falls back to the default portal. */
    public void setSsoAdminPortalBaseUrl(String baseUrl, String ssoUrl) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        if (Utilities.stringIsBlank(baseUrl)) {
            editor.remove(Constants.SSO_ADMIN_PORTAL_BASE_URL_KEY);
        } else {
            editor.putString(Constants.SSO_ADMIN_PORTAL_BASE_URL_KEY, baseUrl);
        }
        if (ssoUrl != null) {
            editor.putString(Constants.SSO_FULL_URL_KEY, ssoUrl);
        }
        editor.apply();
    }

    public String getAppDefaultSingleSignOnUrl() {
        return getSsoAdminPortalBaseUrl();
    }

    public String getAppDefaultSsoReturnUrl() {
        String url = getProdUrl();
        return url == null ? Constants.BASE_PROD_US_URL : url;
    }

    public boolean isClearCookies() { return getSharedPreferences().getBoolean(CLEAR_COOKIES_KEY, false); }
    public void setClearCookies(boolean clear) { getSharedPreferences().edit().putBoolean(CLEAR_COOKIES_KEY, clear).apply(); }
    public boolean isSsoLoginInProgress() { return ssoLoginInProgress; }
    public void setSsoLoginInProgress(boolean inProgress) { this.ssoLoginInProgress = inProgress; }

    // MARK: -
    // MARK: Data-post override

    public String getDataPostSecurityMethod() { return dataPostSecurityMethod; }
    public void setDataPostSecurityMethod(String method) { this.dataPostSecurityMethod = method; }
    public String getDataPostUserName() { return dataPostUserName; }
    public void setDataPostUserName(String userName) { this.dataPostUserName = userName; }
    public String getDataPostPassword() { return dataPostPassword; }
    public void setDataPostPassword(String password) { this.dataPostPassword = password; }
    public String getDataPostAPIKey() { return dataPostAPIKey; }
    public void setDataPostAPIKey(String apiKey) { this.dataPostAPIKey = apiKey; }

    // MARK: -
    // MARK: Launch and deep link

    public String getLaunchToken() { return launchToken; }
    public void setLaunchToken(String launchToken) { this.launchToken = launchToken; }
    /** A dispatch opened by its token while no user is logged in. */
    public boolean isAnonDispatchLaunch() { return dispatchLaunch && !loggedIn && !Utilities.stringIsBlank(launchToken); }
    public boolean isDispatchLaunch() { return dispatchLaunch; }
    public void setDispatchLaunch(boolean launch) { this.dispatchLaunch = launch; }
    public boolean isDispatchRefLaunch() { return dispatchRefLaunch; }
    public void setDispatchRefLaunch(boolean launch) { this.dispatchRefLaunch = launch; }
    public boolean isGroupTaskLaunch() { return groupTaskLaunch; }
    public void setGroupTaskLaunch(boolean launch) { this.groupTaskLaunch = launch; }
    public boolean isOpenFormLaunch() { return openFormLaunch; }
    public void setOpenFormLaunch(boolean launch) { this.openFormLaunch = launch; }
    public boolean isOpenFormLoading() { return openFormLoading; }
    public void setOpenFormLoading(boolean loading) { this.openFormLoading = loading; }
    public boolean isOpenInBox() { return openInBox; }
    public void setOpenInBox(boolean openInBox) { this.openInBox = openInBox; }
    public String getNotificationTargetUserName() { return notificationTargetUserName; }
    public void setNotificationTargetUserName(String userName) { this.notificationTargetUserName = userName; }
    public Map<String, Object> getDeepLinkOpenFormFields() { return deepLinkOpenFormFields; }
    public void setDeepLinkOpenFormFields(Map<String, Object> fields) { this.deepLinkOpenFormFields = fields; }
    public String getReturnUrl() { return returnUrl; }
    public void setReturnUrl(String returnUrl) { this.returnUrl = returnUrl; }
    public boolean isReturnToURLOnSubmit() { return returnToURLOnSubmit; }
    public void setReturnToURLOnSubmit(boolean returnToURL) { this.returnToURLOnSubmit = returnToURL; }

    // MARK: -
    // MARK: UI state and settings

    public boolean isTwoPane() { return twoPane; }
    public void setTwoPane(boolean twoPane) { this.twoPane = twoPane; }
    public int getMenuSelectedPosition() { return menuSelectedPosition; }
    public void setMenuSelectedPosition(int position) { this.menuSelectedPosition = position; }
    public int getInboxCurrentTabPosition() { return inboxCurrentTabPosition; }
    public void setInboxCurrentTabPosition(int position) { this.inboxCurrentTabPosition = position; }

    public boolean isInBoxShowFutureTasksWhenOnline() {
        return getSharedPreferences().getBoolean(currentUserId + Constants.INBOX_SHOW_FUTURE_TASKS_WHEN_ONLINE_KEY_SUFFIX, false);
    }

    public void setInBoxShowFutureTasksWhenOnline(int userId, boolean show) {
        getSharedPreferences().edit().putBoolean(userId + Constants.INBOX_SHOW_FUTURE_TASKS_WHEN_ONLINE_KEY_SUFFIX, show).apply();
    }

    public ArrayList<CustomMenu> getCustomMenus() { return customMenus; }
    public void setCustomMenus(ArrayList<CustomMenu> menus) { this.customMenus = menus; }

    /** The custom menu shown under a main-menu id. */
    public CustomMenu getCustomMenu(int menuIndex) {
        if (customMenus != null) {
            for (CustomMenu menu : customMenus) {
                if (menu.getMenuIndex() == menuIndex) {
                    return menu;
                }
            }
        }
        return null;
    }

    public boolean isWorkOffline() { return getSharedPreferences().getBoolean(WORK_OFFLINE_KEY, false); }
    public void setWorkOffline(boolean workOffline) { getSharedPreferences().edit().putBoolean(WORK_OFFLINE_KEY, workOffline).apply(); }
    public boolean isAutoSyncForms() { return getSharedPreferences().getBoolean(AUTO_SYNC_FORMS_KEY, true); }
    public void setAutoSyncForms(boolean autoSync) { getSharedPreferences().edit().putBoolean(AUTO_SYNC_FORMS_KEY, autoSync).apply(); }

    /** True at most once every FORM_SYNC_REFRESH_BACKOFF_MS; each true answer starts a new wait. */
    public boolean isFormSyncBackoffExpired() {
        long now = SystemClock.elapsedRealtime();
        if (lastFormSyncMillis != 0 && now - lastFormSyncMillis < Constants.FORM_SYNC_REFRESH_BACKOFF_MS) {
            return false;
        }
        lastFormSyncMillis = now;
        return true;
    }

    public boolean isPasswordProtectSettings() { return !Utilities.stringIsBlank(getSettingsPwd()); }
    public String getSettingsPwd() { return getSharedPreferences().getString(SETTINGS_PWD_KEY, null); }
    public boolean isDraftFormsPreviewEnabled() { return getFirebaseRemoteConfig().getBoolean(DRAFT_FORMS_PREVIEW_KEY); }
    public boolean isEmailOnSubmit() { return getSharedPreferences().getBoolean(Constants.EMAIL_ON_SUBMIT_KEY, false); }
    public void setEmailOnSubmit(boolean email) { getSharedPreferences().edit().putBoolean(Constants.EMAIL_ON_SUBMIT_KEY, email).apply(); }
    public boolean isCopyNewPhotosToGallery() { return getSharedPreferences().getBoolean(COPY_NEW_PHOTOS_TO_GALLERY_KEY, false); }
    public void setCopyNewPhotosToGallery(boolean copy) { getSharedPreferences().edit().putBoolean(COPY_NEW_PHOTOS_TO_GALLERY_KEY, copy).apply(); }
    public boolean isBarcodeBeep() { return getSharedPreferences().getBoolean(BARCODE_BEEP_KEY, true); }
    public void setBarcodeBeep(boolean beep) { getSharedPreferences().edit().putBoolean(BARCODE_BEEP_KEY, beep).apply(); }

    // MARK: -
    // MARK: Menu flags and account features

    public boolean isInBoxMenuHidden() { return accountFlag(Constants.INBOX_MENU_HIDDEN_KEY_SUFFIX); }
    public boolean isLibraryMenuHidden() { return accountFlag(Constants.LIBRARY_MENU_HIDDEN_KEY_SUFFIX); }
    public boolean isFormsMenuHidden() { return accountFlag(Constants.FORMS_MENU_HIDDEN_KEY_SUFFIX); }
    public boolean isSyncMenuHidden() { return accountFlag(Constants.SYNC_MENU_HIDDEN_KEY_SUFFIX); }
    public boolean isSubmittedMenuHidden() { return accountFlag(Constants.SUBMITTED_MENU_HIDDEN_KEY_SUFFIX); }
    public boolean isKioskMenuHidden() { return accountFlag(Constants.KIOSK_MENU_HIDDEN_KEY_SUFFIX); }
    public boolean isSwitchAccountsMenuHidden() { return accountFlag(Constants.SWITCH_ACCOUNTS_MENU_HIDDEN_KEY_SUFFIX); }
    public boolean isCopyEditMenuHidden() { return accountFlag(Constants.COPY_EDIT_MENU_HIDDEN_KEY_SUFFIX); }
    public boolean isEditFormMenuHidden() { return accountFlag(Constants.EDIT_FORM_MENU_HIDDEN_KEY_SUFFIX); }
    public boolean isTasksEnabled() { return accountFlag(Constants.IS_TASKS_ENABLED_KEY_SUFFIX); }
    public boolean isFormStatusEnabled() { return accountFlag(Constants.IS_FORM_STATUS_ENABLED_KEY_SUFFIX); }
    public boolean isGroupDispatchEnabled() { return accountFlag(Constants.IS_GROUP_DISPATCH_ENABLED_KEY_SUFFIX); }
    public boolean isDataTablesEnabled() { return accountFlag(Constants.IS_DATA_TABLES_ENABLED_KEY_SUFFIX); }
    public boolean isAllowEditSubmittedForms() { return !isEditFormMenuHidden(); }
    public boolean isOcrAccountLevelScanningEnabled() { return accountFlag(Constants.OCR_ACCOUNT_LEVEL_ENABLED_KEY_SUFFIX); }
    public boolean isAiocrAccountLevelScanningEnabled() { return accountFlag(Constants.AIOCR_ACCOUNT_LEVEL_ENABLED_KEY_SUFFIX); }
    public boolean isOcrUserPrefScanningEnabled() { return getSharedPreferences().getBoolean(currentUserId + Constants.OCR_USER_PREF_ENABLED_KEY_SUFFIX, true); }
    public void setOcrUserPrefScanningEnabled(boolean enabled) { getSharedPreferences().edit().putBoolean(currentUserId + Constants.OCR_USER_PREF_ENABLED_KEY_SUFFIX, enabled).apply(); }
    public boolean isTrackCheckInOut() { return accountFlag(Constants.ASSET_TRACKING_TRACK_CHECK_IN_OUT_KEY_SUFFIX); }
    public boolean isTrackLocationBreadCrumbs() { return accountFlag(Constants.ASSET_TRACKING_TRACK_LOCATION_BREADCRUMBS_KEY_SUFFIX); }
    public int getTrackLocationBreadCrumbsFrequency() { return getSharedPreferences().getInt(accountKey(Constants.ASSET_TRACKING_BREADCRUMB_FREQUENCY_KEY_SUFFIX), 0); }

    // MARK: -
    // MARK: Form session

    public boolean isKioskMode() { return kioskMode; }
    public void setKioskMode(boolean kioskMode) { this.kioskMode = kioskMode; }
    public int getKioskFormId() { return kioskFormId; }
    public void setKioskFormId(int formId) { this.kioskFormId = formId; }
    public boolean isSubmitted() { return submitted; }
    public void setSubmitted(boolean submitted) { this.submitted = submitted; }
    public boolean isNeedsLocation() { return needsLocation; }
    public void setNeedsLocation(boolean needsLocation) { this.needsLocation = needsLocation; }
    public boolean isNewSubForms() { return newSubForms; }
    public void setNewSubForms(boolean newSubForms) { this.newSubForms = newSubForms; }
    public int getCurrentSubformIndex() { return currentSubformIndex; }
    public void setCurrentSubformIndex(int index) { this.currentSubformIndex = index; }
    public Activity getCurrentFormActivity() { return currentFormActivity; }
    public void setCurrentFormActivity(Activity activity) { this.currentFormActivity = activity; }
    public LinkedHashMap<String, View> getCurrentFormFieldViews() { return currentFormFieldViews; }
    public void setCurrentFormFieldViews(LinkedHashMap<String, View> views) { this.currentFormFieldViews = views; }

    // MARK: -
    // MARK: Location

    /** Starts high-accuracy location updates through the fused location client; the last fix is kept. */
    @SuppressLint("MissingPermission")
    public void startLocationUpdates() {
        if (locationCallback != null) {
            return;
        }
        try {
            locationClient = LocationServices.getFusedLocationProviderClient(this);
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult result) {
                    setLocation(result.getLastLocation());
                }
            };
            LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000).build();
            locationClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
        } catch (Exception e) {
            locationCallback = null;
            Utilities.logError(LOG_TAG, "startLocationUpdates: " + e.getMessage());
        }
    }

    public void stopLocationUpdates() {
        if (locationClient != null && locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
        locationCallback = null;
    }

    public boolean isLocationUpdatesActive() {
        return locationCallback != null;
    }

    public Location getLocation() {
        return location;
    }

    private void setLocation(Location location) {
        if (location != null) {
            this.location = location;
            this.locationUpdateElapsedMillis = SystemClock.elapsedRealtime();
        }
    }

    /** How long ago the kept fix arrived; null when there is none. */
    public Long getLastLocationUpdateAgeMillis() {
        return location == null ? null : SystemClock.elapsedRealtime() - locationUpdateElapsedMillis;
    }

    /** A fresh fix from the fused location client, given up after timeoutMs; the answer is also kept. */
    @SuppressLint("MissingPermission")
    public Task<Location> getCurrentLocation(long timeoutMs) {
        if (locationClient == null) {
            locationClient = LocationServices.getFusedLocationProviderClient(this);
        }
        com.google.android.gms.tasks.CancellationTokenSource cancel = new com.google.android.gms.tasks.CancellationTokenSource();
        new android.os.Handler(Looper.getMainLooper()).postDelayed(cancel::cancel, timeoutMs);
        return locationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cancel.getToken())
                .addOnSuccessListener(this::setLocation);
    }
}
