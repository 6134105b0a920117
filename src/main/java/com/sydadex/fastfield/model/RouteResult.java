package com.sydadex.fastfield.model;

import org.json.JSONObject;

/**
 * The server's routing answer for a user name (api/route): where and how that user logs in.
 */
public class RouteResult {

    private final String username;
    private final JSONObject data;

    public RouteResult(String username, JSONObject data) {
        this.username = username;
        this.data = data;
    }

    public String getUsername() { return username; }

    public JSONObject getData() { return data; }

    /** The SSO sign-in page of the user's account, or null when the account has none. */
    public String getSsoUrl() { return data.optString("ssoUrl", null); }
}
