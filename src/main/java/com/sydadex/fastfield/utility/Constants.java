/*
 * Central table of fixed values shared across the app: development toggles, string keys for
 * extras, saved settings and log fields, numeric request, result, menu and error codes, base
 * addresses, date and time patterns, and image, drawing and timing limits. Except for one static
 * getter there is no logic; other code reads the public fields directly. The fields named as
 * suffixes each begin with an underscore and are not complete keys by themselves. A few fields are
 * objects built once when the class loads (the OCR tolerance list, the default map position and
 * the scope map), and these are shared by every reader.
 */
package com.sydadex.fastfield.utility;

import com.google.android.gms.maps.model.LatLng;
import com.sydadex.fastfield.enums.AuthTokenType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Silences the IDE inspection that proposes narrowing member visibility, since every field here is
 * meant to be read from other packages.
 */
@SuppressWarnings("WeakerAccess")
public class Constants {

    // DEV MODE TOGGLES
    public static final boolean DEV_MODE = false;
    /**
     * Both operands must be true to enable this; with the literal false on the right it stays
     * false whatever DEV_MODE holds.
     */
    public static final boolean DEV_FEATURE_MODE = DEV_MODE && false;

    // DEBUG ONLY TOGGLES
    public static final boolean PRELOAD_MEDIA = true;
    /**
     * Unlike its neighbours this field is not final, so code can switch it at runtime; it starts
     * false because the left operand is false and && skips evaluating DEV_MODE.
     */
    public static boolean REMOTE_DEBUG_LOGGING_ACTIVE = false && DEV_MODE;
    /**
     * Each of these debug flags has the form false && DEV_MODE, so it is a constant false until
     * the literal is changed, and even then only while DEV_MODE is also true.
     */
    public static final boolean CRASH_TEST_MENU_ACTIVE = false && DEV_MODE;
    public static final boolean RESET_IN_APP_REVIEW_MENU_ACTIVE = false && DEV_MODE;
    public static final boolean WHATS_NEW_TRIGGER_ACTIVE = false && DEV_MODE;
    public static final boolean STRICT_MODE_ACTIVE_IN_DEV_MODE = false && DEV_MODE;


    // SAMPLE TEST ACCOUNT ID
    public static final int DEBUG_ACCOUNT_ID = -100;


    // HEADERS, KEYS & CODES
    public static final String API_TOKEN_AUTH_CONTEXT = "Android";
    public static final String FORM_DATA_SOURCE_KEY = "formDataSource";
    public static final String SESSION_TOKEN_NAME = "X-Gatekeeper-SessionToken";
    public static final String PHOTO_QUALITY_KEY = "photoQuality";
    public static final String REFERENCE_KEY = "referenceKey";
    public static final String REPEATING_SECTION_INDEX_KEY = "repeatingSectionIndex";
    public static final String LAST_REVIEW_REQUEST_KEY = "lastReviewRequest";
    public static final String TOTAL_SUBMISSIONS_KEY = "totalSubmissions";
    /**
     * A numeric result code placed among string keys; 7600 matches no other numeric code in this
     * class, so it cannot be confused with a request code or a data table error code.
     */
    public static final int RESULT_GLOBAL_STATE_INVALID = 7600;
    public static final String TOOLBAR_TITLE_KEY = "toolbarTitle";
    public static final String MENU_CURRENT_SELECTION_KEY = "menuCurrentSelection";
    public static final String IS_INITIAL_LOGIN = "isInitialLogin";
    public static final String LOCATION_VIEWER_READ_ONLY_KEY = "locationViewerReadOnly";
    /**
     * The field name and its value differ ("currentSectionKey"), so writers and readers must both
     * use this constant rather than retyping either spelling.
     */
    public static final String CONTAINING_SECTION_GUID_KEY = "currentSectionKey";
    public static final String CURRENT_FORM_INSTANCE_ID_KEY = "currentFormInstanceId";
    public static final String SELECTED_FIELD = "selectedField";
    public static final String RETAKE_OLD_FILE_NAME_WITH_EXT = "retakeOldFileNameWithExt";
    public static final String PHOTOS_KEY = "photos";
    public static final String PHOTOS_MULTIPLE_KEY = "multiple";
    public static final String PHOTOS_NO_LOCATION_KEY = "nolocation";
    public static final String BUTTON_ALIAS = "buttonAlias";
    public static final String TASK_BUTTON_KEY = "taskButton";
    public static final String INSTANCE_ID_KEY = "instanceId";
    public static final String FIELD_VALUE_STRING_KEY = "fieldValueString";
    public static final String FIELD_VALUE_STRING_ARRAY_KEY = "fieldValueStringArray";
    public static final String DEVICE_ID_KEY = "deviceId";
    public static final String LOGIN_USER_KEY = "loginUser";
    public static final String LOGIN_PASS_KEY = "loginPass";
    public static final String LOGIN_PERSISTED_KEY = "loginPersisted";
    public static final String HAS_LOGGED_IN_KEY = "hasLoggedIn";
    /**
     * This value uses lower-case words joined by underscores with a numeric tail, unlike the
     * camel-case keys around it, so any lookup must match the exact string.
     */
    public static final String IS_LOGIN_WITH_QUICKBASE_ACTIVE_KEY = "android_is_login_with_quickbase_active_3621";
    public static final String IS_QUICKBASE_LOGIN = "isQuickbaseLogin";
    public static final String DEVICE_DESCRIPTION_KEY = "deviceDescription";
    public static final String SSO_FULL_URL_KEY = "ssoUrl";
    public static final String SSO_ADMIN_PORTAL_BASE_URL_KEY = "ssoEnvironmentEndPoint";
    public static final String PUSH_NOTIFICATION_TYPE_DISPATCH_KEY = "dispatch_notification";
    public static final String PUSH_NOTIFICATION_TYPE_ALREADY_OPEN_KEY = "form_already_open";
    public static final String PHOTO_EXTENSION_KEY = "photoExtension";
    public static final String LOCATION_KEY = "location";
    public static final String FILE_NAME_KEY = "fileName";
    public static final String FILE_DIRECTORY_PATH_KEY = "fileDirectoryPath";
    public static final String EMAIL_ON_SUBMIT_KEY = "emailOnSubmit";
    public static final String FIELD_KEY_KEY = "fieldKey";
    public static final String PARENT_FIELD_KEY_KEY = "parentFieldKey";
    public static final String FIELD_KEY_OF_SUBFORM_KEY = "fieldKeyOfSubForm";
    public static final String TASK_LIST_KEY = "taskListKey";
    public static final String TASKS_DELETING_TASK_ID_KEY = "deletingTaskId";
    public static final String TASKS_ASSIGN_USER_TO_RESULT_KEY = "assignUserToResult";
    public static final String TASKS_ASSIGN_GROUP_TO_RESULT_KEY = "assignGroupToResult";
    public static final String TASKS_PHOTO_SELECT_RESULT_KEY = "taskPhotoSelectResult";
    public static final String TASKS_PHOTO_SELECT_AVAILABLE_KEY = "taskPhotoSelectAvailable";
    public static final String TASKS_STATUS_SELECTOR_RESULT_KEY = "taskStatusSelectResult";
    public static final String TASKS_STATUS_SELECTOR_POSITION_KEY = "taskStatusSelectedPosition";
    public static final String TASK_OBJECT_KEY = "taskObjectKey";
    public static final String ASSET_EVENT_JSON_KEY = "assetEventJson";
    public static final String FIELD_FILTER_VALUE_KEY = "filterValue";
    public static final String DATA_TABLE_RECORD_ID_KEY = "dataTableRecordId";
    public static final String SUBFORM_INSTANCE_GUID_KEY = "subFormInstanceGuid";
    public static final String SUBFORM_FORM_ID_KEY = "subFormId";
    public static final String SUBFORM_INSTANCE_NUMBER_KEY = "subFormInstanceNumber";
    public static final String COLUMNS_FOR_EDIT_KEY = "columnsForEdit";
    public static final String DISPATCH_KEY = "dispatch";
    public static final String DISPATCH_ID_KEY = "dispatchId";
    public static final String DISPATCH_ATTACHMENTS_PATH_KEY = "dispatchAttachmentsPath";
    public static final String DOWNLOAD_BUCKET = "fastfield-device-downloads";
    public static final String DISPATCH_ATTACHMENT_LIST_KEY = "dispatchAttachmentListKey";
    public static final String LAST_WHATS_NEW_DISPLAY_VERSION_NAME = "lastWhatsNewDisplayVersionName";
    public static final String DEEP_LINK_CONTINUE_FORM_KEY = "continueCurrentForm";
    /**
     * A suffix, not a whole key: it starts with an underscore, and the full key is formed by
     * putting something in front of it.
     */
    public static final String ONE_TIME_FORM_GUID_MIGRATION_COMPLETED_KEY_SUFFIX = "_oneTimeFormGuidMigrationLoadCompleted";
    public static final String DATA_CACHE_KEY_TASK_STATUSES = "taskStatuses";
    public static final String HAS_MIGRATED_TO_SCOPED_STORAGE_KEY = "hasMigratedToScopedStorage";
    public static final String DO_APP_REVIEW_CHECK = "doAppReviewCheck";

    public static final String EXTRA_AI_SCANNER_OPEN_GALLERY = "aiScannerOpenGallery";
    public static final String OCR_LAST_SCAN_TEMPLATE_KEY = "LastScanTemplateId";
    public static final String CURRENT_OCR_SCAN_LINE = "currentOcrScanLine";
    public static final String CURRENT_OCR_FIELD_MAPPING = "currentOcrFieldMapping";
    /**
     * Unlike the suffix constants, this one is a prefix, so a full key starts with this text and
     * carries further text after it.
     */
    public static final String OCR_SCAN_MAPPING_PREFIX_KEY = "ocrScanMapping";

    // LOGGING KEYS
    public static final String LOG_ACCOUNT_ID = "account_id";
    public static final String LOG_CURRENT_FORM_ID = "current_form_id";
    public static final String LOG_CURRENT_FORM_VERSION = "current_form_version";
    public static final String LOG_USER_ID = "user_id";
    public static final String LOG_USER_UNIQUE_ID = "user_unique_id";


    // ENUM REPLACEMENTS
    public static final String ENABLED_KEY = "isEnabled";
    /**
     * These dispatch status strings stand in for an enum and are compared as text; String.equals
     * is case-sensitive, so "OnDevice" and "ondevice" do not match.
     */
    public static final String DISPATCH_STATUS_ON_DEVICE = "OnDevice";
    public static final String DISPATCH_STATUS_SCHEDULED = "Scheduled";
    public static final String DISPATCH_STATUS_STARTED = "Started";
    public static final String DISPATCH_STATUS_COMPLETED = "Completed";

    /**
     * The sort keys come in pairs, an item key and an ascending flag, for each of seven menus:
     * inbox, forms, libraries, submitted, sync, in progress and kiosk.
     */
    public static final String MENU_INBOX_SORT_ITEM_KEY_SUFFIX = "_menuInboxSortEnumKey";
    public static final String MENU_INBOX_SORT_IS_ASCENDING_KEY_SUFFIX = "_menuInboxSortIsAscendingKey";
    public static final String MENU_FORMS_SORT_ITEM_KEY_SUFFIX = "_menuFormsSortEnumKey";
    public static final String MENU_FORMS_SORT_IS_ASCENDING_KEY_SUFFIX = "_menuFormsSortIsAscendingKey";
    public static final String MENU_LIBRARIES_SORT_ITEM_KEY_SUFFIX = "_menuLibrariesSortEnumKey";
    public static final String MENU_LIBRARIES_SORT_IS_ASCENDING_KEY_SUFFIX = "_menuLibrariesSortIsAscendingKey";
    public static final String MENU_SUBMITTED_SORT_ITEM_KEY_SUFFIX = "_menuSubmittedSortEnumKey";
    public static final String MENU_SUBMITTED_SORT_IS_ASCENDING_KEY_SUFFIX = "_menuSubmittedSortIsAscendingKey";
    public static final String MENU_SYNC_SORT_ITEM_KEY_SUFFIX = "_menuSyncSortEnumKey";
    public static final String MENU_SYNC_SORT_IS_ASCENDING_KEY_SUFFIX = "_menuSyncSortIsAscendingKey";
    public static final String MENU_INPROGRESS_SORT_ITEM_KEY_SUFFIX = "_menuInProgressSortEnumKey";
    public static final String MENU_INPROGRESS_SORT_IS_ASCENDING_KEY_SUFFIX = "_menuInProgressSortIsAscendingKey";
    public static final String MENU_KIOSK_SORT_ITEM_KEY_SUFFIX = "_menuKioskSortEnumKey";
    public static final String MENU_KIOSK_SORT_IS_ASCENDING_KEY_SUFFIX = "_menuKioskSortIsAscendingKey";

    public static final String DEFAULT_DATE_FORMAT_KEY_SUFFIX = "_defaultDateFormat";
    public static final String IS_TASKS_ENABLED_KEY_SUFFIX = "_isTasksEnabled";
    public static final String IS_GROUP_DISPATCH_ENABLED_KEY_SUFFIX = "_groupDispatchEnabled";
    public static final String IS_FORM_STATUS_ENABLED_KEY_SUFFIX = "_formStatusEnabled";
    public static final String IS_DATA_TABLES_ENABLED_KEY_SUFFIX = "_dataTablesEnabled";
    public static final String ASSET_TRACKING_TRACK_FORM_ACTIONS_KEY_SUFFIX = "_trackFormActions";
    public static final String ASSET_TRACKING_TRACK_CHECK_IN_OUT_KEY_SUFFIX = "_trackCheckInOut";
    public static final String ASSET_TRACKING_TRACK_LOCATION_BREADCRUMBS_KEY_SUFFIX = "_trackLocationBreadCrumbs";
    public static final String ASSET_TRACKING_BREADCRUMB_FREQUENCY_KEY_SUFFIX = "_trackLocationBreadCrumbsFrequency";
    /**
     * A plain boolean constant among the string suffixes; it is false and is not itself a key.
     */
    public static final boolean IS_OPTIONAL_SSO = false;
    public static final String OCR_ACCOUNT_LEVEL_ENABLED_KEY_SUFFIX = "_isOcrAccountLevelEnabled";
    public static final String AIOCR_ACCOUNT_LEVEL_ENABLED_KEY_SUFFIX = "_isAiocrAccountLevelEnabled";
    public static final String OCR_USER_PREF_ENABLED_KEY_SUFFIX = "_isOcrUserPrefEnabled";
    public static final String PROD_URL_KEY_SUFFIX = "_prodUrl";


    // DATA TABLE ERROR CODES
    public static final int DATA_TABLE_DOES_NOT_EXIST_CODE = 7500;
    public static final int DATA_TABLE_UNKNOWN_ERROR_CODE = 7501;
    public static final String DATA_TABLE_ITEM_ERROR_ID_HEADER_KEY = "X-FFF-DataTable-ItemError-Id";

    // DATABASE
    public static final int APP_DATABASE_VERSION = 11;
    public static final String APP_DATABASE_NAME = "FastField.sqlite";

    // PORTAL
    public static final int PORTAL_API_TOKEN_MAX_ATTEMPTS = 3;
    public static final String PORTAL_API_CLIENT_ID = "YOUR_PORTAL_API_CLIENT_ID";

    // SYNC
    public static final int FORM_SYNC_REFRESH_BACKOFF_MS = 10000;
    // Max image size used when processing images
    public static final int IMAGE_PROCESSING_MAX_FINAL_SIZE = 1024;
    public static final int IMAGE_THUMBNAIL_SAVE_SIZE = 300;
    /**
     * Kept as a float so that dividing an image dimension by it keeps the fraction: 1024 / 35f is
     * about 29.26, where integer division would give 29.
     */
    public static final float IMAGE_OVERLAY_TEXT_SIZE_LINES_PER_IMAGE = 35f;
    /**
     * Half of the 1024 processing limit, so a processed image shown at this cap is drawn at no
     * more than half its stored size.
     */
    public static final int PHOTO_STATIC_MAX_DISPLAY_SIZE = 512;
    /**
     * The brackets are part of the token. String.replace treats them literally, but regex methods
     * such as replaceAll read them as a character class unless the token goes through
     * Pattern.quote.
     */
    public static final String SEQUENCE_NUMBER_PLACEHOLDER = "[sequenceNumber]";

    // HIDDEN MENUS
    public static final String SYNC_MENU_HIDDEN_KEY_SUFFIX = "_syncMenuHidden";
    public static final String LIBRARY_MENU_HIDDEN_KEY_SUFFIX = "_libraryMenuHidden";
    public static final String SUBMITTED_MENU_HIDDEN_KEY_SUFFIX = "_submittedMenuHidden";
    public static final String COPY_EDIT_MENU_HIDDEN_KEY_SUFFIX = "_copyEditMenuHidden";
    public static final String EDIT_FORM_MENU_HIDDEN_KEY_SUFFIX = "_editFormMenuHidden";
    public static final String SWITCH_ACCOUNTS_MENU_HIDDEN_KEY_SUFFIX = "_switchAccountsMenuHidden";
    public static final String FORMS_MENU_HIDDEN_KEY_SUFFIX = "_formsMenuHidden";
    public static final String KIOSK_MENU_HIDDEN_KEY_SUFFIX = "_kioskMenuHidden";
    /**
     * The value spells "inBox" with a capital B while the field name says INBOX; stored and
     * looked-up keys must use the value exactly as written.
     */
    public static final String INBOX_MENU_HIDDEN_KEY_SUFFIX = "_inBoxMenuHidden";

    // CUSTOM MENU FORMS
    public static final String CUSTOM_MENU_FILE_KEY_SUFFIX = "_customMenuFile";
    public static final String CUSTOM_MENU_VERSION_KEY_SUFFIX = "_customMenuVersion";
    public static final String INBOX_SHOW_FUTURE_TASKS_WHEN_ONLINE_KEY_SUFFIX = "_inBoxShowFutureTasksWhenOnline";


    // INBOX TASK ASSIGNMENT
    public static final String TASK_DEFAULT_RECIPIENT_GROUP_KEY = "taskDefaultRecipientGroup";

    // MENU ITEM CODES
    public static final int MENU_INBOX = 0;
    /**
     * Menu codes run from 0 to 10 with no gaps; SWITCH_ACCOUNTS and CUSTOM_MENU drop the MENU_
     * prefix but continue the same sequence, so a new entry must take 11 to stay unique.
     */
    public static final int MENU_LIBRARIES = 1;
    public static final int MENU_ALL_FORMS = 2;
    public static final int MENU_IN_PROGRESS = 3;
    public static final int MENU_SYNC = 4;
    public static final int MENU_SUBMITTED = 5;
    public static final int MENU_KIOSK = 6;
    public static final int MENU_SETTINGS = 7;
    public static final int MENU_LOGOUT = 8;
    public static final int SWITCH_ACCOUNTS = 9;
    public static final int CUSTOM_MENU = 10;

    // INBOX TAB CODES
    public static final int INBOX_TAB_MY_TASKS = 0;
    /**
     * Tab codes 0 and 1 match zero-based tab positions, so a code can serve as an index only while
     * the tab order stays the same.
     */
    public static final int INBOX_TAB_GROUP_TASKS = 1;


    // INTENT REQUEST / RESULT CODES
    public static final int PICK_FROM_CAMERA = 1;
    public static final int PICK_FROM_FILE = 2;
    public static final int PICK_FROM_FILE_KITKAT = 3;
    /**
     * These codes are boxed Integer values, all above 127, which is outside the range Java's
     * Integer cache covers. Comparing two of them with == can therefore be false even when the
     * numbers are equal; compare with equals or unbox to int first.
     */
    public static final Integer FIELD_AUDIOPICKER_REQUEST_CODE = 3000;
    public static final Integer FIELD_SUBFORMPICKER_REQUEST_CODE = 4000;
    public static final Integer FIELD_SIGNATUREPICKER_REQUEST_CODE = 5000;
    public static final Integer FIELD_PHOTOPICKER_REQUEST_CODE = 6000;
    public static final Integer FIELD_PHOTOPICKER_MULTI_REQUEST_CODE = 6500;
    public static final Integer FIELD_PHOTOPICKER_MULTI_EDIT_REQUEST_CODE = 6600;
    public static final Integer FIELD_PHOTOGALLERY_REQUEST_CODE = 6750;
    public static final Integer FIELD_PHOTOEDITOR_REQUEST_CODE = 6900;
    public static final Integer FIELD_VIDEOPICKER_REQUEST_CODE = 7000;
    public static final Integer FIELD_LISTPICKERFILTER_REQUEST_CODE = 8000;
    public static final Integer FIELD_DOCUMENTVIEWER_PICKER_REQUEST_CODE = 8500;
    public static final Integer FIELD_LOCATION_REQUEST_CODE = 9000;
    public static final Integer FIELD_WEBLINK_REQUEST_CODE = 9900;
    public static final Integer FIELD_BARCODE_CODE = 10000;
    public static final Integer FIELD_NFC_CODE = 10100;
    /**
     * 6800 sits between the photo gallery code (6750) and the photo editor code (6900) and is
     * distinct from both, so results can be routed by code alone.
     */
    public static final Integer REQUEST_DRAWING_ACTIVITY = 6800;
    /**
     * These are result codes, not request codes: they come back as the resultCode, and their
     * values lie outside Android's RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final Integer RESULT_DELETE_PHOTO = 6979;
    public static final Integer RESULT_RETAKE_PHOTO_LIBRARY = 6989;
    public static final Integer RESULT_RETAKE_PHOTO_CAMERA = 6999;
    public static final int TASKS_STATUS_SELECT_REQUEST_CODE = 1600;
    public static final int TASKS_ASSIGN_TO_REQUEST_CODE = 1500;
    public static final int TASKS_PHOTO_SELECT_REQUEST_CODE = 1700;
    public static final int TASK_CREATION_REQUEST_CODE = 1400;
    public static final int TASK_EDIT_REQUEST_CODE = 1450;
    /**
     * Every request code here is below 65536, the limit that fragment-based activity result
     * routing places on request codes.
     */
    public static final int ACTIVITY_FORM_REQUEST_CODE = 11000;

    // PRECONFIGURED URLS
    public static final String BASE_DEV_PORTAL_URL = "https://dev-portal.example/";
    /**
     * Each base address ends in a slash, so relative paths are appended without a leading slash to
     * avoid a double slash.
     */
    public static final String BASE_DEV_AZURE_URL = "https://dev-api.example/";
    public static final String BASE_DEV_URL = "https://dev-mobile.example/";
    public static final String BASE_PROD_US_MANAGE_URL = "https://manage.example/";
    public static final String BASE_PROD_US_PORTAL_URL = "https://portal.example/";
    public static final String BASE_PROD_US_URL = "https://api.example/";
    public static final String PRIVACY_POLICY_URL = "https://www.forms-app.example/agreements/privacy-policy.html";
    public static final String PRIVACY_DATA_DELETE_URL = "https://www.forms-app.example/agreements/privacy-policy.html";
    public static final String TERMS_URL = "https://www.forms-app.example/agreements/terms-of-use.html";
    public static final String START_TRIAL_URL = "https://www.forms-app.example/start-trial.html";
    public static final String QUICKBASE_FASTFIELD_LEARN_URL = "https://www.partner.example/blog/integration";
    /**
     * A fixed user agent string sent on a single-sign-on web flow; the server may compare it as
     * text, so it must be kept exactly as written.
     */
    public static final String QUICKBASE_SSO_USER_AGENT = "FastFieldForms_QB_V1.0";
    /**
     * These are single-element String arrays, the type Android's Intent.EXTRA_EMAIL and EXTRA_CC
     * take. final fixes only the array reference, so writing to element 0 would change what every
     * reader sees.
     */
    public static final String SUPPORT_NOTIFICATION[] = {"support@forms-app.example"};
    public static final String SUPPORT_NOTIFICATION_CC[] = {"androidteam@forms-app.example"};


    // MISC SETTINGS
    public static final String FULL_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    /**
     * The pattern begins with a space so it can follow a date pattern directly; formatting 14:05
     * with it gives " 2:05 PM".
     */
    public static final String DEFAULT_TIME_FORMAT = " h:mm a";
    /**
     * The database format uses a 24-hour clock and has no zone offset, unlike FULL_TIME_FORMAT, so
     * the zone a value was written in must be known from elsewhere.
     */
    public static final String DB_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Holds the same text as API_TOKEN_AUTH_CONTEXT, but the two are separate constants and can be
     * changed independently.
     */
    public static final String APP_PLATFORM = "Android";
    /**
     * This is a base-2 logarithm, so 10 means 2^10 = 1024 rounds; each increase by one doubles the
     * hashing work.
     */
    public static final int GENSALT_LOG2_ROUNDS = 10;
    /**
     * 20000 milliseconds is twenty seconds. It is declared long so that adding it to a millisecond
     * timestamp stays in long arithmetic.
     */
    public static final long LOCATION_RETRIEVAL_TIMEOUT_MILLIS = 20000;


    // DRAWING
    public static final String DRAWING_LAST_PAINT_COLOR_SUFFIX = "_drawingLastPaintColor";
    public static final String DRAWING_LAST_COLOR_PALETTE_ICON_SUFFIX = "_drawingLastColorPaletteIcon";
    public static final String DRAWING_LAST_COLOR_MENU_ITEM_SUFFIX = "_drawingLastColorMenuItem";
    public static final String DRAWING_LAST_TOOL_SUFFIX = "_drawingLastTool";
    public static final String DRAWING_LAST_TOOL_MENU_ITEM_SUFFIX = "_drawingLastToolMenuItem";
    public static final String DRAWING_LAST_LINE_SIZE_SUFFIX = "_drawingLastLineSize";
    public static final String DRAWING_LAST_LINE_MENU_ITEM_SUFFIX = "_drawingLastLineMenuItem";
    /**
     * Ten widths in density-independent pixels, in ascending order and indexed 0 to 9; at a
     * density of 2.0, the 6.0 dp entry draws 12 px wide. The array is final, but its elements can
     * still be overwritten.
     */
    public static final float[] DRAWING_LINE_SIZES_DP = {1.5f, 3.5f, 6.0f, 10.0f, 14.0f, 18f, 21f, 25f, 27f, 30f};

    /**
     * Expressed in bytes; a PDF of 2000 bytes or fewer falls below this threshold.
     */
    public static final int MIN_VIABLE_PDF_SIZE_BYTES = 2000;

    // IN-APP REVIEW
    public static final int MONTH_BETWEEN_REVIEW_REQUESTS = 4;
    /**
     * A review request needs at least this many submissions (7), read together with the
     * total-submissions key above.
     */
    public static final int SUBMISSIONS_TO_TRIGGER_REVIEW_REQUEST = 7;

    // TASKS
    public static final String TASKS_TRIGGER_FIELD_KEY_KEY = "taskTriggerFieldKey";

    public static final int TASK_LOAD_FORM_SIMPLE_LISTING_START_TASK = 1;

    public static final int SUMMARY_PHOTO_THUMBNAIL_PADDING = 4;

    /**
     * The prefix includes its trailing dot, so field key "abc" becomes "mainform.abc", and
     * removing the prefix means dropping the first 9 characters.
     */
    public static final String MAIN_FORM_FIELD_KEY_PREFIX_FROM_SUB_CALC = "mainform.";
    /**
     * The list is copied into an ArrayList, so unlike the fixed-size list from Arrays.asList it
     * supports add and remove. It is one shared instance, so any change is visible to every
     * reader.
     */
    public final static List<Float> OCR_BOUNDING_BOX_TOLERANCES = new ArrayList<>(Arrays.asList(
            0.04f, 0.03f, 0.04f, 0.03f
    ));

    /**
     * The L suffix is required because 2,629,743,000 exceeds the int range; the value works out to
     * about 30.44 days of 86,400,000 ms each.
     */
    public static final long AVERAGE_MONTH_MILLIS = 2629743000L;

    // Default map position
    public static final LatLng DEFAULT_LAT_LON = new LatLng(39.828175, -98.5795);

    // Auth Token Scopes
    public static final Map<AuthTokenType, String> AUTH_TOKEN_SCOPES = Map.of(
            AuthTokenType.DATA_TABLE, "datatable.item:write datatable:read",
            AuthTokenType.LOCATION_EVENT, "location.user.event:write location.user.event:bulk_write",
            AuthTokenType.AI_VISION, "intelligence.vision:extract"
    );

    /**
     * The reCAPTCHA site key the trial sign-up requests its tokens with; set per build like the
     * other app keys.
     */
    public static String getRecaptchaSiteKey() {
        // A string literal, so every call returns the same interned String instance and keeps no
        // state between calls.
        return "YOUR_RECAPTCHA_SITE_KEY";
    }

}
