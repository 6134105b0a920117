/*
 * Describes one lookup list read from JSON: its account, list id, name, version, path and the
 * column names used for it, with each column name given a col_ prefix.
 */
package com.sydadex.fastfield.fieldmodels;

import org.json.JSONObject;

public class LookupData {

    private int accountId;
    private String listId;
    private String name;
    private int version;
    private String path;
    private String dbColumnNames;

    /**
     * A null jsonData leaves every field at its default, so dbColumnNames stays null.
     */
    public LookupData(JSONObject jsonData) {
        if (jsonData != null) {
            setAccountId(jsonData.optInt("accountId"));
            setListId(jsonData.optString("listId"));
            setName(jsonData.optString("name"));
            setVersion(jsonData.optInt("version"));
            setPath(jsonData.optString("path"));
            setDbColumnNames(jsonData.optString("columnNames"));

            // Names that already start with col_ are kept as they are. Otherwise the first name
            // and every name after a comma get the prefix, so a,b,c becomes col_a,col_b,col_c. A
            // missing columnNames key gives an empty string, which becomes col_.
            if (!this.getDbColumnNames().startsWith("col_"))
                this.dbColumnNames = "col_" + this.dbColumnNames.replaceAll(",",",col_");
        }

    }

    public LookupData() {

    }

    public String getName() { return this.name; }

    public void setName(String name) {
        this.name = name;
    }

    public int getVersion() {
        return this.version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getPath() { return this.path; }

    public void setPath(String path) { this.path = path; }

    public String getDbColumnNames() { return this.dbColumnNames; }

    public void setDbColumnNames(String dbColumnNames) { this.dbColumnNames = dbColumnNames; }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public String getListId() {
        return listId;
    }

    public void setListId(String listId) {
        this.listId = listId;
    }
}
