/*
 * Shows a splash layout, then after a fixed delay starts StartActivity with "isInitialLogin" set
 * to true and finishes itself. When the intent carries dispatch notification extras, the launch
 * details are stored in GlobalState before the delay runs out. If the app is launched from the
 * launcher while this activity is not the task root, it finishes at once and schedules nothing.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

public class SplashActivity extends AppCompatActivity {

    // MARK: -
    // MARK: Public/Protected Static/Constant Members

    private static final String LOG_TAG = "SplashActivity";

    // MARK: -
    // MARK: Private Constants
    private final int SPLASH_LENGTH = 1500;     // 1.5 seconds

    /**
     * Runs the delayed start on the main thread; onDestroy removes anything still pending.
     */
    private final Handler splashHandler = new Handler(Looper.getMainLooper());


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.enableEdgeToEdge(this.getWindow());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // API 31 (Android 12)
            // On API 31 and above, hides non-system overlay windows while this window is visible.
            this.getWindow().setHideOverlayWindows(true);
        }

        boolean finishActivity = false;
        Bundle b = getIntent().getExtras();

        // Prevent re-creation of SplashActivity  from launcher icon in a fresh App session if App is already running
        if ( b == null && ( ! this.isTaskRoot() ) &&
                getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) &&
                (getIntent().getAction() != null &&
                        getIntent().getAction().equals(Intent.ACTION_MAIN) ) ) {
            // All four conditions must hold: no extras, not the task root, the launcher category,
            // and the MAIN action. A notification launch that has extras is never finished here.
            finishActivity = true;
            Utilities.logInfo( LOG_TAG, "onCreate, SplashActivity not task root. App presumed to already be running and " +
                    "launched again from app launcher.");
        }

        if ( finishActivity ) {
            this.finish();
        } else {
            setContentView(R.layout.activity_splash);
            loadChildSelector();

            Utilities.logInfo(LOG_TAG, "onCreate intent.toUri: " + getIntent().toUri(0));

            if (b != null) {     // launched from a dispatch notification
                // Missing type or recipient id default to empty strings, which the blank checks
                // below reject. A missing user name stays null.
                String typeMessage = b.getString("MessageType", "");
                String dispatchRecipientId = b.getString("DispatchRecipientId", "");
                String userName = b.getString("UserName", null);

                // Only a "Dispatch" message type, in any letter case, with a non-blank recipient
                // id marks this as a dispatch launch.
                if (!Utilities.stringIsBlank(typeMessage) && !Utilities.stringIsBlank(dispatchRecipientId) &&
                        typeMessage.equalsIgnoreCase("Dispatch")) {
                    // Store this as launch info in GlobalState
                    GlobalState.getInstance().setDispatchLaunch(true);
                    GlobalState.getInstance().setLaunchToken(dispatchRecipientId);
                    GlobalState.getInstance().setNotificationTargetUserName(userName);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the pending start, so StartActivity does not open if the splash is destroyed
        // within the 1500 ms delay.
        splashHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // MARK:  -
    // MARK: Private Methods
    private void loadChildSelector() {
        splashHandler.postDelayed(() -> {
            final Intent intent = new Intent();

            /* Create an intent that will start the StartActivity */
            intent.setClass(getBaseContext(), StartActivity.class);
            intent.putExtra("isInitialLogin", true);
            startActivity(intent);

            // Finishing after the start means Back does not return to the splash.
            finish();

        }, SPLASH_LENGTH);
    }
}
