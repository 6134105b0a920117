// Stand-in for the reCAPTCHA Enterprise client SDK, which no registry here serves: the named
// action a token is requested for.
package com.google.android.recaptcha;

public final class RecaptchaAction {

    private final String action;

    private RecaptchaAction(String action) {
        this.action = action;
    }

    public static RecaptchaAction custom(String customAction) {
        return new RecaptchaAction(customAction);
    }

    public String getAction() {
        return action;
    }
}
