/*
 * Keeps the event names and parameter keys for the trial signup and form tutorial flows in one
 * place, with helpers that build parameter Bundles and pass events to FirebaseAnalytics. A caller
 * picks an EVENT_ constant, builds the params with createFormOpenedParams or
 * createTutorialStepParams if needed, and passes both to logEvent.
 */
package com.sydadex.fastfield.utility;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class TrialFlowAnalytics
{
    /**
     * These strings are the event names as they are sent to analytics, so changing one splits the
     * reporting between the old and new names.
     */
    public static final String EVENT_TRIAL_BUTTON_TAPPED = "trial_button_tapped";
    public static final String EVENT_COMPANY_ACCOUNT_BUTTON_TAPPED = "company_account_button_tapped";
    public static final String EVENT_NATIVE_SIGNUP_STARTED = "native_signup_started";
    public static final String EVENT_NATIVE_SIGNUP_STEP_COMPLETED = "native_signup_step_completed";
    public static final String EVENT_NATIVE_SIGNUP_COMPLETED = "native_signup_completed";
    public static final String EVENT_TRIAL_AUTH_SUCCESS = "trial_auth_success";
    public static final String EVENT_TRIAL_FORM_OPENED = "trial_form_opened";
    public static final String EVENT_FORM_TUTORIAL_SHOWN = "form_tutorial_shown";
    public static final String EVENT_FORM_TUTORIAL_COMPLETED = "form_tutorial_completed";
    public static final String EVENT_FORM_TUTORIAL_SKIPPED = "form_tutorial_skipped";

    public static final String PARAM_STEP = "step";
    public static final String PARAM_FORM_ID = "form_id";
    public static final String PARAM_PHONE_FIELD_ENABLED = "phone_field_enabled";

    private TrialFlowAnalytics()
    {
    }

    /**
     * Each call returns a new Bundle with a single int entry under form_id.
     */
    public static Bundle createFormOpenedParams(int formId)
    {
        Bundle params = new Bundle();
        params.putInt(PARAM_FORM_ID, formId);
        return params;
    }

    /**
     * Each call returns a new Bundle with the tutorial step number under step.
     */
    public static Bundle createTutorialStepParams(int step)
    {
        Bundle params = new Bundle();
        params.putInt(PARAM_STEP, step);
        return params;
    }

    /**
     * A null analytics instance makes the call do nothing, and a null Bundle is replaced by an
     * empty one before the event is logged.
     */
    public static void logEvent(FirebaseAnalytics analytics, String eventName, Bundle params)
    {
        if (analytics != null)
            analytics.logEvent(eventName, params == null ? new Bundle() : params);
    }
}
