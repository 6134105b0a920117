/*
 * Two test hooks for Crashlytics reporting: one throws an uncaught RuntimeException to produce a
 * crash report, and the other records a Throwable as a non-fatal report and returns normally. Both
 * first turn collection on and attach the current account id, user id and unique user id from
 * GlobalState, so the report can be tied to a session.
 */
package com.sydadex.fastfield.utility;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

//==============================================================================================================================
/**
 * Provides methods to crash the app and log non-fatal exceptions.
 * <p>
 * Only for use during testing and development
 *
 */
public class CrashTest {

    //--------------------------------------------------------------------------------------------------
    public static void forceCrash() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Turning collection on here lets the test report go out even if collection was switched
        // off elsewhere.
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.log("Test Crash");

        // Log custom key data for Firebase error tracking
        GlobalState globalState = GlobalState.getInstance();
        crashlytics.setCustomKey("account_id", globalState.getCurrentAccountId());
        crashlytics.setCustomKey("user_id", globalState.getCurrentUserId());
        crashlytics.setCustomKey("user_unique_id", globalState.getCurrentUserUniqueId());
        crashlytics.setUserId(globalState.getCurrentUserUniqueId());

        // The keys and user id are set before the throw so that they are attached to the resulting
        // crash report.
        throw new RuntimeException("Test Crash");
    }

    //--------------------------------------------------------------------------------------------------
    public static void forceNonFatalException() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);

        GlobalState globalState = GlobalState.getInstance();
        crashlytics.log("Test Non-Fatal Exception");
        crashlytics.setCustomKey("account_id", globalState.getCurrentAccountId());
        crashlytics.setCustomKey("user_id", globalState.getCurrentUserId());
        crashlytics.setCustomKey("user_unique_id", globalState.getCurrentUserUniqueId());
        crashlytics.setUserId(globalState.getCurrentUserUniqueId());

        // Nothing is thrown here, so execution continues after the exception is recorded.
        crashlytics.recordException(new Throwable("Crashlytics test non-fatal exception call."));
    }
}
