/*
 * Immutable outcome of a portal token exchange that can only be built through success or failure.
 */
package com.sydadex.fastfield.gatekeeper;

import java.util.Collections;
import java.util.List;

/**
 * Result of a portal token exchange: success flag, cookies and error message.
 */
public class PortalTokenExchangeResult {
    private final boolean success;
    private final List<String> cookies;
    private final String error;

    private PortalTokenExchangeResult(boolean success, List<String> cookies, String error) {
        this.success = success;
        this.cookies = cookies;
        this.error = error;
    }

    /**
     * A success result carries the given cookie strings and a null error.
     */
    public static PortalTokenExchangeResult success(List<String> cookies) {
        return new PortalTokenExchangeResult(true, cookies, null);
    }

    public static PortalTokenExchangeResult failure(String error) {
        // A failure result has an empty cookie list, so callers can iterate over getCookies
        // without checking for null; isSuccess is false and getError returns the message.
        return new PortalTokenExchangeResult(false, Collections.emptyList(), error);
    }

    public boolean isSuccess() { return success; }
    public List<String> getCookies() { return cookies; }
    public String getError() { return error; }
}
