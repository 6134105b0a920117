package com.sydadex.fastfield.data;

/**
 * The credentials of a remote lookup: user name and password, or a token header key and value.
 */
public class RemoteLookupAuth {

    private String userName;
    private String password;
    private String tokenAuthKey;
    private String tokenAuthValue;

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    public String getTokenAuthKey() { return tokenAuthKey; }
    public void setTokenAuthKey(String tokenAuthKey) { this.tokenAuthKey = tokenAuthKey; }

    public String getTokenAuthValue() { return tokenAuthValue; }
    public void setTokenAuthValue(String tokenAuthValue) { this.tokenAuthValue = tokenAuthValue; }
}
