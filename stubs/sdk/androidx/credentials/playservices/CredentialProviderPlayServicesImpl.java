// Stand-in for the Google Play services credential provider (the class that the served
// credentials-play-services-auth library names to androidx.credentials in its manifest; the
// build drops the library's copy). Play services is not on this machine: a Sign in with Google
// request is answered for the device's Google account, the AccountManager account of type
// com.google, with an unsigned ID token whose claims name that account's e-mail; with no such
// account the answer is "no credential". Saving and clearing credentials are not asked of it.
package androidx.credentials.playservices;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executor;

public final class CredentialProviderPlayServicesImpl implements CredentialProvider {

    public CredentialProviderPlayServicesImpl(Context context) {
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        for (CredentialOption option : request.getCredentialOptions()) {
            if (option instanceof GetSignInWithGoogleOption && accounts.length > 0) {
                GetSignInWithGoogleOption google = (GetSignInWithGoogleOption) option;
                // With several accounts the user would pick one; the first is taken here.
                String email = accounts[0].name;
                GetCredentialResponse response = new GetCredentialResponse(new GoogleIdTokenCredential.Builder()
                        .setId(email).setIdToken(idToken(email, google.getServerClientId(), google.getNonce())).build());
                executor.execute(() -> callback.onResult(response));
                return;
            }
        }
        executor.execute(() -> callback.onError(new NoCredentialException("No Google account on this device.")));
    }

    /** An ID token for the app's server client: the account's claims, with no signature. */
    private static String idToken(String email, String audience, String nonce) {
        long now = System.currentTimeMillis() / 1000;
        try {
            JSONObject claims = new JSONObject()
                    .put("iss", "https://accounts.google.com").put("aud", audience)
                    .put("sub", UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString())
                    .put("email", email).put("email_verified", true)
                    .put("iat", now).put("exp", now + 3600).putOpt("nonce", nonce);
            return part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + part(claims.toString()) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
                                   Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("Saving credentials is not supported here.")));
    }

    // Nothing is kept between sign-ins, so there is nothing to clear.
    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
                                  Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}
