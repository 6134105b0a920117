// Stand-in for the Firebase Auth sign-in SDK, which no registry here serves: the user's ID
// token as handed to the app.
package com.google.firebase.auth;

public class GetTokenResult {

    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
