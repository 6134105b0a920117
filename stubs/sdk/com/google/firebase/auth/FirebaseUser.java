// Stand-in for the Firebase Auth sign-in SDK, which no registry here serves: the signed-in
// user. Its ID token is the one its credential carried; the email is read from that token's
// claims when the token is a JWT that names one.
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class FirebaseUser {

    private final String idToken;

    FirebaseUser(String idToken) {
        this.idToken = idToken;
    }

    // The token never expires here, so forceRefresh changes nothing.
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(idToken));
    }

    public String getEmail() {
        String[] parts = idToken.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try {
            byte[] claims = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            String email = new JSONObject(new String(claims, StandardCharsets.UTF_8)).optString("email", "");
            return email.isEmpty() ? null : email;
        } catch (Exception e) {
            // Not a JWT: the token names no email.
            return null;
        }
    }
}
