/*
 * Configures how a form field looks up values, either from a remote service or from a local lookup
 * list, and answers whether a given field key takes part in a lookup. The constructor reads the
 * isRemote flag first and then fills only one branch. A remote lookup gets its URL, auth flags,
 * remote id and remote field mappings, while a local lookup gets its list id plus search and
 * display mappings. Credentials are not read from JSON; they live in a RemoteLookupAuth that the
 * credential setters create on first use. isFieldInLookup reads the current form from GlobalState
 * to strip repeatable-section suffixes before it matches keys.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.data.RemoteLookupAuth;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LookupField {

    private String mappingName;
    private String lookupListId;
    private String lookupRemoteId;
    private String remoteUrl;
    private Boolean isRemote = false;
    private Boolean isBasicAuth = false;
    /**
     * Has no initial value, so it stays null for a local lookup, because only the remote branch of
     * the constructor sets it; isTokenAuth then returns null.
     */
    private Boolean isTokenAuth;

    /**
     * Lists for the branch that was not taken stay null. A branch whose JSON array is present but
     * holds no valid entries gets an empty list.
     */
    private ArrayList<LookupFieldData> searchMappings;
    private ArrayList<LookupFieldData> displayMappings;
    private ArrayList<LookupRemoteFieldData> remoteFieldMappings;

    /**
     * Holds the user name, password, token key and token value; null until a credential setter or
     * setRemoteAuth supplies one.
     */
    private RemoteLookupAuth remoteAuth;

    public LookupField(JSONObject jsonField) {

        try {
            // The mapping name is read first so that the error messages below can include it.
            this.setMappingName(jsonField.optString("mappingName", ""));

            this.setRemote(jsonField.optBoolean("isRemote", false));

            if (isRemote()) {
                this.setRemoteUrl(jsonField.optString("remoteUrl"));
                this.setBasicAuth(jsonField.optBoolean("isBasicAuth", false));
                this.setTokenAuth(jsonField.optBoolean("isTokenAuth", false));
                this.setLookupRemoteId(jsonField.optString("lookupRemoteId"));

                JSONArray remoteMappings = jsonField.optJSONArray("remoteFieldMappings");
                if (remoteMappings != null) {
                    this.remoteFieldMappings = new ArrayList<>();
                    int iSize = remoteMappings.length();

                    for (int iRemote = 0; iRemote < iSize; iRemote++) {
                        // Entries that are not JSON objects are skipped without logging, because
                        // optJSONObject returns null for them.
                        JSONObject jsonRemote = remoteMappings.optJSONObject(iRemote);

                        if (jsonRemote != null) {
                            // Each entry has its own try, so one bad entry is logged and skipped
                            // while the rest still load.
                            try {
                                // Values of other types are mapped to an empty string
                                String fieldValue = "";
                                // When the value key is missing, the mapping is still added, with
                                // an empty value.
                                if (jsonRemote.has("value")) {
                                    Object oTmp = jsonRemote.get("value");
                                    if (null != oTmp) {
                                        // A string value is kept as it is. A Double becomes its
                                        // Java text form, so 2.5 gives "2.5", and an Integer such
                                        // as 7 gives "7".
                                        if (oTmp instanceof String) {
                                            fieldValue = jsonRemote.optString("value", "");
                                        } else if (oTmp instanceof Double) {
                                            fieldValue = Double.toString(jsonRemote.optDouble("value"));
                                        } else if (oTmp instanceof Integer) {
                                            fieldValue = Integer.toString(jsonRemote.optInt("value"));
                                        }
                                    }
                                }
                                // fieldKey is read with optString, so a missing key gives an empty
                                // key rather than skipping the entry, unlike the local mappings
                                // below.
                                LookupRemoteFieldData lfd = new LookupRemoteFieldData(jsonRemote.optString("fieldKey"), fieldValue);
                                this.remoteFieldMappings.add(lfd);
                            } catch(Exception ex) {
                                Utilities.logException(ex);
                                Utilities.logError("LookupField", "Constructor - Error loading Remote Lookup list data (in remoteFieldMappings), Mapping Name = " + (this.mappingName != null ? this.mappingName : "mapping null") + " : " + ex.getMessage());
                            }
                        }
                    }
                }
            } else {
                this.setLookupListId(jsonField.optString("lookupListId"));

                JSONArray searchMappings = jsonField.optJSONArray("searchMappings");
                if (searchMappings != null) {
                    this.searchMappings = new ArrayList<>();
                    int iSize = searchMappings.length();

                    for (int iSearch = 0; iSearch < iSize; iSearch++) {
                        JSONObject jsonSearch = searchMappings.optJSONObject(iSearch);

                        if (jsonSearch != null) {
                            try {
                                // getString throws when fieldKey or columnName is missing, so such
                                // an entry is caught, logged with the list id and left out.
                                LookupFieldData lfd = new LookupFieldData(jsonSearch.getString("fieldKey"), jsonSearch.getString("columnName"));
                                this.searchMappings.add(lfd);
                            } catch (Exception ex) {
                                Utilities.logException(ex);
                                Utilities.logError("LookupField", "Constructor - Error loading lookup list data (in searchMappings), Mapping Name = " + (this.mappingName != null ? this.mappingName : "mapping null") + " lookupListId = " + (this.lookupListId != null ? this.lookupListId : "lookupListId null") + " : " + ex.getMessage());
                            }
                        }
                    }
                }

                JSONArray displayMappings = jsonField.optJSONArray("displayMappings");
                if (displayMappings != null) {
                    int iSize = displayMappings.length();
                    // Display mappings follow the same rules as search mappings, but
                    // isFieldInLookup does not consult them.
                    this.displayMappings = new ArrayList<>();

                    for (int iDisplay = 0; iDisplay < iSize; iDisplay++) {
                        JSONObject jsonDisplay = displayMappings.optJSONObject(iDisplay);

                        if (jsonDisplay != null) {
                            try {
                                LookupFieldData lfd = new LookupFieldData(jsonDisplay.getString("fieldKey"), jsonDisplay.getString("columnName"));
                                this.displayMappings.add(lfd);
                            } catch (Exception ex) {
                                Utilities.logException(ex);
                                Utilities.logError("LookupField", "Constructor - Error loading lookup list data (in displayMappings), Mapping Name = " + (this.mappingName != null ? this.mappingName : "mapping null") + " lookupListId = " + (this.lookupListId != null ? this.lookupListId : "lookupListId null") + " : " + ex.getMessage());
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Catches anything else, such as a NullPointerException when jsonField is null. Fields
            // set before the failure keep their values, and the object is still constructed.
            Utilities.logException(ex);
            Utilities.logError("LookupField", "Constructor - Error loading lookup list data : " + ex.getMessage());
        }
    }

    public String getMappingName() {
        return mappingName;
    }

    public void setMappingName(String mappingName) {
        this.mappingName = mappingName;
    }

    public String getLookupListId() {
        return lookupListId;
    }

    public void setLookupListId(String lookupListId) {
        this.lookupListId = lookupListId;
    }

    public ArrayList<LookupFieldData> getSearchMappings() {
        return searchMappings;
    }

    public void setSearchMappings(ArrayList<LookupFieldData> searchMappings) {
        this.searchMappings = searchMappings;
    }

    public ArrayList<LookupFieldData> getDisplayMappings() {
        return displayMappings;
    }

    public void setDisplayMappings(ArrayList<LookupFieldData> displayMappings) {
        this.displayMappings = displayMappings;
    }

    public ArrayList<LookupRemoteFieldData> getRemoteFieldMappings() { return remoteFieldMappings; }

    public void setRemoteFieldMappings(ArrayList<LookupRemoteFieldData> remoteFieldMappings) {  this.remoteFieldMappings = remoteFieldMappings; }

    public String getLookupRemoteId() {
        return lookupRemoteId;
    }

    public void setLookupRemoteId(String lookupRemoteId) {
        this.lookupRemoteId = lookupRemoteId;
    }

    public Boolean isRemote() { return isRemote; }

    public void setRemote(Boolean remote) { isRemote = remote; }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public Boolean isBasicAuth() {
        return isBasicAuth;
    }

    public void setBasicAuth(Boolean basicAuth) {
        isBasicAuth = basicAuth;
    }

    /**
     * Each credential getter returns null when no RemoteLookupAuth exists, instead of creating
     * one.
     */
    public String getUserName() {
        return remoteAuth != null ? remoteAuth.getUserName() : null;
    }

    /**
     * Each credential setter creates the RemoteLookupAuth on first use and then writes into that
     * same shared object, so all four credentials end up in one instance.
     */
    public void setUserName(String userName) {
        if (remoteAuth == null)
            remoteAuth = new RemoteLookupAuth();
        this.remoteAuth.setUserName(userName);
    }

    public String getPassword() {
        return remoteAuth != null ? remoteAuth.getPassword() : null;
    }

    public void setPassword(String password) {
        if (remoteAuth == null)
            remoteAuth = new RemoteLookupAuth();
        this.remoteAuth.setPassword(password);
    }

    public Boolean isTokenAuth() {
        return isTokenAuth;
    }

    public void setTokenAuth(Boolean tokenAuth) {
        isTokenAuth = tokenAuth;
    }

    public String getTokenAuthKey() {
        return remoteAuth != null ? remoteAuth.getTokenAuthKey() : null;
    }

    public void setTokenAuthKey(String tokenAuthKey) {
        if (remoteAuth == null)
            remoteAuth = new RemoteLookupAuth();
        this.remoteAuth.setTokenAuthKey(tokenAuthKey);
    }

    public String getTokenAuthValue() {
        return remoteAuth != null ? remoteAuth.getTokenAuthValue() : null;
    }

    public void setTokenAuthValue(String tokenAuthValue) {
        if (remoteAuth == null)
            remoteAuth = new RemoteLookupAuth();
        this.remoteAuth.setTokenAuthValue(tokenAuthValue);
    }

    public RemoteLookupAuth getRemoteAuth() { return remoteAuth; }

    /**
     * Replaces the whole credential holder, including values set earlier through the individual
     * setters.
     */
    public void setRemoteAuth(RemoteLookupAuth rla) { this.remoteAuth = rla; }

    /**
     * Returns true when fieldKey, after removal of any repeatable-section suffix, matches a
     * mapping key ignoring case. A remote lookup with at least one remote mapping is checked
     * against those mappings. Any other non-null lookup, including a remote one whose remote
     * mappings are null or empty, is checked against its search mappings. A null lf or absent
     * mappings give false.
     */
    public static boolean isFieldInLookup(LookupField lf, String fieldKey) {
        boolean bFieldInLookup = false;
        Section s = null;

        // If this is a remote lookup, then check the remote mappings.
        if (lf != null && lf.isRemote() && lf.getRemoteFieldMappings() != null && !lf.getRemoteFieldMappings().isEmpty()) {
            for (LookupRemoteFieldData fld : lf.getRemoteFieldMappings()) {
                // The section is looked up in the current form held by GlobalState. With no
                // current form, or no section found, the key is compared unchanged.
                s = GlobalState.getInstance().currentForm != null ? GlobalState.getInstance().currentForm.getFieldSection(fieldKey) : null;
                // Strip the repeatable section suffix from the key, if any
                String baseKey = s != null && s.isRepeatable() && s.getAppended() != null ? (fieldKey.substring(0, fieldKey.length() - s.getAppended().length())) : fieldKey;
                // The suffix from getAppended is cut off by its length: for a 12-character key and
                // a 3-character suffix, baseKey is the first 9 characters. The comparison ignores
                // case, so Name and NAME match.
                if (fld.getFieldKey().equalsIgnoreCase(baseKey)) {
                    bFieldInLookup = true;
                    break;
                }
            }
        }
        // Otherwise, we are looking at the legacy lookup mappings.
        else if (lf != null && lf.getSearchMappings() != null) {
            // Applies the same matching as the remote branch to the fieldKey of each search
            // mapping.
            for (LookupFieldData fld : lf.getSearchMappings()) {
                s = GlobalState.getInstance().currentForm != null ? GlobalState.getInstance().currentForm.getFieldSection(fieldKey): null;
                // Strip the repeatable section suffix from the key, if any
                String baseKey = s != null && s.isRepeatable() && s.getAppended() != null ? (fieldKey.substring(0, fieldKey.length() - s.getAppended().length())) : fieldKey;
                if (fld.getFieldKey().equalsIgnoreCase(baseKey)) {
                    bFieldInLookup = true;
                    break;
                }
            }
        }

        return bFieldInLookup;
    }
}
