/*
 * Holds one global list definition as a mutable bean. It is filled either through the setters
 * after the no-argument constructor or all at once from a JSON object, and the getters return the
 * stored values unchanged.
 */
package com.sydadex.fastfield.fieldmodels;

import org.json.JSONObject;

/**
 * The definition of one global list: its id, name, version and the path of its values file.
 */
public class GlobalListData {

    private int accountId;
    private String id;
    private String listName;
    private int version;
    private String path;
    private String createDate;
    private String updateDate;

    public GlobalListData() {}

    /**
     * Same keys as the "globalLists" entries of the authenticate result.
     */
    public GlobalListData(JSONObject json) {
        // Missing or non-numeric keys give 0 through optInt, and missing string keys give an empty
        // string through optString. An instance built from JSON therefore never holds null
        // strings, unlike one made with the no-argument constructor.
        accountId = json.optInt("accountId");
        // The id comes from the "listId" key, not from "id".
        id = json.optString("listId");
        listName = json.optString("name");
        version = json.optInt("version");
        path = json.optString("path");
        updateDate = json.optString("updatedAt");
        createDate = json.optString("createdAt");
    }

    public int getAccountId() { return accountId; }
    public void setAccountId(int accountId) { this.accountId = accountId; }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getListName() { return listName; }
    public void setListName(String listName) { this.listName = listName; }

    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }

    public String getCreateDate() { return createDate; }
    public void setCreateDate(String createDate) { this.createDate = createDate; }

    public String getUpdateDate() { return updateDate; }
    public void setUpdateDate(String updateDate) { this.updateDate = updateDate; }
}
