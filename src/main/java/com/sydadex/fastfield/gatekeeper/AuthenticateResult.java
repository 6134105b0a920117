/*
 * Holds the result of a sign-in call, filled from the server's JSON reply: user and account
 * identity, session token, data-post overrides, feature switches, menu visibility flags,
 * multi-factor settings, and the descriptors of global and lookup lists. The JSON constructor
 * reads all of this unless it is told to read lists only. In that case only the multi-factor
 * fields and the two lists are filled, and the rest keep their field initializers. A second
 * constructor takes a status code and reads only the multi-factor fields. The getters and setters
 * pass each value through unchanged, except that the user unique id is returned lower-cased.
 */
package com.sydadex.fastfield.gatekeeper;

import com.sydadex.fastfield.fieldmodels.GlobalListData;
import com.sydadex.fastfield.fieldmodels.LookupData;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthenticateResult {

    public static final String BASIC_AUTH = "Basic Auth";

    /**
     * No constructor sets this field or anonDispatchStatus; only their setters fill them.
     */
    private String anonToken;
    private String anonDispatchStatus;

    /**
     * Stays null unless the full JSON constructor runs; after a lists-only parse or the code
     * constructor it is still null, so callers of getRoles must allow for null.
     */
    private ArrayList<String> roles;



    private String sessionToken;
    private String firstName;
    private int userId;
    private String userUniqueId;
    private int accountId;
    private String accountUniqueId;
    private String lastName;
    private String userName;
    private String email;
    private String accountName;
    private String orgId;
    private String orgAlias;
    private String sessionExpiration;
    private String dataPostURLOverride;
    private String mediaPostURLOverride;
    private String dataPostSecurityMethod;
    private String dataPostUserName;
    private String dataPostPassword;
    private String dataPostAPIKey;
    /**
     * Starts at -1, and the JSON constructor also uses -1 when the key is missing, so the value is
     * the same whether or not the full parse ran.
     */
    private int daysToKeepSubmittedForms = -1;
    private String defaultDateFormat;
    private boolean tasksEnabled;
    private boolean formStatusEnabled;
    private boolean groupDispatchEnabled;
    private boolean dataTablesEnabled;
    private boolean ocrScanningEnabled;
    private boolean aiocrScanningEnabled;
    private boolean trackCheckInOut;
    private boolean trackLocationBreadCrumbs;
    private int trackLocationBreadCrumbsFrequency;
    private boolean trackFormActions;

    // Menu Options / Menu Mods
    private boolean formsMenuHidden = false;
    private boolean libraryMenuHidden = false;
    private boolean inBoxMenuHidden = false;
    private boolean syncMenuHidden = false;
    private boolean submittedMenuHidden = false;
    /**
     * Kiosk and switch-accounts entries start hidden, unlike the other menu flags, and the JSON
     * constructor keeps true as their default, so a missing key leaves them hidden.
     */
    private boolean kioskMenuHidden = true;
    private boolean switchAccountsMenuHidden = true;
    private boolean copyEditMenuHidden = false;
    private boolean editFormMenuHidden = false;

    private String termsAndConditionsURL;

    private int customMenuVersion;
    private String customMenuFile;

    private String dispatchRecipientId;

    /**
     * Both lists stay null, not empty, when the reply has no such array or the array has no
     * entries; entries that fail to parse are left out.
     */
    private ArrayList<GlobalListData> globalLists;
    private ArrayList<LookupData> lookupLists;

    // Multi-Factor Authentication properties
    private int code = 0;
    private String mode;
    /**
     * Wrapper Booleans start at false so their getters return false before any parse; the setters
     * accept null, which the getters then return unchanged.
     */
    private Boolean hasGA = false;
    private Boolean hasSMS = false;
    private Boolean hasBU = false;
    private Boolean allowUserTFA = false;
    private String smsLastFour = "";

    /**
     * Leaves every field at its initializer; callers fill it through the setters.
     */
    public AuthenticateResult() {
    }

    /**
     * Reads only the multi-factor keys beside the given code; identity, session and list fields
     * stay at their initializers, e.g. roles and globalLists null and daysToKeepSubmittedForms -1.
     * Missing keys give optString's empty string and optBoolean's false instead of throwing.
     */
    public AuthenticateResult(int code, JSONObject jsonObj){
        this.code = code;

        // Multi-Factor Authentication properties
        mode = jsonObj.optString("mode");
        hasGA = jsonObj.optBoolean("hasGA");
        hasSMS = jsonObj.optBoolean("hasSMS");
        hasBU = jsonObj.optBoolean("hasBU");
        smsLastFour = jsonObj.optString("smsLastFour");
        allowUserTFA = jsonObj.optBoolean("allowUserTFA");

    }

    /**
     * Fills the object from the sign-in reply. With globalListsOnly true the identity, session,
     * settings and menu block is skipped, so those fields keep their initializers, while the
     * multi-factor fields and both list arrays are still read. Every value comes from an org.json
     * opt accessor, so a missing or mistyped key yields the stated default (or 0, false, an empty
     * string) rather than an exception.
     */
    public AuthenticateResult(JSONObject jsonObj, boolean globalListsOnly) {
        if (! globalListsOnly) {
            // get the roles
            roles = new ArrayList<String>();
            // Roles may arrive either as a JSON array or as a single value; optJSONArray returns
            // null for a single value, which sends control to the else branch.
            JSONArray rolesArr = jsonObj.optJSONArray("roles");
            if(rolesArr != null) {
                int rolesCount = rolesArr.length();
                for (int r=0; r<rolesCount; r++) {
                    String role = rolesArr.optString(r);
                    if (role != null) {
                        roles.add(role);
                    }
                }
            } else {
                // A single role becomes a one-element list. optString returns a value even when
                // the key is absent, so this branch always adds exactly one entry.
                String role = jsonObj.optString("roles");
                roles.add(role);
            }


            // Several JSON keys differ from the field names: the user unique id comes from
            // "uniqueId", the media override from "dataPostMediaURLOverride" and the terms link
            // from "termsAndConditionsUrl". Renaming either side needs care.
            sessionToken = jsonObj.optString("sessionToken");
            firstName = jsonObj.optString("firstName");
            userId = jsonObj.optInt("userId");
            userUniqueId = jsonObj.optString("uniqueId");
            accountId = jsonObj.optInt("accountId");
            accountUniqueId = jsonObj.optString("accountUniqueId");
            lastName = jsonObj.optString("lastName");
            userName = jsonObj.optString("userName");
            email = jsonObj.optString("email");
            accountName = jsonObj.optString("accountName");
            orgId = jsonObj.optString("orgId");
            orgAlias = jsonObj.optString("orgAlias");
            sessionExpiration = jsonObj.optString("sessionExpiration");
            dataPostURLOverride = jsonObj.optString("dataPostURLOverride");
            mediaPostURLOverride = jsonObj.optString("dataPostMediaURLOverride");
            dataPostSecurityMethod = jsonObj.optString("dataPostSecurityMethod");
            dataPostUserName = jsonObj.optString("dataPostUserName");
            dataPostPassword = jsonObj.optString("dataPostPassword");
            dataPostAPIKey = jsonObj.optString("dataPostAPIKey");
            // A missing key gives -1, matching the field initializer.
            daysToKeepSubmittedForms = jsonObj.optInt("daysToKeepSubmittedForms", -1);
            defaultDateFormat = jsonObj.optString("defaultDateFormat");
            tasksEnabled = jsonObj.optBoolean("tasksEnabled");
            formStatusEnabled = jsonObj.optBoolean("formStatusEnabled");
            // Group dispatch and data tables default to enabled when their keys are missing,
            // whereas the OCR and tracking switches below default to off.
            groupDispatchEnabled = jsonObj.optBoolean("groupDispatchEnabled", true);
            dataTablesEnabled = jsonObj.optBoolean("dataTablesEnabled", true);
            ocrScanningEnabled = jsonObj.optBoolean("ocrScanningEnabled", false);
            aiocrScanningEnabled = jsonObj.optBoolean("aiocrScanningEnabled", false);
            trackCheckInOut = jsonObj.optBoolean("trackCheckInOut", false);
            trackLocationBreadCrumbs = jsonObj.optBoolean("trackLocationBreadCrumbs", false);
            // Falls back to 5 when the reply sends no frequency.
            trackLocationBreadCrumbsFrequency = jsonObj.optInt("trackLocationBreadCrumbsFrequency", 5);
            trackFormActions = jsonObj.optBoolean("trackFormActions", false);
            formsMenuHidden = jsonObj.optBoolean("formsMenuHidden", false);
            libraryMenuHidden = jsonObj.optBoolean("libraryMenuHidden", false);
            inBoxMenuHidden = jsonObj.optBoolean("inBoxMenuHidden", false);
            syncMenuHidden = jsonObj.optBoolean("syncMenuHidden", false);
            submittedMenuHidden = jsonObj.optBoolean("submittedMenuHidden", false);
            kioskMenuHidden = jsonObj.optBoolean("kioskMenuHidden", true);
            termsAndConditionsURL = jsonObj.optString("termsAndConditionsUrl");
            switchAccountsMenuHidden = jsonObj.optBoolean("switchAccountsMenuHidden", true);
            copyEditMenuHidden = jsonObj.optBoolean("copyEditMenuHidden", false);
            editFormMenuHidden = jsonObj.optBoolean("editFormMenuHidden", false);
            // Becomes -1 when the reply sends no version; the field has no initializer, so after a
            // lists-only parse it is 0 instead.
            customMenuVersion = jsonObj.optInt("customMenuVersion", -1);
            customMenuFile = jsonObj.optString("customMenuFile");
            dispatchRecipientId = jsonObj.optString("dispatchRecipientId");
        }

        // Multi-Factor Authentication properties
        mode = jsonObj.optString("mode");
        // The multi-factor fields are read on both paths of this constructor, lists-only included,
        // just as in the code constructor; code is not read here and stays 0.
        hasGA = jsonObj.optBoolean("hasGA");
        hasSMS = jsonObj.optBoolean("hasSMS");
        hasBU = jsonObj.optBoolean("hasBU");
        smsLastFour = jsonObj.optString("smsLastFour");
        allowUserTFA = jsonObj.optBoolean("allowUserTFA");


        // get globalLists
        JSONArray globalListsArr = jsonObj.optJSONArray("globalLists");
        // Only a present, non-empty array creates the list, so globalLists stays null otherwise.
        if(globalListsArr != null) {
            int gListsCount = globalListsArr.length();
            if(gListsCount > 0) {
                globalLists = new ArrayList<GlobalListData>();
                for (int i=0; i<gListsCount; i++) {
                    try {
                        GlobalListData gLData = new GlobalListData();
                        // The cast throws if an entry is not a JSON object. The catch logs the
                        // exception and the loop continues, so a bad entry drops only itself from
                        // the list.
                        JSONObject currJSON = (JSONObject) globalListsArr.get(i);
                        gLData.setAccountId(currJSON.optInt("accountId"));
                        gLData.setId(currJSON.optString("listId"));
                        gLData.setListName(currJSON.optString("name"));
                        gLData.setVersion(currJSON.optInt("version"));
                        gLData.setPath(currJSON.optString("path"));
                        gLData.setUpdateDate(currJSON.optString("updatedAt"));
                        gLData.setCreateDate(currJSON.optString("createdAt"));
                        globalLists.add(gLData);
                    } catch (Exception e) {
                        Utilities.logException(e);
                        Utilities.logError("AuthenticateResult", " AuthenticateResult (JSONObject json), Global List exception " + e.getMessage());
                    }

                } // end for each global list
            }

        }

        // get lookups lists
        JSONArray lookupListsArr = jsonObj.optJSONArray("lookupLists");
        if(lookupListsArr != null) {
            int lListsCount = lookupListsArr.length();
            if(lListsCount > 0) {
                // As with global lists, the list is created only for a non-empty array, and each
                // entry is parsed on its own so that a failure skips just that entry.
                lookupLists = new ArrayList<LookupData>();
                for (int i=0; i<lListsCount; i++) {
                    try {
                        LookupData lData = new LookupData();
                        JSONObject currJSON = (JSONObject) lookupListsArr.get(i);
                        lData.setAccountId(currJSON.optInt("accountId"));
                        lData.setListId(currJSON.optString("listId"));
                        lData.setName(currJSON.optString("name"));
                        lData.setVersion(currJSON.optInt("version"));
                        lData.setPath(currJSON.optString("path"));
                        // Column names become the lookup table's "col_" column names, as in
                        // LookupData(JSONObject): "name,city" becomes "col_name,col_city".
                        String columns = currJSON.optString("columnNames");
                        // The check looks only at the start of the whole string, so input whose
                        // first column already carries the prefix, e.g. "col_a,col_b", is kept as
                        // is rather than becoming "col_col_a,col_col_b".
                        if (!columns.startsWith("col_"))
                            columns = "col_" + columns.replaceAll(",",",col_");
                        lData.setDbColumnNames(columns);
                        lookupLists.add(lData);
                    } catch (Exception e) {
                        Utilities.logException(e);
                        Utilities.logError("AuthenticateResult", " AuthenticateResult (JSONObject json) LookupData, exception " + e.getMessage());
                    }

                } // end for each lookup list
            }

        }


    } // end constructor

    /**
     * Returns the stored list itself, so changes made by the caller show up in this object.
     */
    public ArrayList<String> getRoles() {
        return roles;
    }

    public void setRoles(ArrayList<String> roles) {
        this.roles = roles;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }


    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }


    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getOrgAlias() {
        return orgAlias;
    }

    public String getSessionExpiration() {
        return sessionExpiration;
    }

    public void setSessionExpiration(String sessionExpiration) {
        this.sessionExpiration = sessionExpiration;
    }

    public String getDataPostURLOverride() {
        return dataPostURLOverride;
    }

    public void setDataPostURLOverride(String dataPostURLOverride) {
        this.dataPostURLOverride = dataPostURLOverride;
    }



    public String getMediaPostURLOverride() {
        return mediaPostURLOverride;
    }

    public void setMediaPostURLOverride(String mediaPostURLOverride) {
        this.mediaPostURLOverride = mediaPostURLOverride;
    }


    public ArrayList<GlobalListData> getGlobalLists() {
        return globalLists;
    }

    public void setGlobalLists(ArrayList<GlobalListData> globalLists) {
        this.globalLists = globalLists;
    }


    public String getTermsAndConditionsURL() {
        return termsAndConditionsURL;
    }

    public void setTermsAndConditionsURL(String termsAndConditionsURL) {
        this.termsAndConditionsURL = termsAndConditionsURL;
    }

    public ArrayList<LookupData> getLookupLists() {
        return lookupLists;
    }

    public void setLookupLists(ArrayList<LookupData> lookupLists) {
        this.lookupLists = lookupLists;
    }

    public String getDataPostSecurityMethod() {
        return dataPostSecurityMethod;
    }

    public void setDataPostSecurityMethod(String dataPostSecurityMethod) {
        this.dataPostSecurityMethod = dataPostSecurityMethod;
    }

    public String getDataPostUserName() {
        return dataPostUserName;
    }

    public void setDataPostUserName(String dataPostUserName) {
        this.dataPostUserName = dataPostUserName;
    }

    public String getDataPostPassword() {
        return dataPostPassword;
    }

    public void setDataPostPassword(String dataPostPassword) {
        this.dataPostPassword = dataPostPassword;
    }

    public String getDataPostAPIKey() {
        return dataPostAPIKey;
    }

    public void setDataPostAPIKey(String dataPostAPIKey) {
        this.dataPostAPIKey = dataPostAPIKey;
    }

    public int getDaysToKeepSubmittedForms() {
        return daysToKeepSubmittedForms;
    }

    public void setDaysToKeepSubmittedForms(int daysToKeepSubmittedForms) {
        this.daysToKeepSubmittedForms = daysToKeepSubmittedForms;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public String getAccountUniqueId() {
        return accountUniqueId;
    }

    public void setAccountUniqueId(String accountUniqueId) {
        this.accountUniqueId = accountUniqueId;
    }


    public boolean isFormsMenuHidden() {
        return formsMenuHidden;
    }

    public void setFormsMenuHidden(boolean formsMenuHidden) {
        this.formsMenuHidden = formsMenuHidden;
    }

    public boolean isLibraryMenuHidden() {
        return libraryMenuHidden;
    }

    public void setLibraryMenuHidden(boolean libraryMenuHidden) {
        this.libraryMenuHidden = libraryMenuHidden;
    }

    public boolean isInBoxMenuHidden() {
        return inBoxMenuHidden;
    }

    public void setInBoxMenuHidden(boolean inBoxMenuHidden) {
        this.inBoxMenuHidden = inBoxMenuHidden;
    }

    public boolean isSyncMenuHidden() {
        return syncMenuHidden;
    }

    public void setSyncMenuHidden(boolean syncMenuHidden) {
        this.syncMenuHidden = syncMenuHidden;
    }

    public boolean isSubmittedMenuHidden() {
        return submittedMenuHidden;
    }

    public void setSubmittedMenuHidden(boolean submittedMenuHidden) {
        this.submittedMenuHidden = submittedMenuHidden;
    }

    public boolean isKioskMenuHidden() {
        return kioskMenuHidden;
    }

    public void setKioskMenuHidden(boolean kioskMenuHidden) {
        this.kioskMenuHidden = kioskMenuHidden;
    }

    public boolean isSwitchAccountsMenuHidden() {
        return switchAccountsMenuHidden;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDefaultDateFormat() {
        return defaultDateFormat;
    }

    public void setDefaultDateFormat(String defaultDateFormat) {
        this.defaultDateFormat = defaultDateFormat;
    }

    public String getCustomMenuFile() {
        return customMenuFile;
    }

    public void setCustomMenuFile(String customMenuFile) {
        this.customMenuFile = customMenuFile;
    }

    public int getCustomMenuVersion() {
        return customMenuVersion;
    }

    public void setCustomMenuVersion(int customMenuVersion) {
        this.customMenuVersion = customMenuVersion;
    }


    /**
     * Stays 0 unless the code constructor or setCode supplies a value; neither JSON constructor
     * sets it.
     */
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public Boolean getHasGA() {
        return hasGA;
    }

    public void setHasGA(Boolean hasGA) {
        this.hasGA = hasGA;
    }

    public Boolean getHasSMS() {
        return hasSMS;
    }

    public void setHasSMS(Boolean hasSMS) {
        this.hasSMS = hasSMS;
    }

    public Boolean getHasBU() {
        return hasBU;
    }

    public void setHasBU(Boolean hasBU) {
        this.hasBU = hasBU;
    }

    public String getSmsLastFour() {
        return smsLastFour;
    }

    public void setSmsLastFour(String smsLastFour) {
        this.smsLastFour = smsLastFour;
    }

    public Boolean isAllowUserTFA() {
        return allowUserTFA;
    }

    public void setAllowUserTFA(Boolean allowUserTFA) {
        this.allowUserTFA = allowUserTFA;
    }

    public String getAnonToken() {
        return anonToken;
    }

    public void setAnonToken(String anonToken) {
        this.anonToken = anonToken;
    }

    public String getDispatchRecipientId() {
        return dispatchRecipientId;
    }

    public void setDispatchRecipientId(String dispatchRecipientId) {
        this.dispatchRecipientId = dispatchRecipientId;
    }

    public String getAnonDispatchStatus() {
        return anonDispatchStatus;
    }

    public void setAnonDispatchStatus(String anonDispatchStatus) {
        this.anonDispatchStatus = anonDispatchStatus;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isCopyEditMenuHidden() {
        return copyEditMenuHidden;
    }

    public void setCopyEditMenuHidden(boolean copyEditMenuHidden) {
        this.copyEditMenuHidden = copyEditMenuHidden;
    }

    public boolean isEditFormMenuHidden() {
        return editFormMenuHidden;
    }

    public void setEditFormMenuHidden(boolean editFormMenuHidden) {
        this.editFormMenuHidden = editFormMenuHidden;
    }

    public boolean isTasksEnabled() {
        return tasksEnabled;
    }

    public void setTasksEnabled(boolean tasksEnabled) {
        this.tasksEnabled = tasksEnabled;
    }

    public boolean isFormStatusEnabled() {
        return formStatusEnabled;
    }

    public void setFormStatusEnabled(boolean formStatusEnabled) {
        this.formStatusEnabled = formStatusEnabled;
    }

    public boolean isGroupDispatchEnabled() {
        return groupDispatchEnabled;
    }

    public void setGroupDispatchEnabled(boolean groupDispatchEnabled) {
        this.groupDispatchEnabled = groupDispatchEnabled;
    }

    public boolean isDataTablesEnabled() {
        return dataTablesEnabled;
    }

    public void setDataTablesEnabled(boolean dataTablesEnabled) {
        this.dataTablesEnabled = dataTablesEnabled;
    }

    public boolean isOcrScanningEnabled() {
        return ocrScanningEnabled;
    }

    public boolean isAiocrScanningEnabled() {
        return aiocrScanningEnabled;
    }

    /**
     * Lower-cases on every read, while the setter stores the value as given, so "AbC" reads back
     * as "abc". A null id is returned as null rather than throwing.
     */
    public String getUserUniqueId() {
        if (userUniqueId != null) return userUniqueId.toLowerCase();
        else return null;
    }

    public void setUserUniqueId(String userUniqueId) {
        this.userUniqueId = userUniqueId;
    }

    public boolean isTrackCheckInOut() {
        return trackCheckInOut;
    }

    public boolean isTrackLocationBreadCrumbs() {
        return trackLocationBreadCrumbs;
    }

    /**
     * Reads 5 by default after a full parse but 0 after a lists-only parse, since the field has no
     * initializer.
     */
    public int getTrackLocationBreadCrumbsFrequency() {
        return trackLocationBreadCrumbsFrequency;
    }

    public boolean isTrackFormActions() {
        return trackFormActions;
    }

    public void setTrackFormActions(boolean trackFormActions) {
        this.trackFormActions = trackFormActions;
    }
}
