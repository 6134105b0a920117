package com.sydadex.fastfield.fieldmodels;

/**
 * Why a form submission failed, used to pick the message shown after it.
 */
public enum ErrorType {
    OTHER,
    MEDIA,
    DIRECT_POST,
    CLIENT_PROTOCOL_AUTH,
    AUTHENTICATION,
    SESSION_BAD,
    FORM_DATA,
    OVER_QUOTA
}
