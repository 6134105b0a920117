// Stand-in for the Firebase Auth sign-in SDK, which no registry here serves: the credential a
// provider issued, kept as its provider id and the ID token it carries.
package com.google.firebase.auth;

public class AuthCredential {

    private final String provider;
    private final String idToken;

    AuthCredential(String provider, String idToken) {
        this.provider = provider;
        this.idToken = idToken;
    }

    public String getProvider() {
        return provider;
    }

    String getIdToken() {
        return idToken;
    }
}
