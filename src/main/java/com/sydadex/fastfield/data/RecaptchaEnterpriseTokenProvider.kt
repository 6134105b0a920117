/*
 * Fetches a reCAPTCHA Enterprise token in two awaited steps: getting a tasks client for the site
 * key, then running a custom action with the given name on that client. Any error thrown along the
 * way is logged with its message and turned into a null token.
 */
package com.sydadex.fastfield.data

import android.app.Application
import com.google.android.recaptcha.Recaptcha
import com.google.android.recaptcha.RecaptchaAction
import com.sydadex.fastfield.utility.Constants
import com.sydadex.fastfield.utility.Utilities

class RecaptchaEnterpriseTokenProvider(
    private val application: Application,
    private val siteKeyProvider: () -> String = { Constants.getRecaptchaSiteKey() },
) : RecaptchaTokenProvider {

    // The site key lambda runs again on every call, so each fetch asks for the tasks client anew.
    override suspend fun fetchToken(action: String): String? {
        return try {
            Recaptcha
                .getTasksClient(application, siteKeyProvider())
                .await()
                .executeTask(RecaptchaAction.custom(action))
                .await()
        } catch (e: Throwable) {
            Utilities.logError(TAG, "reCAPTCHA token fetch failed: ${e.message}")
            null
        }
    }

    private companion object {
        const val TAG = "RecaptchaTokenProvider"
    }
}
