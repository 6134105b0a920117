// Stand-in for the reCAPTCHA Enterprise client SDK, which no registry here serves: answers each
// action with a token string made of the site key, the action and a random id, which the app
// sends to its backend with the request it guards.
package com.google.android.recaptcha;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class RecaptchaTasksClient {

    private final String siteKey;

    RecaptchaTasksClient(String siteKey) {
        this.siteKey = siteKey;
    }

    public Task<String> executeTask(RecaptchaAction action) {
        return Tasks.forResult(siteKey + "." + action.getAction() + "." + UUID.randomUUID());
    }
}
