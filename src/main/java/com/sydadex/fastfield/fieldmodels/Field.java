/*
 * Models one form field: its settings, read from a JSON definition, and its current value, held as
 * a Java type that depends on the field type. The JSON constructor runs fillFields, which reads
 * the settings with defaults and builds list data sources, sub form pages, rules and action-button
 * triggers. It then turns the raw "value" into a typed value through initializeFieldValue and
 * applies any deep-link override. Repeating sections clone a template field with
 * copyAndRenameFieldForRepeatingSection, which copies the settings and appends the section index
 * to keys and key references. valueIsValid checks the value by field type and leaves a message in
 * validationErrorText, and NullEmptyStrings turns blank, false and zero settings into null.
 * Parsing, copying and validation all read or write the shared GlobalState singleton: the current
 * form, its media directory, the location flag and the deep-link map.
 */
package com.sydadex.fastfield.fieldmodels;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fields.SingleLineEntryNumeric;
import com.sydadex.fastfield.model.DataTableMeta;
import com.sydadex.fastfield.model.DataTableSelectedItemsMeta;
import com.sydadex.fastfield.utility.DataTableUtils;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.LoadLookupGlobalLists;
import com.sydadex.fastfield.utility.TasksUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most settings are wrapper types (Boolean, Integer, Double) so they can be null. Their getters
 * map null to false, 0 or 0.0, so a value that NullEmptyStrings sets to null reads the same as the
 * default. Getters that return the wrapper or a String unchanged do not do this mapping.
 */
public class Field {

    /**
     * String keys and values shared with other code. Within this class only SHOW_ACTION_BUTTONS
     * and TRIGGER_ACTION_BUTTONS are read, as JSON keys, and DATASOURCE_TYPE_DATATABLE, as a data
     * source type; TAG labels log lines.
     */
    public static final String SPACE = "     ";
    public static final String COMPUTED = "ComputedLabel";
    public static final String LOWER = "LOWER";
    public static final String UPPER = "UPPER";
    public static final String SENTENCE = "SENTENCE";
    public static final String USER_VARIABLE = "UserVariable";
    public static final String VAR_BOOLEAN = "Boolean";
    public static final String CONDITION_BLOCK = "Block";
    public static final String FIELD = "field";
    public static final String CONSTANT = "constant";
    public static final String EQUALS = "equals";
    public static final String NOT_EQUALS = "notequals";
    public static final String CONTAINS_ALL = "containsall";
    public static final String CONTAINS_ANY = "containsany";
    public static final String NOT_CONTAINS = "notcontains";
    public static final String ACKNOWLEDGEMENT = "RequiredAcknowledgment";
    public static final String LOWERCASE = "LOWERCASE";
    public static final String UPPERCASE = "UPPERCASE";
    public static final String STAGE_VARIABLE = "StageVariable";
    public static final String NUMERIC = "SingleLineEntryNumeric";
    public static final String DATE_PICKER = "DatePicker";
    public static final String VARIABLE = "Variable";
    public static final String FORMRULE = "FormRule";
    public static final String ACTION = "Action";
    public static final String CONDITION = "Condition";
    public static final String FUNCTION = "Function";
    public static final String TRIGGER_CONDITION = "condition";
    public static final String TRIGGER_ACTION = "action";
    public static final String TRIGGER_VALUES = "values";
    public static final String TRIGGER_ELSE_ACTION = "elseAction";
    public static final String TRIGGER_ACTION_ALERTS = "actionAlerts";
    public static final String TRIGGER_ACTION_BUTTONS = "actionButtonsTrigger";
    public static final String TARGET_KEYS = "targetKeys";
    public static final String TARGET_FORM_STATUSES = "targetFormStatuses";
    public static final String SHOW_ACTION_BUTTONS = "showActionButtons";
    /**
     * fillFields compares this value with equals, so the case must match exactly, while
     * initializeFieldValue uses equalsIgnoreCase.
     */
    public final static String DATASOURCE_TYPE_DATATABLE = "DataTable";
    private static final String TAG = "Field";

    private FieldType fieldType;
    private FastFieldLocation location;
    private String placeholderText;
    private Boolean externalPickerEnabled;
    private Boolean labelHidden;
    private Boolean photoUpload;
    /**
     * For LIST_PICKER the list comes from the JSON definition. For global and lookup list pickers
     * it is loaded through LibraryUtils when a value has to be resolved, then set back to null, so
     * it can be null at any time.
     */
    private transient List<DataSource> dataSource;
    private String calculationFormula;
    private Integer minCount;
    private String fieldKey;
    private String parentFieldKey;
    private Integer decimalPositions;
    private Boolean hidden;
    private Integer minLength;
    private Double minValue;
    private String photoQuality;
    private Boolean enableMinMaxValues;
    private Double imageScale;
    private Boolean allowAnnotation;
    private Boolean photoLibraryEnabled;
    private Boolean valueAsGmt;
    private Integer maxLength;
    private Integer maxHeight;
    private Boolean readonly;
    private Boolean allowTime;
    private String defaultValue;
    private SubForm subForm;
    /**
     * Kept so that fresh, independent SubForm instances can be built from it, both for each page
     * in setupCurrentFieldValues and for repeating-section copies.
     */
    private transient JSONObject subFormJson;
    /**
     * Holds one SubForm per entered sub form page; it is filled by processSubform,
     * setupCurrentFieldValues or addSubformPage.
     */
    private transient List<SubForm> subformPages;
    private String lookupListId;
    private String nameColumn;
    private String valueColumn;
    private String filterKeyColumn;
    private String scoreColumn;
    private String lookupValue;
    private Integer ratingRangeMax;
    private Boolean previousOnlyDate;
    private Boolean allowUserDefinedLocation;
    private Boolean allowCrop;
    private Boolean allowMulti;
    private Boolean futureOnlyDate;
    private Boolean required;
    private Boolean secure;
    private Boolean forceToString;
    private String displayMask;
    private String format;
    private String fieldSuffix;
    private String fieldPrefix;
    private Integer maxCount;
    private Boolean cameraEnabled;
    private Boolean timestampPhotoEnabled;
    private String photoFileExt;
    private String photoOverlayFieldKey;
    private Boolean allowMultiSelect;
    private String fieldName;
    private Double maxValue;
    private String audioQuality;
    private Boolean enabled;
    private Boolean showHelpers;
    private Boolean includeReset;
    private String fieldFilterKey;
    private Boolean showLargeImageInline;
    private String ruleScript;
    private Boolean excludeOnSync;
    private Boolean isMemoryField;
    private Boolean gpsRequired;
    private Boolean sectionHidden;
    private Integer version;
    private String listId;
    // Remote list pickers: the list is fetched from remoteURL with the search text the user typed.
    private String remoteURL;
    private String remoteSearchId;
    private String remoteSearchText;
    private List<Trigger> fieldRules;
    private Boolean use24HourClock;
    private Boolean captureTimeStamp;
    private Boolean captureGeoLocation;
    /**
     * Read from the "timestamp" key, or from "timeStamp" when the first key is blank.
     */
    private String timeStamp;
    /**
     * These initial values hold only for a Field made with the no-arg constructor until something
     * copies into it; fillFields overwrites them with the JSON values, which also default to false
     * or 0.
     */
    private Boolean modified = false;
    private String acknowledgmentText;
    private String acknowledgmentButtonText;
    private String acknowledgmentButtonClickedText;
    private String alertType;
    private String bgColor;
    private String fontColor;
    private Boolean hideOnReport = false;
    private String hideReportTypes;
    private Boolean displayInline = false;
    private Integer columnsForPhones = 0;
    private Integer columnsForTablets = 0;
    private String validationErrorText;
    private Boolean noCapitalize;
    private Boolean noSpellCheck;
    private List<String> ratingLabels;
    /**
     * Its runtime type depends on fieldType: List<MultiPhoto> for multi photo pickers,
     * List<String> for photo pickers, List<DataSource> for list pickers, FastFieldLocation for
     * location pickers, a list of sections for new-style sub forms, and otherwise the raw JSON
     * value.
     */
    private Object value;
    private Boolean useCountDown;
    private Long countDownTimeInSeconds;
    private Boolean useCounter;
    private SummaryTrigger summaryTrigger;
    private ActionButtonsTrigger actionButtonsTrigger;
    private Boolean showActionButtons;
    private ActionButtonsSettings actionButtonsSettings;
    private String datasourceType;
    /**
     * Set only when the "dataTable" JSON parses and has at least one selected item, so a non-null
     * value always has selected items.
     */
    private DataTableMeta dataTableDispatchMeta;
    private Boolean allowDeviceUpload;
    /**
     * A primitive not read from JSON. It defaults to false and is set from outside through
     * setRequiredTaskIncomplete; valueIsValid reads it.
     */
    private boolean requiredTaskIncomplete;
    /**
     * For list pickers, fillFields and the repeating-section copy point this at the same list
     * object as dataSource. It shares later changes until setDataSource replaces dataSource.
     */
    private List<DataSource> listDataSource;

    // Not serialized
    private transient boolean usedInFieldRuleScript = false;
    /**
     * usedInCalc and usedInFieldRuleScript are copied into repeating-section clones, but
     * usedInAdvancedFormRule and scriptReference are not. All three flags feed isEnableEvents.
     */
    private transient boolean usedInCalc = false;
    private transient boolean usedInAdvancedFormRule = false;
    private transient String scriptReference = null;

    /**
     * Used for repeating-section copies. fieldType stays null until a copy fills it, and
     * dataSource starts as an empty list, which the list lookups treat as "not loaded yet".
     */
    public Field() {
        dataSource = new ArrayList<>();
    }

    /**
     * Any exception in parsing is caught and logged inside fillFields, so this constructor returns
     * normally even for bad JSON. It may return a Field whose fieldType is null and whose later
     * settings were never read.
     */
    public Field(JSONObject fieldData) {
        fillFields(fieldData);
    }

    /**
     * Reads settings in an order later steps rely on. fieldType comes first because most branches
     * test it. datasourceType is read before the lookup branch compares it. processSubform runs
     * before initializeFieldValue, which sub form pickers skip. The deep-link override comes after
     * initializeFieldValue so it replaces the parsed value. One outer try wraps everything, so an
     * exception stops parsing at that point and later settings keep their defaults.
     */
    private void fillFields(JSONObject fieldJSON) {
        try {
            String fieldtypeName = fieldJSON.optString("fieldType");
            fieldType = FieldType.get(fieldtypeName);
            // An unknown or missing type is thrown here and caught by the outer handler, leaving a
            // Field with a null type and no other settings read.
            if (this.fieldType == null) {
                throw new IllegalArgumentException(String.format("FieldType '%s' unknown or missing", fieldJSON.optString("fieldType")));
            }
            this.fieldName = fieldJSON.optString("fieldName");
            this.placeholderText = fieldJSON.optString("placeholderText");
            this.externalPickerEnabled = fieldJSON.optBoolean("externalPickerEnabled");
            this.labelHidden = fieldJSON.optBoolean("labelHidden");
            this.listId = fieldJSON.optString("listId");
            // The null fallback keeps these three settings null when their keys are absent; the
            // one-argument optString calls elsewhere return "" for a missing key.
            this.remoteURL = fieldJSON.optString("remoteURL", null);
            this.remoteSearchId = fieldJSON.optString("remoteSearchId", null);
            this.remoteSearchText = fieldJSON.optString("remoteSearchText", null);
            // optInt and optBoolean return 0 and false for missing keys, so every Integer and
            // Boolean read this way is non-null after parsing.
            this.version = fieldJSON.optInt("version");

            // Only plain list pickers carry an embedded list. The "dataSource" array wins when
            // present, otherwise "listDataSource" is used, and elements that are not JSON objects
            // are skipped.
            if (this.fieldType.equals(FieldType.LIST_PICKER)) {
                this.dataSource = new ArrayList<>(); // initialization
                JSONArray array = fieldJSON.optJSONArray("dataSource");
                if (array != null) {
                    int len = array.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject obj = array.optJSONObject(i);
                        if (obj != null) {
                            this.dataSource.add(new DataSource(obj));
                        }
                    }
                    // Both fields now refer to the same list object, not to two copies.
                    this.listDataSource = this.dataSource;
                } else {
                    // Fall back to the listDataSource key
                    array = fieldJSON.optJSONArray("listDataSource");
                    if (array != null) {
                        int len = array.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject obj = array.optJSONObject(i);
                            if (obj != null) {
                                this.dataSource.add(new DataSource(obj));
                            }
                        }
                    }
                    // When neither key is present this still aliases the empty list created above,
                    // so a list picker never ends parsing with a null dataSource.
                    this.listDataSource = this.dataSource;
                }
            }
            // Must be read before the lookup-list branch below, which calls equals on it.
            // optString gives "" when the key is missing, so that call cannot meet null.
            this.datasourceType = fieldJSON.optString("datasourceType");
            this.calculationFormula = fieldJSON.optString("calculationFormula");
            this.minCount = fieldJSON.optInt("minCount");
            this.fieldKey = fieldJSON.optString("fieldKey");
            this.decimalPositions = fieldJSON.optInt("decimalPositions");
            this.hidden = fieldJSON.optBoolean("hidden");
            // Assigned only when the key exists, so sectionHidden stays null otherwise;
            // isSectionHidden reports false in both cases.
            if (fieldJSON.has("sectionHidden")) {
                this.sectionHidden = fieldJSON.optBoolean("sectionHidden");
            }
            this.minLength = fieldJSON.optInt("minLength");

            // optDouble returns NaN when the key is missing or not numeric, and NaN is stored as
            // 0.0. For example "minValue":"abc" gives 0.0, and "minValue":5 gives 5.0. The same
            // mapping is used for imageScale and maxValue.
            Double d = fieldJSON.optDouble("minValue");
            if (Double.isNaN(d)) {
                this.minValue = 0.0;
            } else {
                this.minValue = d;
            }
            this.modified = fieldJSON.optBoolean("modified");
            this.use24HourClock = fieldJSON.optBoolean("use24HourClock");
            this.photoQuality = fieldJSON.optString("photoQuality");
            // optString never returns null, so trim is always possible here. A blank quality
            // becomes "jpglow".
            if (this.photoQuality.trim().isEmpty()) {
                // No photo quality set, default to jpglow.
                this.photoQuality = "jpglow";
            }
            // The extension comes from the quality string: only "png", in any case, gives ".png".
            // For example "jpglow" gives ".jpg" and "PNG" gives ".png".
            if (this.photoQuality.equalsIgnoreCase("png")) {
                this.photoFileExt = ".png";
            } else {
                this.photoFileExt = ".jpg";
            }
            this.photoUpload = fieldJSON.optBoolean("photoUpload");

            this.enableMinMaxValues = fieldJSON.optBoolean("enableMinMaxValues");
            d = fieldJSON.optDouble("imageScale");
            if (Double.isNaN(d)) {
                this.imageScale = 0.0;
            } else {
                this.imageScale = d;
            }
            this.allowAnnotation = fieldJSON.optBoolean("allowAnnotation");
            this.photoLibraryEnabled = fieldJSON.optBoolean("photoLibraryEnabled");
            this.valueAsGmt = fieldJSON.optBoolean("valueAsGmt");
            this.maxLength = fieldJSON.optInt("maxLength");
            this.maxHeight = fieldJSON.optInt("maxHeight");

            this.readonly = fieldJSON.optBoolean("readonly");
            this.allowTime = fieldJSON.optBoolean("allowTime");
            this.defaultValue = fieldJSON.optString("defaultValue");

            // Sets subForm, subFormJson, subformPages and the value for sub form pickers; for
            // other types it does nothing.
            processSubform(fieldJSON);

            // Lookup-list column settings are read only for this type, so they stay null on other
            // field types.
            if (this.fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) {
                this.lookupListId = fieldJSON.optString("lookupListId");
                this.nameColumn = fieldJSON.optString("nameColumn");
                this.valueColumn = fieldJSON.optString("valueColumn");
                this.filterKeyColumn = fieldJSON.optString("filterKeyColumn");
                this.scoreColumn = fieldJSON.optString("scoreColumn");

                // Dispatch metadata is decoded with the shared Moshi adapter from GlobalState. It
                // is kept only when it has selected items; a decoding failure is logged at info
                // level and the field goes on without it.
                if (datasourceType.equals(DATASOURCE_TYPE_DATATABLE) && fieldJSON.has("dataTable")) {
                    try {
                        JSONObject dataTableJson = fieldJSON.getJSONObject("dataTable");
                        DataTableMeta dataTableMetadata = GlobalState.getInstance().getMoshi()
                                .adapter(DataTableMeta.class)
                                .fromJson(dataTableJson.toString());
                        if (dataTableMetadata != null && !dataTableMetadata.getSelectedItems().isEmpty()) {
                            dataTableDispatchMeta = dataTableMetadata;
                        }
                    } catch (Exception e) {
                        Utilities.logInfo(TAG, String.format("fillFields: data table metadata incomplete/unavailable. Won't add to field. This is expected with initial non-forward data table dispatch retrievals. FieldKey: '%s'; Error: %s", fieldKey, e.getMessage()));
                    }
                }
            }
            this.ratingRangeMax = fieldJSON.optInt("ratingRangeMax");
            this.previousOnlyDate = fieldJSON.optBoolean("previousOnlyDate");
            this.allowUserDefinedLocation = fieldJSON.optBoolean("allowUserDefinedLocation");
            this.allowCrop = fieldJSON.optBoolean("allowCrop");
            this.allowMulti = fieldJSON.optBoolean("allowMulti");
            this.futureOnlyDate = fieldJSON.optBoolean("futureOnlyDate");
            this.required = fieldJSON.optBoolean("required");
            this.forceToString = fieldJSON.optBoolean("forceToString");
            this.secure = fieldJSON.optBoolean("secure");

            this.displayMask = fieldJSON.optString("displayMask");
            this.format = fieldJSON.optString("format");
            this.fieldSuffix = fieldJSON.optString("fieldSuffix");
            this.fieldPrefix = fieldJSON.optString("fieldPrefix");

            this.maxCount = fieldJSON.optInt("maxCount");
            this.cameraEnabled = fieldJSON.optBoolean("cameraEnabled");
            this.timestampPhotoEnabled = fieldJSON.optBoolean("timestampPhotoEnabled");
            // Only the part after the last "/" is kept. For example "section/photo" becomes
            // "photo", and trim is applied only when a slash is present.
            String photoOverlayFK = fieldJSON.optString("photoOverlayFieldKey");

            // Keep only the last path segment of the overlay field key
            if (photoOverlayFK.lastIndexOf("/") != -1) {
                photoOverlayFK = photoOverlayFK.substring(photoOverlayFK.lastIndexOf("/") + 1).trim();
            }
            this.photoOverlayFieldKey = photoOverlayFK;

            this.allowMultiSelect = fieldJSON.optBoolean("allowMultiSelect");
            d = fieldJSON.optDouble("maxValue");
            if (Double.isNaN(d)) {
                this.maxValue = 0.0;
            } else {
                this.maxValue = d;
            }
            this.audioQuality = fieldJSON.optString("audioQuality");
            this.enabled = fieldJSON.optBoolean("enabled");
            this.showHelpers = fieldJSON.optBoolean("showHelpers");
            this.includeReset = fieldJSON.optBoolean("includeReset");
            this.fieldFilterKey = fieldJSON.optString("fieldFilterKey");
            this.showLargeImageInline = fieldJSON.optBoolean("showLargeImageInline");
            this.ruleScript = fieldJSON.optString("ruleScript");
            this.excludeOnSync = fieldJSON.optBoolean("excludeOnSync");
            this.isMemoryField = fieldJSON.optBoolean("isMemoryField");
            this.captureGeoLocation = fieldJSON.optBoolean("captureGeoLocation");
            this.gpsRequired = fieldJSON.optBoolean("gpsRequired");
            // Location is needed for geo capture, GPS-required fields and location pickers
            if (this.captureGeoLocation || this.gpsRequired || fieldType.equals(FieldType.LOCATION_PICKER))
                GlobalState.getInstance().setNeedsLocation(true);

            this.captureTimeStamp = fieldJSON.optBoolean("captureTimeStamp");
            JSONObject locJson = fieldJSON.optJSONObject("location");
            if (locJson != null) {
                this.location = new FastFieldLocation(locJson);
            }
            this.timeStamp = fieldJSON.optString("timestamp");
            if (Utilities.stringIsBlank(this.timeStamp)) {
                this.timeStamp = fieldJSON.optString("timeStamp");
            }
            this.acknowledgmentText = fieldJSON.optString("acknowledgmentText");
            this.acknowledgmentButtonText = fieldJSON.optString("acknowledgmentButtonText");
            this.acknowledgmentButtonClickedText = fieldJSON.optString("acknowledgmentButtonClickedText");
            // Defaults to "NONE" when absent; NullEmptyStrings later turns "NONE" into null.
            this.alertType = fieldJSON.optString("alertType", "NONE");
            this.bgColor = fieldJSON.optString("bgColor");
            this.fontColor = fieldJSON.optString("fontColor");
            this.hideOnReport = fieldJSON.optBoolean("hideOnReport");
            this.hideReportTypes = fieldJSON.optString("hideReportTypes");
            this.displayInline = fieldJSON.optBoolean("displayInline");
            this.noCapitalize = fieldJSON.optBoolean("noCapitalize");
            this.noSpellCheck = fieldJSON.optBoolean("noSpellCheck");
            this.allowDeviceUpload = fieldJSON.optBoolean("allowDeviceUpload");
            this.columnsForPhones = fieldJSON.optInt("columnsForPhones");
            this.columnsForTablets = fieldJSON.optInt("columnsForTablets");
            this.useCountDown = fieldJSON.optBoolean("useCountDown");
            // optLong gives 0 when the key is missing, so the countdown length is never null after
            // parsing.
            this.countDownTimeInSeconds = fieldJSON.optLong("countDownTimeInSeconds");
            this.useCounter = fieldJSON.optBoolean("useCounter");
            // Has its own try so that a bad summary trigger is logged without aborting the rest of
            // the parse.
            try {
                JSONObject summaryTriggerJson = fieldJSON.optJSONObject("summaryTrigger");
                if (summaryTriggerJson != null) {
                    this.summaryTrigger = new SummaryTrigger(summaryTriggerJson);
                }
            } catch (Exception ex) {
                Utilities.logError(TAG, String.format("Error initializing new SummaryTrigger: %s", ex.getMessage()));
            }

            // In an anonymous dispatch launch the field's list is requested by id while the field
            // is parsed. Lookup lists go through a LoadLookupGlobalLists instance built on a new
            // coroutine scope with an empty context, global lists through a static call. Failures
            // are logged and ignored.
            if (GlobalState.getInstance().isAnonDispatchLaunch()) {
                if (this.fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) {
                    try {
                        CoroutineScope scope = CoroutineScopeKt.CoroutineScope(EmptyCoroutineContext.INSTANCE);
                        Context appContext = GlobalState.getInstance().applicationContext;
                        LoadLookupGlobalLists loadLookupGlobalLists = new LoadLookupGlobalLists(appContext, scope);
                        loadLookupGlobalLists.loadLookupListById(this.lookupListId);
                    } catch (Exception e) {
                        Utilities.logException(e);
                    }

                } else if (this.fieldType.equals(FieldType.GLOBAL_LIST_PICKER)) {
                    try {
                        LoadLookupGlobalLists.loadGlobalListById(this.getListId());
                    } catch (Exception e) {
                        Utilities.logException(e);
                    }
                }
            }

            // processSubform has already set the sub form value; running initializeFieldValue here
            // would overwrite it with the raw JSON.
            if (!this.fieldType.equals(FieldType.SUB_FORM_PICKER)) {
                this.initializeFieldValue(fieldJSON.opt("value"));
            }

            // Deep-link values apply only while an open-form launch is loading. Each one is keyed
            // by field key, cast to String, and removed once used, so it fills only the first
            // field parsed with that key.
            if(GlobalState.getInstance().getDeepLinkOpenFormFields() != null
                    && GlobalState.getInstance().isOpenFormLoading()) {
                String deepLinkValue = (String) GlobalState.getInstance().getDeepLinkOpenFormFields().get(this.fieldKey);
                if(!Utilities.stringIsBlank(deepLinkValue)) {
                    // List-type fields need a List<DataSource>, so the text becomes a one-element
                    // list built with the DataSource(String) constructor. Other types store the
                    // text directly.
                    if (this.fieldType.equals(FieldType.LIST_PICKER)
                            || this.fieldType.equals(FieldType.GLOBAL_LIST_PICKER)
                            || this.fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) {
                        ArrayList<DataSource> value = new ArrayList<>();
                        value.add(new DataSource(deepLinkValue));
                        this.value = value;
                    } else {
                        this.value = deepLinkValue;
                    }
                    GlobalState.getInstance().getDeepLinkOpenFormFields().remove(this.fieldKey);
                }
            }

            // Rating labels are read only for rating selectors; NullEmptyStrings also clears them
            // on every other type.
            if (this.fieldType.equals(FieldType.RATING_SELECTOR)) {
                this.ratingLabels = new ArrayList<>();
                JSONArray array = fieldJSON.optJSONArray("ratingLabels");
                if (array != null) {
                    int len = array.length();
                    for (int i = 0; i < len; i++) {
                        String ratingLabel = array.optString(i);
                        if (ratingLabel != null) {
                            this.ratingLabels.add(ratingLabel);
                        }
                    }
                }
            }
            // fieldRules is created only for a non-empty array and stays null otherwise;
            // hasTriggers treats null and empty alike.
            JSONArray rulesArray = fieldJSON.optJSONArray("fieldRules");
            if (rulesArray != null && rulesArray.length() > 0) {
                this.fieldRules = new ArrayList<>();
                int len = rulesArray.length();
                for(int i = 0; i < len; i++) {
                    JSONObject obj = rulesArray.optJSONObject(i);
                    if(obj != null) {
                        this.fieldRules.add(new Trigger(obj));
                    }
                }
            }

            this.showActionButtons = fieldJSON.optBoolean(SHOW_ACTION_BUTTONS);
            JSONObject actionButtonsTriggerJson = fieldJSON.optJSONObject(TRIGGER_ACTION_BUTTONS);
            if(actionButtonsTriggerJson != null) {
                this.actionButtonsTrigger = new ActionButtonsTrigger(actionButtonsTriggerJson);
            }
            JSONObject actionButtonsSettingsJson = fieldJSON.optJSONObject("actionButtonsSettings");
            if(actionButtonsSettingsJson != null) {
                this.actionButtonsSettings = new ActionButtonsSettings(actionButtonsSettingsJson);
            }

        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("fillFields - Error, FieldName: %s; Exception: %s", this.getFieldName() != null ? this.getFieldName() : "null", e.getMessage()));
        }
    }

    /**
     * Copies a template field's settings into a blank target for a repeating section. fieldKey is
     * copied unchanged here, and renameAndFixRules adds the section suffix afterwards. Rules, the
     * summary trigger and action-button settings are copied with copy() so that later renaming
     * does not change the template. Members not assigned here, such as location, the remote search
     * settings, sectionHidden, dataTableDispatchMeta and subformPages, keep the defaults of new
     * Field().
     */
    private static void fillFieldsForRepeatingSection(Field rsField, Field field, boolean copyValues) {
        try {
            // Text labels always take the template's value; other types do so only when copyValues
            // is set. This runs before the memory-field step so that a stored memory value
            // overrides it.
            if (rsField.getFieldType().equals(FieldType.TEXT_LABEL) || copyValues)
                field.value = rsField.getValue();

            // For memory fields the value is reloaded from what was stored for the current form,
            // keyed by the template's field key. List types read the stored list, alpha-like types
            // the stored text, numeric fields the stored number; other types keep whatever was
            // copied.
            if (rsField.getIsMemoryField()) {
                FieldType fieldType = rsField.getFieldType();
                if (fieldType.equals(FieldType.LIST_PICKER) || fieldType.equals(FieldType.GLOBAL_LIST_PICKER) || fieldType.equals(FieldType.LOOKUP_LIST_PICKER)){
                    try {
                        field.setValue(Utilities.retrieveMemoryFieldListPicker(GlobalState.getInstance().applicationContext, GlobalState.getInstance().currentForm.getFormId(), rsField.getFieldKey(), rsField));
                    } catch (Exception ex){
                        Utilities.logException(ex);
                        Utilities.logError(TAG, String.format("fillFields() memory field error: %s", ex.getMessage()));
                    }
                } else if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_ALPHA)
                        || fieldType.equals(FieldType.BARCODE_READER)
                        || fieldType.equals(FieldType.NFC_READER)
                        || fieldType.equals(FieldType.FORMATTED_INPUT)) {
                    field.setValue(Utilities.retrieveMemoryFieldAlpha(GlobalState.getInstance().applicationContext, GlobalState.getInstance().currentForm.getFormId(), rsField.getFieldKey()));
                } else if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC)) {
                    field.setValue(Utilities.retrieveMemoryFieldNumeric(GlobalState.getInstance().applicationContext, GlobalState.getInstance().currentForm.getFormId(), rsField.getFieldKey()));
                }
            }

            field.fieldName = rsField.fieldName;
            // The placeholder is copied unless the template is a document viewer with device
            // upload switched on. In that case it stays null, and getPlaceholderText returns "".
            if(!rsField.getFieldType().equals(FieldType.DOCUMENT_VIEWER) || rsField.allowDeviceUpload == null || !rsField.allowDeviceUpload)
                field.placeholderText = rsField.placeholderText;
            field.externalPickerEnabled = rsField.externalPickerEnabled;
            field.labelHidden = rsField.labelHidden;
            // Set here, before the type checks below, which read the target's fieldType rather
            // than the template's.
            field.fieldType = rsField.fieldType;
            field.parentFieldKey = rsField.fieldKey;
            field.listId = rsField.listId;
            field.version = rsField.version;

            // Plain list pickers get a new list holding the template's entries, which are shared
            // DataSource objects, not copies. Global and lookup pickers keep the empty list from
            // the constructor, which the list lookups treat as not loaded.
            if (field.fieldType.equals(FieldType.LIST_PICKER)) {
                field.dataSource = new ArrayList<>(); // initialization
                if(rsField.getDataSource() != null)
                    field.dataSource.addAll(rsField.getDataSource());
                field.listDataSource = field.dataSource;
                field.datasourceType = rsField.datasourceType;
            }
            field.calculationFormula = rsField.calculationFormula;
            field.minCount = rsField.minCount;
            field.fieldKey = rsField.fieldKey;
            field.decimalPositions = rsField.decimalPositions;
            field.hidden = rsField.hidden;
            field.minLength = rsField.minLength;
            field.minValue = rsField.minValue;
            field.use24HourClock = rsField.use24HourClock;
            field.photoQuality = rsField.photoQuality;
            field.photoFileExt = rsField.photoFileExt;
            field.enableMinMaxValues = rsField.enableMinMaxValues;
            field.imageScale = rsField.imageScale;
            field.allowAnnotation = rsField.allowAnnotation;
            field.photoLibraryEnabled = rsField.photoLibraryEnabled;
            field.valueAsGmt = rsField.valueAsGmt;
            field.maxLength = rsField.maxLength;
            field.maxHeight = rsField.maxHeight;
            field.readonly = rsField.readonly;
            field.allowTime = rsField.allowTime;
            field.defaultValue = rsField.defaultValue;
            field.usedInCalc = rsField.usedInCalc;
            field.usedInFieldRuleScript = rsField.usedInFieldRuleScript;
            // A SubForm is rebuilt from the template's JSON so that the copy has its own instance.
            // The template's pages are not carried over, so the copy starts with no pages.
            if (rsField.subFormJson != null && rsField.fieldType.equals(FieldType.SUB_FORM_PICKER)) {
                field.subForm = new SubForm(rsField.subFormJson);
                field.subFormJson = rsField.subFormJson;
            }
            // As in fillFields, lookup-list settings are copied only for lookup list pickers.
            if (field.fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) {
                field.lookupListId = rsField.lookupListId;
                field.nameColumn = rsField.nameColumn;
                field.valueColumn = rsField.valueColumn;
                field.filterKeyColumn = rsField.filterKeyColumn;
                field.scoreColumn = rsField.scoreColumn;
                field.datasourceType = rsField.datasourceType;
            }
            field.ratingRangeMax = rsField.ratingRangeMax;
            field.previousOnlyDate = rsField.previousOnlyDate;
            field.allowUserDefinedLocation = rsField.allowUserDefinedLocation;
            field.allowCrop = rsField.allowCrop;
            field.allowMulti = rsField.allowMulti;
            field.futureOnlyDate = rsField.futureOnlyDate;
            field.required = rsField.required;
            field.forceToString = rsField.forceToString;
            field.secure = rsField.secure;
            field.displayMask = rsField.displayMask;
            field.format = rsField.format;
            field.fieldSuffix = rsField.fieldSuffix;
            field.fieldPrefix = rsField.fieldPrefix;
            field.maxCount = rsField.maxCount;
            field.cameraEnabled = rsField.cameraEnabled;
            field.timestampPhotoEnabled = rsField.timestampPhotoEnabled;
            field.photoOverlayFieldKey = rsField.photoOverlayFieldKey;
            field.allowMultiSelect = rsField.allowMultiSelect;
            field.maxValue = rsField.maxValue;
            field.audioQuality = rsField.audioQuality;
            field.enabled = rsField.enabled;
            field.showHelpers = rsField.showHelpers;
            field.includeReset = rsField.includeReset;
            field.fieldFilterKey = rsField.fieldFilterKey;
            field.showLargeImageInline = rsField.showLargeImageInline;
            field.ruleScript = rsField.ruleScript;
            field.excludeOnSync = rsField.excludeOnSync;
            field.isMemoryField = rsField.isMemoryField;
            field.captureGeoLocation = rsField.captureGeoLocation;
            field.captureTimeStamp = rsField.captureTimeStamp;
            field.timeStamp = rsField.timeStamp;
            field.acknowledgmentText = rsField.acknowledgmentText;
            field.acknowledgmentButtonText = rsField.acknowledgmentButtonText;
            field.acknowledgmentButtonClickedText = rsField.acknowledgmentButtonClickedText;
            field.alertType = rsField.alertType;
            field.bgColor = rsField.bgColor;
            field.fontColor = rsField.fontColor;
            field.hideOnReport = rsField.hideOnReport;
            field.hideReportTypes = rsField.hideReportTypes;
            field.displayInline = rsField.displayInline;
            field.noCapitalize = rsField.noCapitalize;
            field.noSpellCheck = rsField.noSpellCheck;
            field.modified = rsField.modified;
            field.allowDeviceUpload = rsField.allowDeviceUpload;
            field.columnsForPhones = rsField.columnsForPhones;
            field.columnsForTablets = rsField.columnsForTablets;

            field.useCountDown = rsField.useCountDown;
            field.countDownTimeInSeconds = rsField.countDownTimeInSeconds;
            field.useCounter = rsField.useCounter;

            // An inline photo needs its own file. The template's file, named "capture_" plus the
            // template value in the current form's media directory, is copied to a new unique
            // name. The extension depends on the quality: ".jpg" if it contains "jpg", otherwise
            // ".png". For example "jpglow" gives "<id>.jpg". If the source file does not exist,
            // the value is left as earlier steps set it.
            if (field.fieldType.equals(FieldType.INLINE_PHOTO) && !Utilities.stringIsBlank(rsField.value)) {
                String newFileName =  Utilities.createUniqueIdentifier();
                String fileExt = ".png";
                if(rsField.getPhotoQuality().toLowerCase().contains("jpg"))
                    fileExt = ".jpg";

                File fileToMove = new File(GlobalState.getInstance().currentForm.mediaDirectory(), "capture_" + rsField.value);
                if(fileToMove.exists()){
                    File fileToSave = new File(GlobalState.getInstance().currentForm.mediaDirectory(), newFileName + fileExt);
                    // createNewFile is skipped when the target already exists, and copyFile then
                    // writes the contents into it.
                    if(!fileToSave.exists()){
                        fileToSave.createNewFile();
                    }
                    Utilities.copyFile(fileToMove, fileToSave);
                    field.setValue(newFileName + fileExt);
                }
            }
            // A new list is made so that the copy's labels can change without touching the
            // template; it stays empty when the template has none.
            if(field.fieldType.equals(FieldType.RATING_SELECTOR)) {
                field.ratingLabels = new ArrayList<>();
                if(rsField.ratingLabels != null)
                    field.ratingLabels.addAll(rsField.ratingLabels);
            }
            field.gpsRequired = rsField.gpsRequired;
            // Each trigger is deep-copied because renameAndFixRules rewrites target keys in place
            // through setTargetKeys.
            if(rsField.fieldRules != null && !rsField.fieldRules.isEmpty()) {
                field.fieldRules = new ArrayList<>();
                for (Trigger trigger : rsField.fieldRules) {
                   field.fieldRules.add(Trigger.copy(trigger));
                }
            }
            if (rsField.summaryTrigger != null) {
                field.summaryTrigger = rsField.summaryTrigger.copy();
            }
            field.showActionButtons = rsField.showActionButtons;
            if(rsField.actionButtonsTrigger != null) {
                field.actionButtonsTrigger = rsField.actionButtonsTrigger.copy();
            }
            if(rsField.actionButtonsSettings != null) {
                field.actionButtonsSettings = rsField.actionButtonsSettings.copy();
            }
        } catch (Exception e) {
            // An exception leaves the target partly filled, with settings after the failing step
            // still at their defaults, and is only logged.
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("fillFields(Field source, Field target), Error parsing JSON : FieldName = %s", rsField.getFieldName() != null ? rsField.getFieldName() : "null"));
        }
    }

    /**
     * Prepares the field for serialization by turning default-looking settings into null. Blank
     * strings, false Booleans and zero numbers become null, and so does an alertType of "NONE" in
     * any case. The Boolean and number getters map null back to false or 0, but String getters
     * such as getDefaultValue and getPhotoQuality now return null instead of "". fieldType must be
     * non-null, since it is compared below.
     */
    public void NullEmptyStrings() {

        if(Utilities.stringIsBlank(this.placeholderText))
            this.placeholderText = null;
        if(Utilities.stringIsBlank(this.calculationFormula))
            this.calculationFormula = null;
        if(Utilities.stringIsBlank(this.photoQuality))
            this.photoQuality = null;
        if(Utilities.stringIsBlank(this.photoFileExt))
            this.photoFileExt = null;
        if(Utilities.stringIsBlank(this.defaultValue))
            this.defaultValue = null;
        if(Utilities.stringIsBlank(this.displayMask))
            this.displayMask = null;
        if(Utilities.stringIsBlank(this.format))
            this.format = null;
        if(Utilities.stringIsBlank(this.fieldSuffix))
            this.fieldSuffix = null;
        if(Utilities.stringIsBlank(this.fieldPrefix))
            this.fieldPrefix = null;
        if(Utilities.stringIsBlank(this.audioQuality))
            this.audioQuality = null;
        if(Utilities.stringIsBlank(this.fieldFilterKey))
            this.fieldFilterKey = null;
        if(Utilities.stringIsBlank(this.validationErrorText))
            this.validationErrorText = null;
        if(Utilities.stringIsBlank(this.ruleScript))
            this.ruleScript = null;
        if(Utilities.stringIsBlank(this.timeStamp))
            this.timeStamp = null;
        if(Utilities.stringIsBlank(this.lookupListId))
            this.lookupListId = null;
        if(Utilities.stringIsBlank(this.nameColumn))
            this.nameColumn = null;
        if(Utilities.stringIsBlank(this.valueColumn))
            this.valueColumn = null;
        if(Utilities.stringIsBlank(this.filterKeyColumn))
            this.filterKeyColumn = null;
        if(Utilities.stringIsBlank(this.scoreColumn))
            this.scoreColumn = null;
        if(Utilities.stringIsBlank(this.listId))
            this.listId = null;
        if(Utilities.stringIsBlank(this.acknowledgmentText))
            this.acknowledgmentText = null;
        if(Utilities.stringIsBlank(this.acknowledgmentButtonText))
            this.acknowledgmentButtonText = null;
        if(Utilities.stringIsBlank(this.acknowledgmentButtonClickedText))
            this.acknowledgmentButtonClickedText = null;
        if(Utilities.stringIsBlank(this.alertType) || this.alertType.equalsIgnoreCase("NONE"))
            this.alertType = null;
        if(Utilities.stringIsBlank(this.bgColor))
            this.bgColor = null;
        if(Utilities.stringIsBlank(this.hideReportTypes))
            this.hideReportTypes = null;
        if(Utilities.stringIsBlank(this.fontColor))
            this.fontColor = null;
        if(this.hideOnReport != null && !this.hideOnReport)
            this.hideOnReport = null;
        if(this.externalPickerEnabled != null && !this.externalPickerEnabled)
            this.externalPickerEnabled = null;
        if(this.labelHidden != null && !this.labelHidden)
            this.labelHidden = null;
        if(this.hidden != null && !this.hidden)
            this.hidden = null;
        if(this.photoUpload != null && !this.photoUpload)
            this.photoUpload = null;
        if(this.enableMinMaxValues != null && !this.enableMinMaxValues)
            this.enableMinMaxValues = null;
        if(this.allowAnnotation != null && !this.allowAnnotation)
            this.allowAnnotation = null;
        if(this.photoLibraryEnabled != null && !this.photoLibraryEnabled)
            this.photoLibraryEnabled = null;
        if(this.valueAsGmt != null && !this.valueAsGmt)
            this.valueAsGmt = null;
        if(this.readonly != null && !this.readonly)
            this.readonly = null;
        if(this.allowTime != null && !this.allowTime)
            this.allowTime = null;
        if(this.previousOnlyDate != null && !this.previousOnlyDate)
            this.previousOnlyDate = null;
        if(this.allowUserDefinedLocation != null && !this.allowUserDefinedLocation)
            this.allowUserDefinedLocation = null;
        if(this.allowCrop != null && !this.allowCrop)
            this.allowCrop = null;
        if(this.allowMulti != null && !this.allowMulti)
            this.allowMulti = null;
        if(this.futureOnlyDate != null && !this.futureOnlyDate)
            this.futureOnlyDate = null;
        if(this.required != null && !this.required)
            this.required = null;
        if(this.forceToString != null && !this.forceToString)
            this.forceToString = null;
        if(this.secure != null && !this.secure)
            this.secure = null;
        if(this.cameraEnabled != null && !this.cameraEnabled)
            this.cameraEnabled = null;
        if(this.timestampPhotoEnabled != null && !this.timestampPhotoEnabled)
            this.timestampPhotoEnabled = null;
        if(this.allowMultiSelect != null && !this.allowMultiSelect)
            this.allowMultiSelect = null;
        if(this.enabled != null && !this.enabled)
            this.enabled = null;
        if(this.showHelpers != null && !this.showHelpers)
            this.showHelpers = null;
        if(this.includeReset != null && !this.includeReset)
            this.includeReset = null;
        if(this.showLargeImageInline != null && !this.showLargeImageInline)
            this.showLargeImageInline = null;
        if(this.excludeOnSync != null && !this.excludeOnSync)
            this.excludeOnSync = null;
        if(this.isMemoryField != null && !this.isMemoryField)
            this.isMemoryField = null;
        if(this.gpsRequired != null && !this.gpsRequired)
            this.gpsRequired = null;
        if(this.sectionHidden != null && !this.sectionHidden)
            this.sectionHidden = null;
        if(this.use24HourClock != null && !this.use24HourClock)
            this.use24HourClock = null;
        if(this.captureTimeStamp != null && !this.captureTimeStamp)
            this.captureTimeStamp = null;
        if(this.captureGeoLocation != null && !this.captureGeoLocation)
            this.captureGeoLocation = null;
        if(this.displayInline != null && !this.displayInline)
            this.displayInline = null;
        if(this.noCapitalize != null && !this.noCapitalize)
            this.noCapitalize = null;
        if(this.noSpellCheck != null && !this.noSpellCheck)
            this.noSpellCheck = null;
        // getModified maps null back to false, so readers of the flag see no change.
        if(this.modified != null && !this.modified)
            this.modified = null;
        if(this.allowDeviceUpload != null && !this.allowDeviceUpload)
            this.allowDeviceUpload = null;
        if(this.minCount != null && this.minCount == 0)
            this.minCount = null;
        if(this.decimalPositions != null && this.decimalPositions == 0)
            this.decimalPositions = null;
        if(this.columnsForPhones != null && this.columnsForPhones == 0)
            this.columnsForPhones = null;
        if(this.columnsForTablets != null && this.columnsForTablets == 0)
            this.columnsForTablets = null;
        if(this.minLength != null && this.minLength == 0)
            this.minLength = null;
        if(this.minValue != null && this.minValue == 0.0)
            this.minValue = null;
        if(this.imageScale != null && this.imageScale == 0.0)
            this.imageScale = null;
        if(this.maxLength != null && this.maxLength == 0)
            this.maxLength = null;
        if(this.maxHeight != null && this.maxHeight == 0)
            this.maxHeight = null;
        if(this.ratingRangeMax != null && this.ratingRangeMax == 0)
            this.ratingRangeMax = null;
        if(this.maxCount != null && this.maxCount == 0)
            this.maxCount = null;
        if(this.maxValue != null && this.maxValue == 0.0)
            this.maxValue = null;
        // From here on, settings are pruned by field type rather than by value.
        if(this.version != null && this.version == 0)
            this.version = null;

        // Only photo and signature types keep photo quality
        if(!this.fieldType.equals(FieldType.MULTI_PHOTO_PICKER) && !this.fieldType.equals(FieldType.PHOTO_PICKER) && !this.fieldType.equals(FieldType.INLINE_PHOTO) && !this.fieldType.equals(FieldType.SIGNATURE_CAPTURE)){
            // Non-photo types drop both values even when they are not blank, because fillFields
            // always fills in a default quality and extension.
            this.photoQuality = null;
            this.photoFileExt = null;
        }

        if(!this.fieldType.equals(FieldType.RATING_SELECTOR)) {
            this.ratingLabels = null;
        }

        // Only computed labels are checked. A Double that is NaN or infinite becomes null, since
        // JSON has no literal for either value; other value types are left as they are.
        if(this.fieldType.equals(FieldType.COMPUTED_LABEL)){
            try{
                if(this.value instanceof Double) {
                    if (Double.isInfinite((Double) this.value) || Double.isNaN((Double) this.value)) {
                        this.value = null;
                    }
                }
            } catch(Exception ex){
                // do nothing
            }
        }
    }

    /**
     * Handles sub form pickers that have a "subForm" object; other fields return unchanged.
     * GlobalState.isNewSubForms() selects the value format. In the new format "value" is an array
     * of section arrays, and each one becomes a page sharing the template's rules, alert results
     * and variables. In the old format "value" holds page objects keyed by field key. In both
     * cases a JSONException makes the raw JSON value the field value.
     */
    private void processSubform(JSONObject fieldJSON) {
        JSONObject subform = fieldJSON.optJSONObject("subForm");
        if (subform != null && this.fieldType.equals(FieldType.SUB_FORM_PICKER)){
            this.subForm = new SubForm(subform);
            this.subFormJson = subform;
            if (GlobalState.getInstance().isNewSubForms()) {
                this.subformPages = new ArrayList<>();
                try {
                    // optJSONArray gives null when the key is missing or not an array. Then no
                    // pages are built, subformPages is an empty list and the value stays null,
                    // because fillFields skips initializeFieldValue for this type.
                    JSONArray sectionsArray = fieldJSON.optJSONArray("value");
                    if (sectionsArray != null) {
                        // value can be null
                        int len = sectionsArray.length();
                        for (int i = 0; i < len; i++) {
                            // getJSONArray throws when an element is not an array. The catch below
                            // then stores the raw value, and pages already added stay in
                            // subformPages.
                            SubForm aPage = SubForm.subFormFromSectionList(sectionsArray.getJSONArray(i), subForm.getRules(), subForm.getVariables());
                            aPage.setRules(subForm.getRules());
                            aPage.setAlertResults(subForm.getAlertResults());
                            aPage.setVariables(subForm.getVariables());
                            subformPages.add(aPage);
                        }
                        List<Object> listOfSubformSections = new ArrayList<>();
                        for (SubForm subform_ : getSubformPages()) {
                            if (subform_ != null) {
                                listOfSubformSections.add(subform_.getSection());
                            }
                        }
                        // The value becomes one entry per page, taken from each page's
                        // getSection(), in page order; null pages are skipped.
                        this.setValue(listOfSubformSections);
                    }
                } catch (JSONException ex) {
                    this.value = fieldJSON.opt("value");
                    Utilities.logInfo(TAG, String.format("SubFormPickervalueFieldFix: %s", ex.getMessage()));
                }
            } else {
                try {
                    // optString returns the JSON text of an array value, which is parsed again
                    // here. A missing value gives "", which fails to parse, so the catch stores
                    // the raw value, which opt returns as null.
                    JSONArray mSubFormValues = new JSONArray(fieldJSON.optString("value"));
                    setupCurrentFieldValues(mSubFormValues);
                } catch (Exception ex) {
                    this.value = fieldJSON.opt("value");
                    Utilities.logInfo(TAG, String.format("SubFormPickervalueFieldFix: %s", ex.getMessage()));
                }
            }
        }
    }

    /**
     * Builds one sub form page per element of the value array, filling each page's fields
     * from the element's key/value pairs.
     * @param mSubFormValues array of page objects keyed by field key
     */
    private void setupCurrentFieldValues(JSONArray mSubFormValues){

        // An empty array adds no pages and leaves subformPages as it was.
        int totalSubFormObjects = mSubFormValues.length();

        // Elements of the mSubFormValues array are "pages", each an object of field values.
        if (totalSubFormObjects > 0) {

            for (int index = 0; index < totalSubFormObjects; index++) {

                // Every page is a new SubForm built from the stored template JSON, so pages do not
                // share Field objects.
                SubForm thisPage = new SubForm(this.getSubFormJson());

                try {
                    JSONObject mSubFormFields = mSubFormValues.getJSONObject(index); // object containing captured field values from a single 'page' entry
                    // Keys into the object will be field keys, with values being the entered field value at this index.
                    Iterator<String> fieldKeys = mSubFormFields.keys();
                    while (fieldKeys.hasNext()) {
                        String fieldKey = fieldKeys.next();

                        Object fieldObject = mSubFormFields.get(fieldKey);

                        Field field = thisPage.getField(fieldKey);

                        // Arrays are reduced to one of two shapes. If any element is a JSON
                        // object, the value is a JSONArray of only the object elements, and other
                        // elements are dropped. Otherwise it is a list of strings. For example
                        // [{"value":"a"}] stays a JSONArray, and ["x", 2] becomes ["x", "2"].
                        if (fieldObject instanceof JSONArray) {

                            // Arrays holding JSON objects are kept as a JSONArray of those objects;
                            // otherwise the elements are converted to a list of strings.
                            JSONArray fieldArray = (JSONArray)fieldObject;

                            JSONArray jsonRepresentationOfFieldArray = new JSONArray();
                            List<String> stringRepresentationOfFieldArray = new ArrayList<>();
                            boolean fieldArrayContainsJsonObjects = false;

                            for(int entryIndex=0;entryIndex<fieldArray.length();entryIndex++) {

                                if (fieldArray.get(entryIndex) instanceof JSONObject) {
                                    jsonRepresentationOfFieldArray.put(fieldArray.getJSONObject(entryIndex));
                                    fieldArrayContainsJsonObjects = true;
                                } else {
                                    try {
                                        Object elementObject = fieldArray.get(entryIndex);
                                        String s = elementObject.toString();
                                        stringRepresentationOfFieldArray.add(s);
                                    } catch (JSONException e) {
                                    }
                                }
                            }

                            if (fieldArrayContainsJsonObjects) {
                                JSONArray dataSourcesJSON = jsonRepresentationOfFieldArray;
                                field.setValue(dataSourcesJSON);
                            } else {
                                field.setValue(stringRepresentationOfFieldArray);
                            }
                        } else {
                            field.setValue(fieldObject);
                        }
                    }

                } catch (JSONException ex) {
                    Utilities.logException(ex);
                    Utilities.logError(TAG, String.format("setupCurrentFieldValues(): Error parsing JSON: %s", mSubFormValues));
                }

                this.addSubformPage(thisPage);
            }
        }
    }

    /**
     * Resets the message first, then checks in a fixed order. An inline photo without annotation
     * always passes. A required null value fails with a localized message, and so does an
     * incomplete required task whose button is visible. A null value that is not required passes.
     * Anything else goes to a per-type check. The message explains a false result, and any
     * exception is logged and counted as valid.
     */
    public Boolean valueIsValid(){

        try {

            this.validationErrorText = null;

            FieldType fieldType = this.getFieldType();
            // An inline photo without annotation needs no validation
            if(fieldType.equals(FieldType.INLINE_PHOTO) && !this.getAllowAnnotation())
                return true;

            if ((this.getValue() == null) && this.getRequired()) {
                validationErrorText = String.format("%s %s", this.getFieldName(), GlobalState.getInstance().getApplicationContext().getResources().getString(R.string.is_required));
                return false;
            }

            // Required task is incomplete.
            if(this.requiredTaskIncomplete && TasksUtils.isFieldTaskButtonVisible(this)) {
                validationErrorText = String.format("%s: %s",
                        this.getFieldName(), GlobalState.getInstance().getApplicationContext().getResources().getString(R.string.task_creation_required));
                return false;
            }

            // Past this point getValue() is non-null, so the per-type cases below only check
            // content.
            if(this.getValue() == null){
                return true;
            }

            // Go through each field type and validate based on what type of field it is.
            switch (fieldType) {
                case DATE_PICKER:  // 'DatePicker'
                case SINGLE_LINE_ENTRY_ALPHA:  // 'SingleLineEntryAlpha'
                case MULTI_LINE_ENTRY:  // 'MultiLineEntry'
                case BARCODE_READER:
                case NFC_READER: {  // 'NFCReader'
                    // These types count as missing when stringIsBlank says so for the value, and
                    // only fail when required.
                    if (Utilities.stringIsBlank(this.getValue()) && this.getRequired()) {
                        validationErrorText = String.format("%s is required", this.getFieldName());
                        return false;
                    }
                    return true;
                }
                case FORMATTED_INPUT: {  // 'FormattedInput'

                    // The mask is checked only when the field is required and not blank. The
                    // number of digits in the value must equal the number of '#' in the mask. For
                    // example "(###) ###-####" has 10, so "(555) 123-4567" passes and "555-1234",
                    // with 7 digits, fails.
                    if (Utilities.stringIsBlank(this.getValue())) {
                        if (this.getRequired()) {
                            validationErrorText = String.format("%s is required", this.getFieldName());
                            return false;
                        }
                    } else {
                        // Check the count of digits in the entered data against the '#' symbols of the mask.
                        String str = this.displayMask;
                        if (str != null && !str.isEmpty()) {
                            if (this.getRequired()) {
                                try {
                                    // Counts '#' as the mask length minus the length with every
                                    // '#' removed.
                                    int expectedValues = this.displayMask.length() - this.displayMask.replace("#", "").length();
                                    String val = (String) this.getValue();
                                    int foundValues = 0;
                                    for(int i = 0; i < val.length(); i++)
                                        if(Character.isDigit(val.charAt(i)))
                                            foundValues++;
                                    if (foundValues != expectedValues) {
                                        validationErrorText = String.format("%s must contain proper format of: %s", this.getFieldName(), this.displayMask);
                                        return false;
                                    }
                                } catch (Exception ex) {
                                    Utilities.logException(ex);
                                }
                            }
                        }
                    }
                    return true;
                }
                case WEB_LINK:   // 'WebLink'
                case COMPUTED_LABEL:  // 'Computed Label'
                case TEXT_LABEL:  // 'TextLabel'
                case TIMER: // 'Timer'
                case VARIABLE: // 'Variable'
                case THREE_STATE:
                case SWITCH_PICKER: // 'SwitchPicker'
                case RATING_SELECTOR:
                case LOCATION_PICKER:
                case DOCUMENT_VIEWER:
                    return true;
                case REQUIRED_ACKNOWLEDGMENT: {
                    if (this.getValue() == null) {
                        validationErrorText = "Selecting the Acknowledge Field is required";
                        return false;
                    }

                    // Boolean.parseBoolean never throws and gives true only for "true" in any
                    // case. So "yes" or "1" fails with the acknowledgment message.
                    if(this.getValue() instanceof String) {
                        try {
                            Boolean value = Boolean.parseBoolean((String) this.getValue());
                            if (!value) {
                                validationErrorText = "Selecting the Acknowledge Field is required";
                                return false;
                            }
                        } catch (Exception ex) {
                            // do nothing when parsing string to boolean
                        }
                    } else if (this.getValue() instanceof Boolean) {
                        // A Boolean false fails with the generic "is required" message instead.
                        // Values of any other type pass.
                        boolean value = (Boolean) this.getValue();
                        if (!value) {
                            validationErrorText = String.format("%s is required", this.getFieldName());
                            return false;
                        }
                    }
                    return true;
                }
                // A required audio value must be a non-blank file name that exists in the current
                // form's media directory. Signature and video fields below follow the same two
                // checks with their own messages.
                case AUDIO_PICKER:  // 'AudioPicker'
                    if (this.getRequired()) {
                        if (Utilities.stringIsBlank(this.getValue())) {
                            validationErrorText = String.format("%s is required", this.getFieldName());
                            return false;
                        }
                        if (!Utilities.fileExists(GlobalState.getInstance().currentForm.mediaDirectory(), (String) this.getValue())) {
                            validationErrorText = String.format("%s, audio file is missing from the device", this.getFieldName());
                            return false;
                        }
                    }
                    return true;
                case SIGNATURE_CAPTURE: {
                    if (this.getRequired()) {
                        if (Utilities.stringIsBlank(this.getValue())) {
                            validationErrorText = String.format("%s is required", this.getFieldName());
                            return false;
                        }
                        if (!Utilities.fileExists(GlobalState.getInstance().currentForm.mediaDirectory(), (String) this.getValue())) {
                            validationErrorText = String.format("%s, Signature is missing from the device", this.getFieldName());
                            return false;
                        }
                    }
                    return true;
                }
                case VIDEO_PICKER: {
                    if (this.getRequired()) {
                        if (Utilities.stringIsBlank(this.getValue())) {
                            validationErrorText = String.format("%s is required", this.getFieldName());
                            return false;
                        }
                        // this.value is the fileName
                        if (!Utilities.fileExists(GlobalState.getInstance().currentForm.mediaDirectory(), (String) this.getValue())) {
                            validationErrorText = String.format("%s, video file is missing from the device", this.getFieldName());
                            return false;
                        }
                    }
                    return true;
                }
                case INLINE_PHOTO: { // 'InlinePhoto'
                    return true;
                }
                // A required sub form value is turned into text and parsed as a JSON array. An
                // empty array fails, and text that does not parse fails and is logged as an error.
                case SUB_FORM_PICKER: { // 'SubformPicker'
                    if (this.getRequired()) {
                        try {
                        JSONArray mSubFormValues = new JSONArray(String.valueOf(this.getValue()));
                        int totalSubFormObjects = mSubFormValues.length();

                        if (totalSubFormObjects <= 0) {
                            validationErrorText = String.format("%s is required", this.getFieldName());
                            return false;
                        }
                        } catch (JSONException ex) {
                            Utilities.logException(ex);
                            Utilities.logError(TAG, String.format("valueIsValid(), SubFormPicker: %s", ex.getMessage()), true);
                            return false;
                        }

                    }
                    return true;
                }

                case LIST_PICKER:
                case GLOBAL_LIST_PICKER:
                case LOOKUP_LIST_PICKER: {
                    // A required list picker fails only when its List<DataSource> value is empty.
                    if (!this.getRequired())
                        return true;
                    List<DataSource> value = (ArrayList<DataSource>) this.getValue();
                    validationErrorText = String.format("%s is required", this.getFieldName());
                    return !value.isEmpty();
                }
                case SINGLE_LINE_ENTRY_NUMERIC: {

                    // Double and Integer values are never null at this point, so they count as
                    // present. String values are tested with stringIsBlank.
                    boolean valueIsBlank = Utilities.stringIsBlank(this.getValue());
                    if (this.getValue() instanceof Double) {
                        try {
                            Double value = (Double) this.getValue();
                            valueIsBlank = value == null;
                        } catch (Exception ex) {
                            Utilities.logException(ex);
                            Utilities.logError(TAG, String.format("valueIsValid(): Error parsing SingleLineEntryNumeric value -  %s", this.getValue()));
                        }
                    } else if (this.getValue() instanceof Integer) {
                        try {
                            Integer value = (Integer) this.getValue();
                            valueIsBlank = value == null;
                        } catch (Exception ex) {
                            Utilities.logException(ex);
                            Utilities.logError(TAG, String.format("valueIsValid(): Error parsing SingleLineEntryNumeric value -  %s", this.getValue()));
                        }
                    } else if (getValue() instanceof String) {
                        valueIsBlank = Utilities.stringIsBlank(this.getValue());
                    }

                    if (valueIsBlank && this.getRequired()) {
                        validationErrorText = String.format("%s is required", this.getFieldName());
                        return false;
                    }
                    // Runs for any non-null value, required or not.
                    // SingleLineEntryNumeric.validate returns a message for a bad value or null
                    // for a good one, and that null is what makes the result true.
                    validationErrorText = SingleLineEntryNumeric.validate(this.getValue(), this.getMinValue(), this.getMaxValue(), this.getDecimalPositions(), this.getEnableMinMaxValues());
                    return (validationErrorText == null);
                }

                // A required photo value may be a List<String> or a single String. Every file it
                // names must exist in the current form's media directory.
                case PHOTO_PICKER: {   // 'PhotoPicker'
                    if (this.getRequired()) {

                        if (this.getValue() == null) {
                            return false;
                        }

                        if (this.getValue() instanceof ArrayList) {
                            List<String> values = (List<String>) this.getValue();
                            validationErrorText = String.format("%s is required", this.getFieldName());
                            if (values.isEmpty()) {
                                return false;
                            }
                            for (String v : values) {
                                boolean fileExists = Utilities.fileExists(GlobalState.getInstance().currentForm.mediaDirectory(), v);
                                if (!fileExists) {
                                    validationErrorText = String.format("%s photo missing from the device", this.getFieldName());
                                    return false;
                                }
                            }
                        } else if (this.getValue() instanceof String) {
                            String value = (String) this.getValue();
                            validationErrorText = String.format("%s is required", this.getFieldName());
                            if (Utilities.stringIsBlank(value)) {
                                return false;
                            }
                            boolean fileExists = Utilities.fileExists(GlobalState.getInstance().currentForm.mediaDirectory(), value);
                            if (!fileExists) {
                                validationErrorText = String.format("%s, photo missing from the device", this.getFieldName());
                                return false;
                            }
                        }
                    }
                    return true;
                }

                case MULTI_PHOTO_PICKER: {   // 'PhotoPickerMulti'
                    if (this.getRequired()) {
                        if (this.getValue() == null) {
                            return false;
                        }

                        // A required multi photo value must be an ArrayList of MultiPhoto,
                        // non-empty, with each photo's file on the device.
                        if (!(this.getValue() instanceof ArrayList)) {
                            return false;
                        }
                        List<MultiPhoto> values = (List<MultiPhoto>) this.getValue();
                        validationErrorText = String.format("%s is required", this.getFieldName());
                        if (values.isEmpty()) {
                            return false;
                        }

                        for (MultiPhoto v : values) {
                            boolean fileExists = Utilities.fileExists(GlobalState.getInstance().currentForm.mediaDirectory(), v.getPhoto());
                            if (!fileExists) {
                                validationErrorText = String.format("%s, photo missing from the device", this.getFieldName());
                                return false;
                            }
                        }
                    }
                    return true;
                }
                // Types not listed above are logged and pass.
                default: {
                    Utilities.logInfo(TAG, String.format("valueIsValid unknown fieldType: %s", fieldType));
                    return true;
                }
            }
        } catch(Exception ex){
            // Validation errors never block the form: the exception is logged with the field key
            // and type, and the method returns true.
            Utilities.logException(ex);
            String fieldKey = this.fieldKey;
            String fieldTypeStr = this.fieldType != null ? this.fieldType.fieldTypeName() : "null";
            Utilities.logError(TAG, String.format("valueIsValid, fieldKey: %s, fieldTypeName: %s, error: %s", fieldKey, fieldTypeStr, ex.getMessage()));
            return true;
        }
    }

    /**
     * Turns the raw JSON "value" into the typed value expected for fieldType. A null raw value
     * gives false for switch pickers and null for everything else. An explicit JSON null arrives
     * from opt as JSONObject.NULL, which is non-null, so it goes through the typed branches.
     */
    private void initializeFieldValue(Object rawValue) {
        FieldType ft = this.fieldType;
        if(rawValue != null) {
            // Two layouts are accepted. One is an object whose "values" array holds items wrapped
            // in "nameValuePairs"; the other is a plain array of photo objects. A failure keeps
            // the photos read so far, and any other raw type gives an empty list.
            if (ft.equals(FieldType.MULTI_PHOTO_PICKER)) {
                ArrayList<MultiPhoto> multiPhotos = new ArrayList<>();
                if (rawValue instanceof JSONObject) {
                    try {
                        JSONArray imageArray = ((JSONObject) rawValue).getJSONArray("values");
                        for (int i = 0; i < imageArray.length(); i++) {
                            JSONObject o = imageArray.getJSONObject(i);
                            o = o.getJSONObject("nameValuePairs");
                            MultiPhoto mpo = new MultiPhoto(o);
                            multiPhotos.add(mpo);
                        }
                    } catch (JSONException ex) {
                        Utilities.logException(ex);
                        Utilities.logError(TAG, String.format("PhotoPickerMulti:valueFieldFix/old version%s", ex.getMessage()));
                    }
                } else if (rawValue instanceof JSONArray) {
                    try {
                        JSONArray imageArray = (JSONArray) rawValue;
                        for (int i = 0; i < imageArray.length(); i++) {
                            JSONObject o = imageArray.getJSONObject(i);
                            MultiPhoto mpo = new MultiPhoto(o);
                            multiPhotos.add(mpo);
                        }
                    } catch (JSONException ex) {
                        Utilities.logException(ex);
                        Utilities.logError(TAG, String.format("PhotoPickerMulti:valueFieldFix/ new version%s", ex.getMessage()));
                    }
                }
                this.value = multiPhotos;
            } else if (this.fieldType.equals(FieldType.PHOTO_PICKER)) {
                ArrayList<String> photos = new ArrayList<>();
                if (rawValue instanceof JSONArray) {
                    JSONArray imageArray = (JSONArray) rawValue;
                    for (int i = 0; i < imageArray.length(); i++) {
                        try {
                            photos.add(imageArray.get(i).toString());
                        } catch (JSONException ex) {
                            Utilities.logException(ex);
                            Utilities.logError(TAG, String.format("initializeFieldValue() : PhotoPicker %s", ex.getMessage()), true);
                        }
                    }
                } else if (rawValue instanceof String) {
                    photos.add((String) rawValue);
                } else if (rawValue instanceof List) {
                    try {
                        photos.addAll((List<String>) rawValue);
                    } catch (Exception ex) {
                        Utilities.logException(ex);
                        Utilities.logError(TAG, String.format("initializeFieldValue() : PhotoPicker List<String>: %s", ex.getMessage()), true);
                    }
                } else {
                    Utilities.logError(TAG, String.format("initializeFieldValue() : PhotoPicker - not valid type - String or List : %s", rawValue));
                }
                this.value = photos;
            } else if (this.fieldType.equals(FieldType.LIST_PICKER) || this.fieldType.equals(FieldType.GLOBAL_LIST_PICKER) || this.fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) {
                List<DataSource> listValueArray = new ArrayList<>();
                if (rawValue instanceof JSONArray) {

                    JSONArray list = (JSONArray) rawValue;
                    for (int i = 0; i < list.length(); i++) {
                        try {
                            if (list.get(i) instanceof JSONObject) {
                                DataSource obj = new DataSource((JSONObject) list.get(i));
                                listValueArray.add(obj);
                            } else {
                                if((this.getDataSource() == null || this.getDataSource().isEmpty()) && this.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER)) {
                                    LibraryUtils lu = new LibraryUtils();
                                    this.setDataSource(lu.getDataSources(this.getListId()));
                                }
                                // A lookup list backed by dispatched data table items takes its values from the dispatch metadata
                                boolean isDispatchDataTable = this.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER) &&
                                        getDatasourceType().equalsIgnoreCase(DATASOURCE_TYPE_DATATABLE) &&
                                        dataTableDispatchMeta != null &&
                                        !dataTableDispatchMeta.getSelectedItems().isEmpty();
                                if((this.getDataSource() == null || this.getDataSource().isEmpty()) && this.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)
                                        && !isDispatchDataTable)
                                {
                                    LibraryUtils lu = new LibraryUtils();
                                    this.setDataSource(lu.getLookupListDataSources(this));
                                }
                                String dataSourceValue = list.get(i).toString();
                                // Only the first entry whose value matches, ignoring case, is
                                // taken. For example "B" against entries "a" and "b" takes the "b"
                                // entry. Scalars with no match are dropped.
                                if(this.getDataSource() != null) {
                                    this.getDataSource().stream().filter(p -> p.getValue() != null && p.getValue().equalsIgnoreCase(dataSourceValue))
                                            .findFirst().ifPresent(dataSource -> {
                                                listValueArray.add(dataSource);
                                            });
                                } else if (isDispatchDataTable) {
                                    // Runs only when there is no data source list. Each scalar
                                    // element adds one entry per selected item, with name and
                                    // value taken from the selection and the device id taken from
                                    // the item or looked up by remote id.
                                    for (DataTableSelectedItemsMeta currentSelectedItem : dataTableDispatchMeta.getSelectedItems()) {
                                        DataSource dataSource = new DataSource();
                                        dataSource.setRemoteId(currentSelectedItem.getItemId());
                                        dataSource.setId(currentSelectedItem.getDeviceItemId() != null ? currentSelectedItem.getDeviceItemId() :  DataTableUtils.getDeviceRecordIdByRemoteId(dataTableDispatchMeta.getId(), currentSelectedItem.getItemId()));
                                        dataSource.setName(currentSelectedItem.getSelection().getValue().toString());
                                        dataSource.setValue(currentSelectedItem.getSelection().getValue().toString());
                                        dataSource.setValueColumnId(dataTableDispatchMeta.getNameColumnId());

                                        listValueArray.add(dataSource);
                                    }
                                }
                            }
                        } catch (JSONException ex) {
                            Utilities.logException(ex);
                            Utilities.logError(TAG, String.format("initializeFieldValue() : ListPicker %s", ex.getMessage()), true);
                        }
                    }
                    // The loaded list is dropped again once values are resolved, so it is not kept
                    // on the field; convertListValueToDataSource does the same.
                    if(this.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) || this.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER))
                        this.setDataSource(null);
                }
                this.value = listValueArray;
            } else if (this.fieldType.equals(FieldType.LOCATION_PICKER)) {
                FastFieldLocation fastFieldLocation = null;
                if (rawValue instanceof JSONObject) {
                    JSONObject locaationFieldJsonObject = (JSONObject) rawValue;
                    try {
                        locaationFieldJsonObject = locaationFieldJsonObject.getJSONObject("nameValuePairs");
                        fastFieldLocation = new FastFieldLocation(locaationFieldJsonObject);

                    } catch (JSONException ex) { // older version, without nameValuePairs
                        fastFieldLocation = new FastFieldLocation((JSONObject) rawValue);
                    }
                } else if (rawValue instanceof FastFieldLocation) {
                    fastFieldLocation = (FastFieldLocation) rawValue;
                }
                this.value = fastFieldLocation;
            } else {
                // All other types keep the raw JSON value unchanged: String, Number, Boolean,
                // JSONObject, JSONArray or JSONObject.NULL.
                this.value = rawValue;
            }
        } else if (this.fieldType.equals(FieldType.SWITCH_PICKER)) {
            // A switch picker needs a boolean value
            this.value = false;
        } else {
            this.value = null;
        }
    }

    public String getPlaceholderText() {
        // Never returns null; an unset placeholder reads as "".
        return (placeholderText == null) ? "" : placeholderText;
    }

    public void setPlaceholderText(String placeholderText) {
        this.placeholderText = placeholderText;
    }

    public boolean getExternalPickerEnabled() {
        // The Boolean getters below follow this pattern: null, meaning unset or pruned by
        // NullEmptyStrings, reads as false.
        return (externalPickerEnabled != null) && externalPickerEnabled;
    }

    public void setExternalPickerEnabled(boolean externalPickerEnabled) {
        this.externalPickerEnabled = externalPickerEnabled;
    }

    public boolean getLabelHidden() {
        return (labelHidden != null) && labelHidden;
    }

    public void setLabelHidden(boolean labelHidden) {
        this.labelHidden = labelHidden;
    }

    public boolean isPhotoUpload() {
        return (photoUpload != null) && photoUpload;
    }

    public void setPhotoUpload(boolean photoUpload) {
        this.photoUpload = photoUpload;
    }

    /**
     * Returns the live list, not a copy. It can be null for global and lookup pickers after their
     * values have been resolved.
     */
    public List<DataSource> getDataSource() {
        return dataSource;
    }

    public void setDataSource(List<DataSource> dataSource) {
        this.dataSource = dataSource;
    }

    public String getCalculationFormula() {
        return calculationFormula;
    }

    public void setCalculationFormula(String calculationFormula) {
        this.calculationFormula = calculationFormula;
    }

    public int getMinCount() {
        // The Integer and Double getters follow this pattern: null reads as 0 or 0.0.
        return (minCount == null) ? 0 : minCount;
    }

    public void setMinCount(int minCount) {
        this.minCount = minCount;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getParentFieldKey() {
        return parentFieldKey;
    }

    public void setParentFieldKey(String parentFieldKey) {
        this.parentFieldKey = parentFieldKey;
    }

    public int getDecimalPositions() {
        return (decimalPositions == null) ? 0 : decimalPositions;
    }

    public void setDecimalPositions(int decimalPositions) {
        this.decimalPositions = decimalPositions;
    }

    public boolean isHidden() {
        return (hidden != null) && hidden;
    }

    /**
     * Unhiding also rebuilds the task button on the field's current view. That happens only when
     * GlobalState has a view for this key and a current form activity; hiding just stores the
     * flag.
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        if(!hidden) {
            GlobalState gs = GlobalState.getInstance();
            LinkedHashMap<String, View> fieldsMap = gs.getCurrentFormFieldViews();
            if(fieldsMap != null) {
                View fieldView = fieldsMap.get(this.fieldKey);
                if (fieldView != null && gs.getCurrentFormActivity() != null) {
                    FieldUtils.initializeTaskButton((ViewGroup) fieldView, gs.currentForm, this, gs.getCurrentFormActivity());
                }
            }
        }
    }

    public int getMinLength() {
        return (minLength == null) ? 0 : minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public double getMinValue() {
        return (minValue == null) ? 0.0 : minValue;
    }

    public int getMinValueInt() {
        // intValue truncates toward zero, so 2.9 gives 2 and -2.9 gives -2; getMaxValueInt does
        // the same.
        return (minValue == null) ? 0 : minValue.intValue();
    }

    public void setMinValue(double minValue) {
        this.minValue = minValue;
    }

    public String getPhotoQuality() {
        return photoQuality;
    }

    public void setPhotoQuality(String photoQuality) {
        this.photoQuality = photoQuality;
    }

    public boolean getEnableMinMaxValues() {
        return (enableMinMaxValues != null) && enableMinMaxValues;
    }

    public void setEnableMinMaxValues(boolean enableMinMaxValues) {
        this.enableMinMaxValues = enableMinMaxValues;
    }

    public double getImageScale() {
        return (imageScale == null) ? 0.0 : imageScale;
    }

    public void setImageScale(double imageScale) {
        this.imageScale = imageScale;
    }

    public boolean getAllowAnnotation() {
        return (allowAnnotation != null) && allowAnnotation;
    }

    public void setAllowAnnotation(boolean allowAnnotation) {
        this.allowAnnotation = allowAnnotation;
    }

    public boolean getPhotoLibraryEnabled() {
        return (photoLibraryEnabled != null) && photoLibraryEnabled;
    }

    public void setPhotoLibraryEnabled(boolean photoLibraryEnabled) {
        this.photoLibraryEnabled = photoLibraryEnabled;
    }

    public boolean getValueAsGmt() {
        return (valueAsGmt != null) && valueAsGmt;
    }

    public void setValueAsGmt(boolean valueAsGmt) {
        this.valueAsGmt = valueAsGmt;
    }

    public SubForm getSubForm() {
        return subForm;
    }

    public void setSubForm(SubForm subForm) {
        this.subForm = subForm;
    }

    public int getMaxLength() {
        return (maxLength == null) ? 0 : maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getMaxHeight() {
        return (maxHeight == null) ? 0 : maxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public boolean getReadonly() {
        return (readonly != null) && readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public boolean getAllowTime() {
        return (allowTime != null) && allowTime;
    }

    public void setAllowTime(boolean allowTime) {
        this.allowTime = allowTime;
    }

    /**
     * The runtime type depends on fieldType, as set by initializeFieldValue or processSubform;
     * callers cast it to match.
     */
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public int getRatingRangeMax() {
        return (ratingRangeMax == null) ? 0 : ratingRangeMax;
    }

    public void setRatingRangeMax(int ratingRangeMax) {
        this.ratingRangeMax = ratingRangeMax;
    }

    public boolean getPreviousOnlyDate() {
        return (previousOnlyDate != null) && previousOnlyDate;
    }

    public void setPreviousOnlyDate(boolean previousOnlyDate) {
        this.previousOnlyDate = previousOnlyDate;
    }

    public boolean getAllowUserDefinedLocation() {
        return (allowUserDefinedLocation != null) && allowUserDefinedLocation;
    }

    public void setAllowUserDefinedLocation(boolean allowUserDefinedLocation) {
        this.allowUserDefinedLocation = allowUserDefinedLocation;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean getAllowCrop() {
        return (allowCrop != null) && allowCrop;
    }

    public void setAllowCrop(boolean allowCrop) {
        this.allowCrop = allowCrop;
    }

    public boolean getAllowMulti() {
        return (allowMulti != null) && allowMulti;
    }

    public void setAllowMulti(boolean allowMulti) {
        this.allowMulti = allowMulti;
    }

    public boolean getFutureOnlyDate() {
        return (futureOnlyDate != null) && futureOnlyDate;
    }

    public void setFutureOnlyDate(boolean futureOnlyDate) {
        this.futureOnlyDate = futureOnlyDate;
    }

    public boolean getRequired() {
        return (required != null) && required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean getSecure() {
        return (secure != null) && secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(FieldType fieldType) {
        this.fieldType = fieldType;
    }

    public String getDisplayMask() {
        return displayMask;
    }

    public void setDisplayMask(String displayMask) {
        this.displayMask = displayMask;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getFieldPrefix() {
        return fieldPrefix;
    }

    public void setFieldPrefix(String fieldPrefix) {
        this.fieldPrefix = fieldPrefix;
    }

    public String getFieldSuffix() {
        return fieldSuffix;
    }

    public void setFieldSuffix(String fieldSuffix) {
        this.fieldSuffix = fieldSuffix;
    }

    public int getMaxCount() {
        return (maxCount == null) ? 0 : maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public boolean getCameraEnabled() {
        return (cameraEnabled != null) && cameraEnabled;
    }

    public void setCameraEnabled(boolean cameraEnabled) {
        this.cameraEnabled = cameraEnabled;
    }

    public boolean getAllowMultiSelect() {
        return (allowMultiSelect != null) && allowMultiSelect;
    }

    public void setAllowMultiSelect(boolean allowMultiSelect) {
        this.allowMultiSelect = allowMultiSelect;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public double getMaxValue() {
        return (maxValue == null) ? 0.0 : maxValue;
    }

    public int getMaxValueInt() {
        return (maxValue == null) ? 0 : maxValue.intValue();
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    public String getAudioQuality() {
        return audioQuality;
    }

    public void setAudioQuality(String audioQuality) {
        this.audioQuality = audioQuality;
    }

    public boolean getEnabled() {
        return (enabled != null) && enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getShowHelpers() {
        return (showHelpers != null) && showHelpers;
    }

    public void setShowHelpers(boolean showHelpers) {
        this.showHelpers = showHelpers;
    }

    public boolean getIncludeReset() {
        return (includeReset != null) && includeReset;
    }

    public void setIncludeReset(boolean includeReset) {
        this.includeReset = includeReset;
    }

    public String getFieldFilterKey() {
        return fieldFilterKey;
    }

    public void setFieldFilterKey(String fieldFilterKey) {
        this.fieldFilterKey = fieldFilterKey;
    }

    public String getValidationErrorText() {
        return validationErrorText;
    }

    public void setValidationErrorText(String validationErrorText) {
        this.validationErrorText = validationErrorText;
    }

    public boolean getShowLargeImageInline() {
        return (showLargeImageInline!= null) && showLargeImageInline;
    }

    public void setShowLargeImageInline(boolean showLargeImageInline) {
        this.showLargeImageInline = showLargeImageInline;
    }

    public String getRuleScript() {
        return ruleScript;
    }

    public void setRuleScript(String ruleScript) {
        this.ruleScript = ruleScript;
    }

    public boolean getExcludeOnSync() {
        return (excludeOnSync != null) && excludeOnSync;
    }

    public void setExcludeOnSync(boolean excludeOnSync) {
        this.excludeOnSync = excludeOnSync;
    }

    public boolean getIsMemoryField() {
        return (isMemoryField != null) && isMemoryField;
    }

    public void setIsMemoryField(boolean isMemoryField) {
        this.isMemoryField = isMemoryField;
    }

    public List<String> getRatingLabels() {
        return ratingLabels;
    }

    public void setRatingLabelsd(List<String> ratingLabels) {
        this.ratingLabels = ratingLabels;
    }

    public boolean getGpsRequired() {
        return (gpsRequired != null) && gpsRequired;
    }

    public void setGpsRequired(boolean gpsRequired) {
        this.gpsRequired = gpsRequired;
    }

    public boolean getTimestampPhotoEnabled() {
        return (timestampPhotoEnabled != null) && timestampPhotoEnabled;
    }

    public void setTimestampPhotoEnabled(boolean timestampPhotoEnabled) {
        this.timestampPhotoEnabled = timestampPhotoEnabled;
    }

    public String getPhotoOverlayFieldKey() {
        return photoOverlayFieldKey;
    }

    /**
     * Private because only renameAndFixRules changes the overlay key after parsing.
     */
    private void setPhotoOverlayFieldKey(String photoOverlayFieldKey) {
        this.photoOverlayFieldKey = photoOverlayFieldKey;
    }

    public boolean isSectionHidden() {
        return (sectionHidden != null) && sectionHidden;
    }

    public void setSectionHidden(boolean sectionHidden) {
        this.sectionHidden = sectionHidden;
    }

    public int getVersion() {
        return (version == null) ? 0 : version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getListId() {
        return this.listId;
    }

    public void setListId(String listId) {
        this.listId = listId;
    }

    public String getRemoteURL() {
        return remoteURL;
    }

    public String getRemoteSearchId() {
        return remoteSearchId;
    }

    public String getRemoteSearchText() {
        return remoteSearchText;
    }

    public void setRemoteSearchText(String remoteSearchText) {
        this.remoteSearchText = remoteSearchText;
    }

    /**
     * Returns the field rules list itself, which may be null when the field has no rules.
     */
    public List<Trigger> getTriggers() {
        return fieldRules;
    }

    public void setTriggers(List<Trigger> triggers) {
        this.fieldRules = triggers;
    }

    public boolean hasTriggers() {
        return fieldRules != null && !fieldRules.isEmpty();
    }

    public boolean isUse24HourClock() {
        return (use24HourClock != null) && use24HourClock;
    }

    public void setUse24HourClock(boolean use24HourClock) {
        this.use24HourClock = use24HourClock;
    }

    /**
     * Derived from the photo quality in fillFields. NullEmptyStrings nulls it for non-photo types.
     */
    public String getPhotoFileExt() { return photoFileExt; }

    public void setPhotoFileExt(String photoFileExt) { this.photoFileExt = photoFileExt; }

    public boolean isCaptureTimeStamp() {
        return (captureTimeStamp != null) && captureTimeStamp;
    }

    public void setCaptureTimeStamp(boolean captureTimeStamp) {
        this.captureTimeStamp = captureTimeStamp;
    }

    public boolean isCaptureGeoLocation() {
        return (captureGeoLocation != null) && captureGeoLocation;
    }

    public void setCaptureGeoLocation(boolean captureGeoLocation) {
        this.captureGeoLocation = captureGeoLocation;
    }

    public FastFieldLocation getLocation() {
        return location;
    }

    public void setLocation(FastFieldLocation location) {
        this.location = location;
    }

    public String getTimestamp() {
        return this.timeStamp;
    }

    public void setTimestamp(String timestamp) {
        this.timeStamp = timestamp;
    }

    public List<SubForm> getSubformPages() {
        return subformPages;
    }

    public void setSubformPages(List<SubForm> subformPages) {
        this.subformPages = subformPages;
    }

    public JSONObject getSubFormJson() {
        return subFormJson;
    }

    public void setSubFormJson(JSONObject subFormJson) {
        this.subFormJson = subFormJson;
    }

    public String getLookupListId() {
        return lookupListId;
    }

    public void setLookupListId(String lookupListId) {
        this.lookupListId = lookupListId;
    }

    public String getNameColumn() {
        return nameColumn;
    }

    public void setNameColumn(String nameColumn) {
        this.nameColumn = nameColumn;
    }

    @Nullable
    public String getValueColumn() {
        return valueColumn;
    }

    public void setValueColumn(String valueColumn) {
        this.valueColumn = valueColumn;
    }

    public String getFilterKeyColumn() {
        return filterKeyColumn;
    }

    public void setFilterKeyColumn(String filterKeyColumn) {
        this.filterKeyColumn = filterKeyColumn;
    }

    public String getScoreColumn() {
        return scoreColumn;
    }

    public void setScoreColumn(String scoreColumn) {
        this.scoreColumn = scoreColumn;
    }

    public String getAcknowledgmentText() {
        return this.acknowledgmentText;
    }

    public void setAcknowledgmentText(String acknowledgmentText) {
        this.acknowledgmentText = acknowledgmentText;
    }

    public String getAcknowledgmentButtonText() {
        return this.acknowledgmentButtonText;
    }

    public void setAcknowledgmentButtonText(String acknowledgmentButtonText) {
        this.acknowledgmentButtonText = acknowledgmentButtonText;
    }

    public String getAcknowledgmentButtonClickedText() {
        return this.acknowledgmentButtonClickedText;
    }

    public void setAcknowledgmentButtonClickedText(String acknowledgmentButtonClickedText) {
        this.acknowledgmentButtonClickedText = acknowledgmentButtonClickedText;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    /**
     * Unlike most Boolean getters, this returns the stored wrapper, which is null after
     * NullEmptyStrings prunes a false value.
     */
    public Boolean getHideOnReport() {
        return hideOnReport;
    }

    public void setHideOnReport(Boolean hideOnReport) {
        this.hideOnReport = hideOnReport;
    }

    public String getHideReportTypes() {
        return hideReportTypes;
    }

    public void setHideReportTypes(String hideReportTypes) {
        this.hideReportTypes = hideReportTypes;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public String getAlertType() {
        return this.alertType;
    }

    public void setAlertType(String alertType) {
        this.alertType = alertType;
    }

    public boolean getDisplayInline() {
        return (displayInline != null) && displayInline;
    }

    public void setDisplayInline(Boolean displayInline) {
        this.displayInline = displayInline;
    }

    public int getColumnsForPhones() {
        return (columnsForPhones == null) ? 0 : columnsForPhones;
    }

    public void setColumnsForPhones(Integer columnsForPhones) {
        this.columnsForPhones = columnsForPhones;
    }

    public int getColumnsForTablets() {
        return (columnsForTablets== null) ? 0 : columnsForTablets;
    }

    public void setColumnsForTablets(Integer columnsForTablets) {
        this.columnsForTablets = columnsForTablets;
    }

    public boolean getNoCapitalize() {
        return (noCapitalize != null) && noCapitalize;
    }

    public void setNoCapitalize(Boolean noCapitalize) {
        this.noCapitalize = noCapitalize;
    }

    /**
     * Declared as Boolean but never returns null.
     */
    public Boolean getModified() {
        return (modified != null) && modified;
    }

    public void setModified(Boolean modified) {
        this.modified = modified;
    }

    public Boolean getNoSpellCheck() {
        return (noSpellCheck != null) && noSpellCheck;
    }

    public void setNoSpellCheck(Boolean noSpellCheck) {
        this.noSpellCheck = noSpellCheck;
    }

    public Boolean getAllowDeviceUpload() {
        return (allowDeviceUpload != null) && allowDeviceUpload;
    }
    public void setAllowDeviceUpload(Boolean allowDeviceUpload) {
        this.allowDeviceUpload = allowDeviceUpload;
    }

    public String getLookupValue() {
        return lookupValue;
    }

    public Boolean getForceToString() {
        return (forceToString != null) && forceToString;
    }

    public void setForceToString(Boolean forceToString) {
        this.forceToString = forceToString;
    }

    public void setLookupValue(String lookupValue) {
        this.lookupValue = lookupValue;
    }

    /**
     * Returns null when there are no pages, when index is -1, or when index is at or beyond the
     * page count. Other negative indexes reach List.get and throw.
     */
    public SubForm getSubformPage(int index) {
        if(subformPages != null && subformPages.size() > index && index != -1) {
            return subformPages.get(index);
        } else {
            return null;
        }
    }

    /**
     * Creates the list on first use, so pages can be added to a field that was parsed without any.
     */
    public void addSubformPage(SubForm subformPage) {
        if(subformPages == null) {
            subformPages = new ArrayList<>();
        }
        subformPages.add(subformPage);
    }

    /**
     * Returns the value, or else the default value, or else "", as text. A list gives its first
     * DataSource's value or its first String. MultiPhoto photos are joined with a trailing comma,
     * for example "a.jpg,b.jpg,". An empty list gives "". Double, Integer and Boolean values give
     * toString(), and other types such as a location give "".
     */
    public String getFilteredValue() {
        Object val = null;
        val = (this.getValue() != null) ? this.getValue() :  (this.getDefaultValue() != null) ? this.getDefaultValue() : "";
        if(val != null) {
            try {
                if(val instanceof List) {
                    if(!((List)val).isEmpty()) {
                        if (((List) val).get(0) instanceof DataSource) {
                            val = ((DataSource) (((List) val).get(0))).getValue();
                        } else if (((List) val).get(0) instanceof String) {
                            val = ((List) val).get(0);
                        } else if (((List) val).get(0) instanceof MultiPhoto) {
                            List<MultiPhoto> v = (List<MultiPhoto>) val;
                            StringBuilder sb = new StringBuilder();
                            for (MultiPhoto p : v) {
                                sb.append(p.getPhoto()).append(",");
                            }
                            val = sb.toString();
                        }
                    } else {
                        val = "";
                    }
                } else  if(val instanceof String) {
                   // already a string
                } else if(val instanceof Double) {
                    val = val.toString();
                } else if(val instanceof Integer) {
                    val = val.toString();
                } else if(val instanceof Boolean) {
                    val = val.toString();
                } else {
                    val = "";
                }
            } catch(Exception ex) {
                Utilities.logException(ex);
                Utilities.logError(TAG, String.format("getFilteredValue(), Filter Value: %s, error: %s", val, ex.getMessage()));
                // do not make any tweaks, return same value as string
            }
            return (String)val;
        } else {
            return "";
        }
    }

    /**
     * Gives every data source entry whose value equals val ignoring case; this takes all matches,
     * while initializeFieldValue takes only the first. For example val "b" against entries "B" and
     * "b" gives both. A null val matches nothing. Global and lookup lists are loaded when empty
     * and set back to null afterwards.
     */
    public static List<DataSource> convertListValueToDataSource(Field field, String val) {
        List<DataSource> values = new ArrayList<>();
        FieldType ft = field.getFieldType();

        if((field.getDataSource() == null || field.getDataSource().isEmpty()) && field.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER)) {
            LibraryUtils lu = new LibraryUtils();
            field.setDataSource(lu.getDataSources(field.getListId()));
        }
        if((field.getDataSource() == null || field.getDataSource().isEmpty()) && field.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {
            LibraryUtils lu = new LibraryUtils();
            field.setDataSource(lu.getLookupListDataSources(field));
        }
        if(field.getDataSource() != null) {
            for (DataSource temp : field.getDataSource()) {
                if (temp != null && temp.getValue() != null && temp.getValue().equalsIgnoreCase(val)) {
                    values.add(temp);
                }
            }
        }
        if(ft.equals(FieldType.GLOBAL_LIST_PICKER) || ft.equals(FieldType.LOOKUP_LIST_PICKER)) {
            field.setDataSource(null);
        }
        return values;
    }

    /**
     * Builds a clone of the template for one repeating-section instance. For example key "qty"
     * with currentSection 2 becomes "qty_2". A null template gives a blank Field with no type.
     */
    public static Field copyAndRenameFieldForRepeatingSection(Field rsField, int currentSection, List<Field> allFields, boolean copy) {
        Field field = new Field();
        if(rsField != null) {
            Field.fillFieldsForRepeatingSection(rsField, field, copy);
            String appendStr = String.format("_%s", currentSection);
            renameAndFixRules(field, appendStr, allFields);
        }
        return field;
    }

    /**
     * Matches keys ignoring case; true when any field in the list has the given key.
     */
    private static boolean inRepeatingSection(String fieldKey, List<Field> fields) {
        for(Field field : fields) {
            if(field.getFieldKey().equalsIgnoreCase(fieldKey)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Always appends the suffix to the clone's own key. The overlay key, filter key and rule
     * target keys get it only when they name a field in allFields, matched ignoring case. Script
     * and formula references get it for every field in allFields.
     */
    private static void renameAndFixRules(Field field, String appendStr, List<Field> allFields) {

        field.fieldKey = field.fieldKey + appendStr;
        // field.getPhotoOverlayFieldKey()
        if (!Utilities.stringIsBlank(field.getPhotoOverlayFieldKey()) && Field.inRepeatingSection(field.getPhotoOverlayFieldKey(), allFields)) {
            field.setPhotoOverlayFieldKey(field.getPhotoOverlayFieldKey() + appendStr);
        }
        // field.fieldFilterKey
        if (!Utilities.stringIsBlank(field.fieldFilterKey) && Field.inRepeatingSection(field.fieldFilterKey, allFields)) {
            field.fieldFilterKey = field.fieldFilterKey + appendStr;
        }
        // Field rules statements
        if(field.getTriggers() != null && !field.getTriggers().isEmpty()) {
            for(Trigger rule : field.getTriggers()) {
                if(rule != null && rule.getTargetKeys() != null && !rule.getTargetKeys().isEmpty()) {
                    List<String> updatedKeyValues = new ArrayList<>();
                    for(String curTargetKey : rule.getTargetKeys()) {
                        boolean foundKey = false;
                        for(Field field1 : allFields) {
                            if(curTargetKey.equalsIgnoreCase(field1.getFieldKey())) {
                                foundKey = true;
                                break;
                            }
                        }
                        // Keys that name no field in the list are kept as they are, so rule
                        // targets outside the section still point at the original field.
                        updatedKeyValues.add(foundKey ? curTargetKey + appendStr : curTargetKey);
                    }
                    rule.setTargetKeys(updatedKeyValues);
                }
            }
        }
        // field.ruleScript: field references written as $key$ or 'key'
        if (!Utilities.stringIsBlank(field.ruleScript)) {
            for(Field field1 : allFields) {
                if (field.ruleScript.contains(String.format("$%s$", field1.getFieldKey()))) {
                    // The dollar signs are escaped in both the pattern and the replacement,
                    // because replaceAll treats "$" as a regex anchor in the pattern and as a
                    // group reference in the replacement.
                    field.ruleScript = field.ruleScript.replaceAll(String.format("\\$%s\\$", field1.getFieldKey()), String.format("\\$%s%s\\$", field1.getFieldKey(), appendStr));
                }
                if (field.ruleScript.contains(String.format("'%s'", field1.getFieldKey()))) {
                    field.ruleScript = field.ruleScript.replaceAll(String.format("'%s'", field1.getFieldKey()), String.format("'%s%s'", field1.getFieldKey(), appendStr));
                }
            }
        }
        // field.calculationFormula
        if (!Utilities.stringIsBlank(field.calculationFormula)) {
            // Formula references are rewritten with the same $key$ and 'key' rules as the rule
            // script above.
            for(Field field1 : allFields) {
                if (field.calculationFormula.contains(String.format("$%s$", field1.getFieldKey()))) {
                    field.calculationFormula = field.calculationFormula.replaceAll(String.format("\\$%s\\$", field1.getFieldKey()), String.format("\\$%s%s\\$", field1.getFieldKey(), appendStr));
                }
                if (field.calculationFormula.contains(String.format("'%s'", field1.getFieldKey()))) {
                    field.calculationFormula = field.calculationFormula.replaceAll(String.format("'%s'", field1.getFieldKey()), String.format("'%s%s'", field1.getFieldKey(), appendStr));
                }
            }
        }
    }

    public boolean isUsedInFieldRuleScript() {
        return usedInFieldRuleScript;
    }

    public void setUsedInFieldRuleScript(boolean usedInFieldRuleScript) {
        this.usedInFieldRuleScript = usedInFieldRuleScript;
    }

    public boolean isUsedInCalc() {
        return usedInCalc;
    }

    public void setUsedInCalc(boolean usedInCalc) {
        this.usedInCalc = usedInCalc;
    }

    public boolean isUsedInAdvancedFormRule() {
        return usedInAdvancedFormRule;
    }

    public void setUsedInAdvancedFormRule(boolean usedInAdvancedFormRule) {
        this.usedInAdvancedFormRule = usedInAdvancedFormRule;
    }

    public String getScriptReference() {
        return scriptReference;
    }

    public void setScriptReference(String scriptReference) {
        this.scriptReference = scriptReference;
    }

    public Boolean isEnableEvents() {
        // True when any listed reason applies: use in a rule script, calculation or advanced form
        // rule, memory storage, geo or timestamp capture, or action buttons. Every term goes
        // through a null-safe getter.
        return this.isUsedInFieldRuleScript()
                || this.isUsedInCalc()
                || this.isUsedInAdvancedFormRule()
                || this.getIsMemoryField()
                || this.isCaptureGeoLocation()
                || this.isCaptureTimeStamp()
                || this.isShowActionButtons();
    }

    /**
     * Determine if field is hidden via the hidden/sectionHidden properties;
     * this excludes TextLabels, ComputedLabels and Variables.
     * @return true if the field counts as hidden
     */
    public boolean isHiddenLogically() {
        return (this.isHidden() || this.isSectionHidden())
                && !this.fieldType.equals(FieldType.TEXT_LABEL)
                && !this.fieldType.equals(FieldType.COMPUTED_LABEL)
                && !this.fieldType.equals(FieldType.VARIABLE);
    }

    public SummaryTrigger getSummaryTrigger() {
        return summaryTrigger;
    }

    /**
     * Returns the stored wrapper, which may be null; isShowActionButtons below maps null to false.
     */
    public Boolean getShowActionButtons() {
        return this.showActionButtons;
    }

    public boolean isShowActionButtons() {
        return this.showActionButtons != null && this.showActionButtons;
    }

    public ActionButtonsTrigger getActionButtonsTrigger() {
        return actionButtonsTrigger;
    }

    public ActionButtonsSettings getActionButtonsSettings() {
        return actionButtonsSettings;
    }

    /**
     * These countdown and counter getters return the stored wrapper, so they can be null.
     */
    public Boolean getUseCountDown() {
        return this.useCountDown;
    }

    public void setUseCountDown(Boolean useCountDown) {
        this.useCountDown = useCountDown;
    }

    public Long getCountDownTimeInSeconds() {
        return this.countDownTimeInSeconds;
    }

    public void setCountDownTimeInSeconds(Long countDownTimeInSeconds) {
        this.countDownTimeInSeconds = countDownTimeInSeconds;
    }

    public Boolean getUseCounter() {
        return this.useCounter;
    }

    public void setUseCounter(Boolean useCounter) {
        this.useCounter = useCounter;
    }

    /**
     * Set from outside, never from JSON. valueIsValid fails a field with this flag only while its
     * task button is visible.
     */
    public boolean isRequiredTaskIncomplete() {
        return requiredTaskIncomplete;
    }

    public void setRequiredTaskIncomplete(boolean requiredTaskIncomplete) {
        this.requiredTaskIncomplete = requiredTaskIncomplete;
    }

    public String getDatasourceType() {
        return datasourceType;
    }

    public void setDatasourceType(String datasourceType) {
        this.datasourceType = datasourceType;
    }

    /**
     * Null unless fillFields decoded dispatch metadata that has at least one selected item.
     */
    @Nullable
    public DataTableMeta getDataTableDispatchMeta() {
        return dataTableDispatchMeta;
    }
}
