/*
 * Holds one workflow stage record: the stage name, a comment, the creation timestamp, the acting
 * user's name, id and full name, and the user id and email the form is forwarded to. It is filled
 * either from a JSON object or from explicit constructor values and otherwise is just getters and
 * setters.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONObject;

public class Stage {

    private String name;
    private String comment;
    /**
     * Kept as the raw string from the source; it is never parsed here.
     */
    private String creationTimeStamp;
    private String userName;
    private int userId;
    private String fullName;
    /**
     * User id the stage forwards to; reads 0 when "forwardTo" is absent from the JSON.
     */
    private int forwardTo;
    private String forwardToEmail;

    /**
     * optString and optInt do not throw on missing keys; they give "" and 0, so absent "userId" or
     * "forwardTo" values read as 0. A null s throws NullPointerException inside the try, which is
     * logged, and the fields keep their defaults.
     */
    public Stage (JSONObject s) {
        try {
            name = s.optString("name");
            comment =  s.optString("comment");
            creationTimeStamp = s.optString("creationTimeStamp");
            userName =  s.optString("userName");
            userId =  s.optInt("userId");
            fullName = s.optString("fullName");
            forwardTo =  s.optInt("forwardTo");
            forwardToEmail =  s.optString("forwardToEmail");
        }
        catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError("Stage", "Constructor - Error loading json for Stage : JSON = " + s + ", Exception = " + e.getMessage());
            }
    }

    /**
     * Stores the arguments as given with no checks, so null strings are kept as null.
     */
    public Stage(String name, String comment ,String creationTimeStamp, String userName, int userId, String fullName, int forwardTo, String forwardToEmail ) {
        try {
            this.name = name;
            this.comment = comment;
            this.creationTimeStamp = creationTimeStamp;
            this.userName = userName;
            this.userId = userId;
            this.fullName = fullName;
            this.forwardTo = forwardTo;
            this.forwardToEmail = forwardToEmail;
        }
        catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("Stage", "Field Constructor - Error creating Stage , Exception = " + e.getMessage(), true);
        }
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCreationTimeStamp() {
        return creationTimeStamp;
    }

    public void setCreationTimeStamp(String creationTimeStamp) {
        this.creationTimeStamp = creationTimeStamp;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public int getForwardTo() {
        return forwardTo;
    }

    public void setForwardTo(int forwardTo) {
        this.forwardTo = forwardTo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getForwardToEmail() {
        return forwardToEmail;
    }

    public void setForwardToEmail(String forwardToEmail) {
        this.forwardToEmail = forwardToEmail;
    }
}
