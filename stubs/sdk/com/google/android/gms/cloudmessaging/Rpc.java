// Stand-in for Google Play services' cloud messaging endpoint (the Rpc class of the served
// play-services-cloud-messaging library, whose copy the build drops), which Firebase Messaging
// asks for this app's push token. Play services is not on this machine: the token is made
// here from the installation id Firebase sends (kept by Firebase Installations) and the sender,
// so one installation always gets the same token; Firebase Messaging keeps it as it does on a
// device. No proxied notifications exist here.
package com.google.android.gms.cloudmessaging;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Rpc {

    public Rpc(Context context) {
    }

    /** A registration request ({appid, sender, scope...}) answered with {registration_id}. */
    public Task<Bundle> send(Bundle data) {
        String installationId = data.getString("appid");
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (installationId + "/" + data.getString("sender")).getBytes(StandardCharsets.UTF_8));
            Bundle answer = new Bundle();
            answer.putString("registration_id", installationId + ":"
                    + Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
            return Tasks.forResult(answer);
        } catch (NoSuchAlgorithmException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> messageHandled(CloudMessage message) {
        return Tasks.forResult(null);
    }

    public Task<Void> setRetainProxiedNotifications(boolean retain) {
        return Tasks.forResult(null);
    }

    public Task<CloudMessage> getProxiedNotificationData() {
        return Tasks.forResult(null);
    }
}
