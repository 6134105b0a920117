/*
 * Reports the three native signup milestones to both Firebase Analytics, via TrialFlowAnalytics,
 * and Pendo under the same event name and parameters. Every public method funnels into fire, which
 * builds a Bundle for Firebase and a matching HashMap for Pendo.
 */
package com.sydadex.fastfield.viewmodels

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.sydadex.fastfield.utility.PendoManager
import com.sydadex.fastfield.utility.TrialFlowAnalytics
import java.util.HashMap

class TrialFlowSignupAnalytics(context: Context) : SignupAnalytics {
    /**
     * Taking applicationContext means this instance holds no reference to the caller's context.
     */
    private val firebaseAnalytics = FirebaseAnalytics.getInstance(context.applicationContext)

    override fun signupStarted(phoneFieldEnabled: Boolean) {
        fire("native_signup_started", phoneFieldEnabled, step = null)
    }

    override fun stepCompleted(step: Int, phoneFieldEnabled: Boolean) {
        fire("native_signup_step_completed", phoneFieldEnabled, step = step)
    }

    override fun signupCompleted(phoneFieldEnabled: Boolean) {
        fire("native_signup_completed", phoneFieldEnabled, step = null)
    }

    private fun fire(event: String, phoneFieldEnabled: Boolean, step: Int?) {
        val bundle = Bundle().apply {
            putBoolean("phone_field_enabled", phoneFieldEnabled)
            // Only stepCompleted passes a step, so started and completed events carry just
            // phone_field_enabled.
            if (step != null) {
                putInt("step", step)
            }
        }
        TrialFlowAnalytics.logEvent(firebaseAnalytics, event, bundle)
        val values: HashMap<String, Any?> = HashMap()
        values["phone_field_enabled"] = phoneFieldEnabled
        if (step != null) {
            values["step"] = step
        }
        PendoManager.trackEvent(event, values)
    }
}
