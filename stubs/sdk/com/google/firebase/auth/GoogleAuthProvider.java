// Stand-in for the Firebase Auth sign-in SDK, which no registry here serves: turns the Google
// ID token picked through Credential Manager into a credential for FirebaseAuth.
package com.google.firebase.auth;

public class GoogleAuthProvider {

    public static final String PROVIDER_ID = "google.com";

    // The access token is not needed for an ID-token sign-in and is not kept.
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(PROVIDER_ID, idToken);
    }
}
