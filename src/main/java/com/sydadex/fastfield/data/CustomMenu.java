package com.sydadex.fastfield.data;

import org.json.JSONObject;

/**
 * An account's custom main-menu entry: a form to start ("form") or a web page to open ("url").
 * The menu index is the main-menu id it was given when the menu was built.
 */
public class CustomMenu {

    private String menuType;
    private String menuName;
    private int formId;
    private String url;
    private int menuIndex = -1;

    public CustomMenu(JSONObject json) {
        menuType = json.optString("menuType");
        menuName = json.optString("menuName");
        formId = json.optInt("formId");
        url = json.optString("url");
    }

    public String getMenuType() { return menuType; }

    public String getMenuName() { return menuName; }

    public int getFormId() { return formId; }

    public String getUrl() { return url; }

    public int getMenuIndex() { return menuIndex; }
    public void setMenuIndex(int menuIndex) { this.menuIndex = menuIndex; }
}
