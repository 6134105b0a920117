/*
 * Handles push messaging: registering this device's Firebase token with the server, and turning
 * incoming dispatch data messages into an alert screen. registerDeviceForNotification fetches the
 * token asynchronously and starts DoRegisterTask only when the token differs from the one stored
 * for the current user under "<userId>_firebase_token". The task writes the token there only after
 * the server accepts it, so a failed registration is tried again on the next call.
 * onMessageReceived starts AlertNotificationActivity only for a "Dispatch" message addressed to
 * the logged-in user's name.
 */
package com.sydadex.fastfield;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sydadex.fastfield.fieldmodels.Notification;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;
import com.sydadex.fastfield.views.AlertNotificationActivity;

import java.time.Instant;

import org.owasp.encoder.Encode;

public class FastFieldFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FastFieldFirebaseMessag";

    /**
     * The platform builds the service through this public no-argument constructor.
     */
    public FastFieldFirebaseMessagingService() { }

    public static void registerDeviceForNotification() {
        try {
            Log.i(TAG, String.format("registerDeviceForNotification: Start %s", System.currentTimeMillis()));
            // Get token
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        Log.i(TAG, String.format("registerDeviceForNotification, onCompleteListener: TaskResponseStart %s %s",
                                System.currentTimeMillis(), Instant.now()));
                        // On failure nothing is stored or sent, and the exception message is
                        // logged when present.
                        if (!task.isSuccessful()) {
                            Utilities.logError(TAG, String.format("getInstanceId failed: %s",
                                    task.getException() != null ? task.getException().getMessage() : ""));
                            return;
                        }

                        // Get new Instance ID token
                        String deviceToken = task.getResult() != null ? task.getResult() : "";

                        SharedPreferences prefs = GlobalState.getInstance().getSharedPreferences();

                        if (Utilities.stringIsBlank(deviceToken) || prefs == null) {
                            Utilities.logError(TAG, String.format("Firebase-generated token null or blank. User: %s", GlobalState.getInstance().getCurrentUserId()));
                        } else {
                            // Keyed per user, e.g. user id "42" reads "42_firebase_token", so each
                            // user on the device keeps its own last registered token.
                            String oldToken = prefs.getString(GlobalState.getInstance().getCurrentUserId() + "_firebase_token", "");

                            // Any token that differs from the stored one, or a missing stored one,
                            // is registered again; an equal token is left alone.
                            if (Utilities.stringIsBlank(oldToken) || !deviceToken.equals(oldToken)) {
                                DoRegisterTask registerTask = new DoRegisterTask();

                                registerTask.execute(deviceToken);
                            } else {
                                Utilities.logInfo(TAG, "registerDeviceForNotification: Firebase-generated token exists and is a match.");
                            }
                        }

                        Log.i(TAG, String.format("registerDeviceForNotification: onCompleteListener: End %s", Instant.now()));
                    });
        } catch (Exception e) {
            // Only errors raised while starting the token request land here; errors inside the
            // listener happen later and are not caught by this block.
            Utilities.logException(e);

            Utilities.logError(TAG, String.format("Exception in registerDeviceForNotification(): %s", e.getMessage()));
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages with no data payload are ignored.
        if (remoteMessage.getData().size() > 0) {
            Log.i(TAG, "onMessageReceived data payload: " + remoteMessage.toIntent().toUri(0));

            // handle data payload
            Notification notification = new Notification(remoteMessage.getData());

            // The constant comes first so a null message type fails the match instead of throwing,
            // and login is checked before the current user name is read.
            if ("Dispatch".equalsIgnoreCase(notification.getMessageType()) &&
                    GlobalState.getInstance().isLoggedIn() &&
                    GlobalState.getInstance().getCurrentUserName().equalsIgnoreCase(notification.getUserName())) {

                GlobalState.getInstance().setNotificationTargetUserName(notification.getUserName());

                Intent intent = new Intent(this, AlertNotificationActivity.class);
                intent.putExtra("type", "dispatch_notification");
                // NEW_TASK is needed because the activity is started from a service rather than an
                // activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("title", "You Have Been Dispatched A Form");
                intent.putExtra("message", "You have been dispatched a form to your in-box.  Would you like to open this form now?");
                // The dispatch and recipient ids are passed on to the alert screen as they came in
                // the payload.
                intent.putExtra("dispatchId", notification.getDispatchId());
                intent.putExtra("dispatchRecipientId", notification.getDispatchRecipientId());
                startActivity(intent);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private static class DoRegisterTask extends AsyncTask<Object, String, Boolean> {
        private static final String TAG = "DoRegisterTask";

        /**
         * Set inside doInBackground as a format argument and read again by onPostExecute to work
         * out the durations.
         */
        long mStart;

        @Override
        protected Boolean doInBackground(Object... objects) {
            Boolean success = false;

            try {
                String token = (String) objects[0];
                SharedPreferences prefs = GlobalState.getInstance().getSharedPreferences();

                // Encode.forJava escapes the message for a Java string before it reaches the log.
                Log.i(TAG, Encode.forJava(String.format("doInBackground - Calling LibraryUtils.registerPushNotificationToken. Token: %s; Start: %s %s",
                        token, mStart = System.currentTimeMillis(), Instant.now())));

                // Register the token with the server
                success = LibraryUtils.registerPushNotificationToken(token);

                Log.i(TAG, Encode.forJava(String.format("doInBackground: Returned from LibraryUtils.registerPushNotificationToken call %s", Instant.now())));

                // A false result leaves the stored token unchanged, so the next
                // registerDeviceForNotification call sends it again.
                if (!success) {
                    Utilities.logInfo(TAG, Encode.forJava(String.format("Token didn't register. Account might not have notifications enabled, token may already exist, or there was a remote error. UserId: %s, Token: %s", GlobalState.getInstance().getCurrentUserId(), token)));
                } else {
                    SharedPreferences.Editor editor = prefs.edit();
                    // Same key format as the lookup in registerDeviceForNotification, so later
                    // calls see this token as a match.
                    editor.putString(String.format("%s_firebase_token", GlobalState.getInstance().getCurrentUserId()), token);
                    // apply writes the preference in the background without blocking this thread.
                    editor.apply();
                }
            } catch (Exception e) {
                Utilities.logException(e);

                // Only log the error, as we don't want to interrupt the flow at this point.
                Utilities.logError(TAG, String.format("Exception calling remote device registration: %s", e.getMessage()));
            }

            long end = System.currentTimeMillis();
            Log.i(TAG, Encode.forJava(String.format("doInBackground: End %s; Time in doInBackground: %sms %s", end, end - mStart, Instant.now())));

            // Stays false when an exception was thrown, since success is only set from the
            // registration call.
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            long end = System.currentTimeMillis();
            // Logs the outcome on the UI thread with the time since mStart was taken.
            Utilities.logInfo(TAG, String.format("onPostExecute - Register Device For Notifications Complete. Successful = %s; End: %s; Duration: %sms; %s", success, end, end - mStart, Instant.now()));
        }
    }
}
