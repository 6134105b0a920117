package com.sydadex.fastfield.gatekeeper;

/**
 * A failed call to the server: the message, and the HTTP or envelope status code when there is one.
 */
public class GatekeeperException extends Exception {

    private int statusCode;
    private String errorMessage;

    public GatekeeperException(Throwable cause) {
        super(cause);
        this.errorMessage = cause.getMessage();
    }

    public GatekeeperException(String message) {
        super(message);
        this.errorMessage = message;
    }

    public GatekeeperException(String message, int statusCode) {
        this(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
