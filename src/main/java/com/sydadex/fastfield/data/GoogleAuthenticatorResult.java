package com.sydadex.fastfield.data;

import android.graphics.Bitmap;

/**
 * The authenticator-app set-up: the secret code to type in and its QR code image.
 */
public class GoogleAuthenticatorResult {

    private String googleCode;
    private Bitmap googleQRcode;

    public GoogleAuthenticatorResult(String googleCode, Bitmap googleQRcode) {
        this.googleCode = googleCode;
        this.googleQRcode = googleQRcode;
    }

    public String getGoogleCode() { return googleCode; }

    public Bitmap getGoogleQRcode() { return googleQRcode; }
}
