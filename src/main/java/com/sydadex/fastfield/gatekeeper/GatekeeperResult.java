/*
 * Wraps a gatekeeper reply as a status code, an error text, and either a JSON data object or an
 * SSO URL string. It is built from a parsed JSONObject or from raw response text, which is scanned
 * for the code and error keys by plain string search.
 */
package com.sydadex.fastfield.gatekeeper;

import org.json.JSONObject;

public class GatekeeperResult {
    private String error;
    private JSONObject data;
    private int code;

    private String ssoUrl;

    public static String CODE = "\"code\":";
    public static String ERROR = "\"error\":";

    public GatekeeperResult() {}

    public GatekeeperResult(JSONObject jsonObj) {
        error = jsonObj.optString("error");
        data = jsonObj.optJSONObject("data");
        code = jsonObj.optInt("code");
    }

    public GatekeeperResult(JSONObject jsonObj, boolean isSSO) {
        error = jsonObj.optString("error");
        // For SSO the data key holds a URL string, so data stays null.
        if (isSSO) ssoUrl = jsonObj.optString("data");
        else data = jsonObj.optJSONObject("data");
        code = jsonObj.optInt("code");
    }

    public GatekeeperResult(String response) {

        // Parses the text between "code": and the next comma, e.g. "code": 401, gives 401; if no
        // comma follows, code stays 0.
        int i = response.indexOf(CODE);
        if (i > -1) {
            int j = response.indexOf(",", i + CODE.length());
            if (j > -1) code = Integer.parseInt(response.substring(i + CODE.length(), j).trim());
        }
        // A missing code leaves 0, so error extraction runs in that case as well.
        if (code != 200) {
            i = response.indexOf(ERROR);
            if (i > -1) {
                // take the text from the error key up to the next comma
                int j = response.indexOf(",", i + ERROR.length() + 1);
                // The stored text keeps the key itself, so "error":"Bad", stores "error":"Bad".
                if (j > -1) error = response.substring(i, j).trim();
            }

        }
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getSsoUrl() {
        return ssoUrl;
    }

    public void setSsoUrl(String ssoUrl) {
        this.ssoUrl = ssoUrl;
    }
}
