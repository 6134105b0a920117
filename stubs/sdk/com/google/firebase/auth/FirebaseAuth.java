// Stand-in for the Firebase Auth sign-in SDK, which no registry here serves: signs in
// locally from the credential the app obtained, with no network. A credential sign-in
// completes at once with a user whose ID token is the credential's own ID token, which the
// app then sends to its backend. A provider's web sign-in flow cannot run here, so that
// sign-in fails plainly.
package com.google.firebase.auth;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String idToken = credential.getIdToken();
        if (idToken == null || idToken.isEmpty()) {
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_CREDENTIAL",
                    "The " + credential.getProvider() + " credential carries no ID token."));
        }
        return Tasks.forResult(new AuthResult(new FirebaseUser(idToken)));
    }

    // No web sign-in is ever started here, so none is pending.
    public Task<AuthResult> getPendingAuthResult() {
        return null;
    }

    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        return Tasks.forException(new FirebaseAuthException("ERROR_WEB_FLOW_UNAVAILABLE",
                "Web sign-in with " + provider.getProviderId() + " is not available on this device."));
    }
}
