/*
 * Runs the login flow. onCreate seeds the Compose login controller from stored preferences, and
 * its callbacks start background tasks that authenticate and report back on the main thread.
 * Password, SSO session token, social ID token, trial sign-up and offline logins all end in
 * loginResult or loginSucceeded. loginResult opens the two-factor or password-reset dialogs for
 * those codes and otherwise calls loginSucceeded, which stores the session and runs
 * LoadFormSimpleListingStartTask. The tasks hold the activity through weak references and drop
 * their results once it is gone or finishing.
 */
package com.sydadex.fastfield;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.model.OrgSuggestion;
import com.sydadex.fastfield.model.RouteResult;
import com.sydadex.fastfield.ui.login.ComposeLoginController;
import com.sydadex.fastfield.ui.login.OrgOption;
import com.sydadex.fastfield.ui.login.SocialAuthManager;
import com.sydadex.fastfield.ui.login.SocialAuthResult;
import com.sydadex.fastfield.ui.login.SocialProvider;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.MigrateLegacyFilesToScopedStorageTask;
import com.sydadex.fastfield.utility.PendoManager;
import com.sydadex.fastfield.utility.TaskProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import kotlinx.coroutines.CoroutineScope;

/**
 * The login screen. It hosts the Compose login (ComposeLoginController) and the legacy dialogs it
 * opens: two-factor code and setup, SSO org code and e-mail, password reset. A successful login
 * stores the session, loads the form listing and opens LibraryListActivity. A "type" extra of
 * "logout" ends the session first.
 */
public class StartActivity extends AppCompatActivity implements ComposeLoginController.Callbacks,
        LoginDialogFragment.LoginDialogListener,
        TwoFactorDialogFragment.TwoFactorDialogListener,
        TwoFactorSetupDialogFragment.TwoFactorSetupDialogListener,
        SsoConfigDialogFragment.SsoConfigDialogListener,
        SsoQuickbaseConfigDialogFragment.SsoQuickbaseConfigDialogListener {

    // MARK: -
    // MARK: Public/Protected Static/Constant Members

    private static final String LOG_TAG = "StartActivity";

    // MARK: -
    // MARK: Private Members

    private final ComposeLoginController mLoginController = new ComposeLoginController();
    /**
     * Created in onCreate with a main-looper Handler and handed to LoadFormSimpleListingStartTask
     * after each successful login.
     */
    private TaskProgressDialog progressDialog;
    /**
     * Password of the latest attempt, saved by loginResult so onTwoFactorClickResult can store it
     * with the session once the code is accepted.
     */
    private String mPassword;

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * Activity Result API requires. RESULT_OK logs in with sessionToken true, RESULT_OFFLINE only
     * turns on offline work, and any other result does nothing.
     */
    private final ActivityResultLauncher<Intent> mSsoLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK) {
                    // The SSO page left the session token in GlobalState's current user name.
                    new LoginTask(this, GlobalState.getInstance().getCurrentUserName(), null, null, true, false).execute();
                } else if (result.getResultCode() == SSOActivity.RESULT_OFFLINE) {
                    onWorkOfflineChanged(true);
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new TaskProgressDialog(new Handler(Looper.getMainLooper()), this);
        GlobalState gs = GlobalState.getInstance();
        PendoManager.setup(this);

        // Runs before the login controller is installed, so the form is seeded after the session
        // has been cleared.
        if ("logout".equals(getIntent().getStringExtra("type"))) {
            gs.clearSession();
        }

        SharedPreferences prefs = gs.getSharedPreferences();
        boolean persisted = prefs.getBoolean(Constants.LOGIN_PERSISTED_KEY, false);
        String versionName;
        try {
            // A failed or null version lookup falls back to "", so install always receives a
            // string.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            versionName = "";
        }
        // The stored password counts only when the login is persisted and the saved password is
        // not blank. The server URL is passed only in debug mode, otherwise null.
        mLoginController.install(this, versionName == null ? "" : versionName,
                prefs.getString(Constants.LOGIN_USER_KEY, ""),
                persisted && !Utilities.stringIsBlank(prefs.getString(Constants.LOGIN_PASS_KEY, null)),
                persisted, gs.isWorkOffline(), gs.isWhiteLabel(),
                gs.isDebug() ? gs.getProdUrl() : null, this);
        // The Quickbase and trial values come from Firebase Remote Config, and the trial value is
        // also false for white-label builds.
        mLoginController.setButtonVisibility(true, true,
                gs.getFirebaseRemoteConfig().getBoolean(Constants.IS_LOGIN_WITH_QUICKBASE_ACTIVE_KEY),
                true, true,
                gs.getFirebaseRemoteConfig().getBoolean("android_is_trial_flow_active") && !gs.isWhiteLabel());

        // Files that older versions kept outside the app's own storage move in once.
        if (!prefs.getBoolean(Constants.HAS_MIGRATED_TO_SCOPED_STORAGE_KEY, false)
                && Utilities.getFilesCount(new File(Utilities.getLegacyExternalFileStorageDirectoryPath())) > 0) {
            // Runs only while the migrated flag is unset and the legacy directory holds at least
            // one file; legacyMigrationComplete records the outcome later.
            new MigrateLegacyFilesToScopedStorageTask(this).execute();
        }

        // A trial sign-up that just finished has logged in on its own server already.
        AuthenticateResult trialResult = gs.getPendingTrialAuthenticateResult();
        // The password is read before setPendingTrialAuth clears the pending values. The pending
        // result is cleared before loginSucceeded, so a later onCreate does not log in again with
        // it.
        if (trialResult != null) {
            gs.setProdUrl(gs.getPendingTrialAuthBaseUrl());
            LibraryUtils.persistLoginSet(gs.getPendingTrialAuthEmail(), gs.getPendingTrialAuthPassword());
            String password = gs.getPendingTrialAuthPassword();
            gs.setPendingTrialAuthenticateResult(null);
            gs.setPendingTrialAuth(null, null);
            loginSucceeded(trialResult, password);
        }
    }

    // MARK: -
    // MARK: ComposeLoginController.Callbacks

    @Override
    public List<OrgOption> orgOptionsFor(String email) {
        // An org without an alias is shown by its id.
        List<OrgOption> options = new ArrayList<>();
        for (OrgSuggestion suggestion : LibraryUtils.getMultiAccountOrgSuggestions(email)) {
            options.add(new OrgOption(suggestion.getOrgId(),
                    suggestion.getOrgAlias() == null ? suggestion.getOrgId() : suggestion.getOrgAlias()));
        }
        return options;
    }

    @Override
    public boolean workOfflineAvailableFor(String email) {
        // Work offline needs an earlier login on this device and no SSO portal.
        return GlobalState.getInstance().getSharedPreferences().getBoolean(Constants.HAS_LOGGED_IN_KEY, false)
                && !Utilities.singleSignOnUrlExists();
    }

    @Override
    public void onSignIn(String email, String password, String orgId, boolean saveCredentials, boolean useStoredPassword) {
        // A blank org id is turned into null before it reaches LoginTask.
        if (Utilities.stringIsBlank(orgId)) {
            orgId = null;
        }
        if (useStoredPassword) {
            // With useStoredPassword the typed password is replaced by the saved one, or by ""
            // when none is saved.
            password = GlobalState.getInstance().getSharedPreferences().getString(Constants.LOGIN_PASS_KEY, "");
        }
        if (saveCredentials) {
            // When saveCredentials is false the stored login is cleared. onLoginClick and
            // onTwoFactorLoginClick always pass false, so their logins clear it too.
            LibraryUtils.persistLoginSet(email, password);
        } else {
            LibraryUtils.persistLoginClear();
        }
        mLoginController.setBusy(true);
        // Both token flags are false, so LoginTask does a password login, or a local check when
        // working offline.
        new LoginTask(this, email, password, orgId, false, false).execute();
    }

    @Override
    public void onForgotPassword(String email, String orgId) {
        PasswordResetDialogFragment.newInstance(email, getString(R.string.do_you_want_to_reset_your_pwd))
                .show(getSupportFragmentManager(), "PasswordResetDialogFragment");
    }

    @Override
    public void onForgotOrgId(String email) {
        // Only reveals the org id field; no request is sent.
        mLoginController.setForceRevealOrgId(true);
    }

    @Override
    public void onWorkOfflineChanged(boolean checked) {
        GlobalState.getInstance().setWorkOffline(checked);
    }

    @Override
    public void onSso() {
        new SsoConfigDialogFragment().show(getSupportFragmentManager(), "SsoConfigDialogFragment");
    }

    @Override
    public void onQuickbase() {
        new SsoQuickbaseConfigDialogFragment().show(getSupportFragmentManager(), "SsoQuickbaseConfigDialogFragment");
    }

    @Override
    public void onGoogle() {
        socialSignIn(SocialProvider.GOOGLE);
    }

    @Override
    public void onApple() {
        socialSignIn(SocialProvider.APPLE);
    }

    @Override
    public void onStartTrial() {
        startActivity(new Intent(this, WelcomeActivity.class));
    }

    // MARK: -
    // MARK: Dialog listeners

    @Override
    public void onLoginCancelClick() {
        // Also clears any loading state, passing an empty message.
        mLoginController.setBusy(false);
        mLoginController.setLoading(false, "", null);
    }

    @Override
    public void onLoginCredentialsEmptyClick() {
        showError(getString(R.string.log_in), getString(R.string.password_required));
    }

    @Override
    public void onLoginClick(String username, String password) {
        onSignIn(username, password, null, false, false);
    }

    @Override
    public void onTwoFactorClickResult(AuthenticateResult result) {
        // Uses mPassword from the attempt that opened the two-factor dialog.
        loginSucceeded(result, mPassword);
    }

    @Override
    public void onTwoFactorLoginClick(String username, String password) {
        onSignIn(username, password, null, false, false);
    }

    @Override
    public void onSsoConfigContinueClick(String code) {
        // Looks up the SSO URL by org code; the Quickbase handler below looks it up by e-mail.
        new SsoUrlTask(this, false).execute(code);
    }

    @Override
    public void onSsoConfigCancelClick() {
        onLoginCancelClick();
    }

    @Override
    public void onSsoQuickbaseConfigContinueClick(String email) {
        new SsoUrlTask(this, true).execute(email);
    }

    @Override
    public void onSsoQuickbaseConfigCancelClick() {
        onLoginCancelClick();
    }

    // MARK: -
    // MARK: Legacy storage migration

    public void legacyMigrationComplete(boolean success) {
        // With success false the flag stays false, so the migration runs again on the next
        // onCreate that finds legacy files.
        GlobalState.getInstance().getSharedPreferences().edit().putBoolean(Constants.HAS_MIGRATED_TO_SCOPED_STORAGE_KEY, success).apply();
    }

    public void legacyMigrationErrorSkip() {
        // Records the migration as done even after an error, so it is not tried again.
        legacyMigrationComplete(true);
    }

    // MARK: -
    // MARK: Private Methods

    /** The provider's ID token logs in like a session token does. */
    private void socialSignIn(SocialProvider provider) {
        mLoginController.setBusy(true);
        // A token result logs in; an error clears busy and shows the provider's message; any other
        // result only clears busy.
        new SocialAuthManager(this).signIn(provider, result -> {
            if (result instanceof SocialAuthResult.Token) {
                // Both flags are true, but LoginTask checks firebaseToken first, so the ID token
                // goes to authenticateWithFirebaseToken.
                new LoginTask(this, ((SocialAuthResult.Token) result).getIdToken(), null, null, true, true).execute();
            } else {
                mLoginController.setBusy(false);
                if (result instanceof SocialAuthResult.Error) {
                    showError(getString(R.string.error), ((SocialAuthResult.Error) result).getMessage());
                }
            }
        });
    }

    private void loginFailed(String message) {
        // Seeds the login form again from the saved user name and the current offline flag before
        // the error is shown.
        mLoginController.reseed(GlobalState.getInstance().getSharedPreferences().getString(Constants.LOGIN_USER_KEY, ""),
                false, false, GlobalState.getInstance().isWorkOffline());
        showError(getString(R.string.error), message);
    }

    private void showError(String title, String message) {
        // Shows no dialog once the activity is finishing, because its window is going away.
        if (!isFinishing()) {
            new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                    .setPositiveButton(R.string.ok, null).show();
        }
    }

    /** Two-factor and expired-password answers open their dialogs; a session goes on to the lists. */
    private void loginResult(AuthenticateResult result, String username, String password) {
        mPassword = password;
        // Each special code clears busy before its dialog opens. The two-factor dialog gets the
        // three method flags, with null read as false.
        if (result.getCode() == LibraryUtils.ACCOUNT_NEED_TWOFACTOR) {
            mLoginController.setBusy(false);
            TwoFactorDialogFragment.newInstance(username, password, Boolean.TRUE.equals(result.getHasGA()),
                    Boolean.TRUE.equals(result.getHasSMS()), Boolean.TRUE.equals(result.getHasBU()))
                    .show(getSupportFragmentManager(), "TwoFactorDialogFragment");
        } else if (result.getCode() == LibraryUtils.ACCOUNT_NEED_TWOFACTOR_SETUP) {
            mLoginController.setBusy(false);
            TwoFactorSetupDialogFragment.newInstance(username, password, true)
                    .show(getSupportFragmentManager(), "TwoFactorSetupDialogFragment");
        } else if (result.getCode() == LibraryUtils.ACCOUNT_PASSWORD_EXPIRED) {
            mLoginController.setBusy(false);
            PasswordResetDialogFragment.newInstance(username, getString(R.string.reset_password))
                    .show(getSupportFragmentManager(), "PasswordResetDialogFragment");
        } else {
            // Any other code is treated as a session.
            loginSucceeded(result, password);
        }
    }

    private void loginSucceeded(AuthenticateResult result, String password) {
        // The session is applied first so the later steps see the logged-in user.
        // HAS_LOGGED_IN_KEY makes work offline available on later screens, and the listing load
        // starts last.
        LibraryUtils.applyCurrentSessionFromAuthResult(result, password);
        GlobalState.getInstance().getSharedPreferences().edit().putBoolean(Constants.HAS_LOGGED_IN_KEY, true).apply();
        PendoManager.startSession(result, null);
        FastFieldFirebaseMessagingService.registerDeviceForNotification();
        new LoadFormSimpleListingStartTask(this, progressDialog, null, null).execute();
    }

    // MARK: -
    // MARK: Tasks

    /** Logs in online, or against the stored user when working offline. */
    private static class LoginTask extends AsyncTask<Void, Void, AuthenticateResult> {
        /**
         * Weak so a request still running after rotation or exit does not keep the activity alive;
         * onPostExecute drops the result if the activity is gone.
         */
        private final WeakReference<StartActivity> activity;
        private final String username;
        private final String password;
        private final String orgId;
        private final boolean sessionToken;
        private final boolean firebaseToken;
        private String errorMessage;

        LoginTask(StartActivity activity, String username, String password, String orgId, boolean sessionToken, boolean firebaseToken) {
            this.activity = new WeakReference<>(activity);
            this.username = username;
            this.password = password;
            this.orgId = orgId;
            this.sessionToken = sessionToken;
            this.firebaseToken = firebaseToken;
        }

        @Override
        protected AuthenticateResult doInBackground(Void... voids) {
            try {
                // The offline check comes before the token flags, so when working offline even SSO
                // and social tokens go to authenticateLocal, with the token as the user name and a
                // null password.
                if (GlobalState.getInstance().isWorkOffline()) {
                    AuthenticateResult local = new LibraryUtils().authenticateLocal(username, password, orgId);
                    if (local == null) {
                        // A null local result is shown as the no-internet message.
                        errorMessage = GlobalState.getInstance().getString(R.string.logging_in_no_internet_msg);
                    }
                    return local;
                }
                if (firebaseToken) {
                    return new LibraryUtils().authenticateWithFirebaseToken(username, null, null);
                }
                if (sessionToken) {
                    return new LibraryUtils().authenticateWithSessionToken(username, null, null);
                }
                return new LibraryUtils().authenticate(username, password, null);
            } catch (GatekeeperException e) {
                // Prefers the server's error message and falls back to the exception message.
                errorMessage = e.getErrorMessage() == null ? e.getMessage() : e.getErrorMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(AuthenticateResult result) {
            StartActivity startActivity = activity.get();
            if (startActivity == null || startActivity.isFinishing()) {
                return;
            }
            if (result == null) {
                // A failure with no message falls back to the generic something-went-wrong text.
                startActivity.loginFailed(errorMessage == null ? startActivity.getString(R.string.something_went_wrong) : errorMessage);
            } else {
                startActivity.loginResult(result, username, password);
            }
        }
    }

    /** Looks up the SSO page of an org code (or of an e-mail's route) and opens it in SSOActivity. */
    private static class SsoUrlTask extends AsyncTask<String, Void, String> {
        private final WeakReference<StartActivity> activity;
        private final boolean byEmail;

        SsoUrlTask(StartActivity activity, boolean byEmail) {
            this.activity = new WeakReference<>(activity);
            this.byEmail = byEmail;
        }

        @Override
        protected String doInBackground(String... codes) {
            if (byEmail) {
                // The e-mail lookup goes through the user's routes; no route gives null.
                RouteResult route = GatekeeperApiClient.getInstance().getUserRoutes(codes[0]);
                return route == null ? null : route.getSsoUrl();
            }
            try {
                // Gatekeeper errors become null, which onPostExecute shows as the no-org-code
                // message.
                return GatekeeperApiClient.getInstance().retrieveSSOUrl(codes[0]);
            } catch (GatekeeperException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String url) {
            StartActivity startActivity = activity.get();
            if (startActivity == null || startActivity.isFinishing()) {
                return;
            }
            if (Utilities.stringIsBlank(url)) {
                // Covers a null or blank URL from either lookup.
                startActivity.showError(startActivity.getString(R.string.sso_no_org_code_entered), startActivity.getString(R.string.sso_no_org_code_entered_msg));
                return;
            }
            // The URL is saved under SSO_FULL_URL_KEY before SSOActivity starts, and mSsoLauncher
            // handles its result.
            GlobalState.getInstance().getSharedPreferences().edit().putString(Constants.SSO_FULL_URL_KEY, url).apply();
            startActivity.mSsoLauncher.launch(new Intent(startActivity, SSOActivity.class));
        }
    }

    /**
     * Downloads the form library and the dispatches of the logged-in user, then opens the main
     * menu and closes the activity it was started from. onComplete, when given, runs after that.
     */
    public static class LoadFormSimpleListingStartTask extends AsyncTask<Void, String, Boolean> {
        private final WeakReference<Activity> activity;
        private final TaskProgressDialog progressDialog;
        private final Runnable onComplete;

        public LoadFormSimpleListingStartTask(Activity activity, TaskProgressDialog progressDialog, CoroutineScope scope, Runnable onComplete) {
            this.activity = new WeakReference<>(activity);
            this.progressDialog = progressDialog;
            this.onComplete = onComplete;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog is shown only while the host activity is still alive.
            if (activity.get() != null && !activity.get().isFinishing()) {
                progressDialog.showProgress(activity.get().getString(R.string.loading_form_library));
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Offline work skips the network sync and goes straight to the list with what is
            // already stored.
            if (GlobalState.getInstance().isWorkOffline()) {
                return true;
            }
            try {
                // The form library syncs before the dispatches; an exception from either is logged
                // and returns false.
                new LibraryUtils(GlobalState.getInstance()).syncAndReturnFormLibrary(progressDialog);
                LibraryUtils.syncAndReturnFormDispatchLibrary(progressDialog);
                return true;
            } catch (Exception e) {
                Utilities.logError(LOG_TAG, "LoadFormSimpleListingStartTask: " + e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean loaded) {
            // The progress dialog is hidden before the host check, so it closes even when the host
            // is gone.
            progressDialog.hideProgress();
            Activity host = activity.get();
            if (host == null || host.isFinishing()) {
                return;
            }
            // The loaded result is not checked, so the list opens after a failed sync as well as
            // after a successful one.
            Intent intent = new Intent(host, LibraryListActivity.class);
            // CLEAR_TOP removes any activities above an existing LibraryListActivity, and
            // finishing the host keeps Back from returning to it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            host.startActivity(intent);
            host.finish();
            if (onComplete != null) {
                onComplete.run();
            }
        }
    }
}
