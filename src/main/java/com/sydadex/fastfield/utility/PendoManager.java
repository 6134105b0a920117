/*
 * Wraps the Pendo analytics SDK in a static, synchronized facade that sets the SDK up once, starts
 * anonymous or identified sessions, tracks events and marks screens and dialogs as pages. setup
 * has to run first. Every session, tracking and screen method checks isEnabled, which needs
 * setupSucceeded, present config and dev mode off, so before a successful setup those methods do
 * nothing. Session state lives in static fields that the session starters set only after the SDK
 * call returns, and that endSession clears. Visitor and account IDs come from an
 * AuthenticateResult, from GlobalState, or from a database-backed cache lookup when unique IDs are
 * missing. All SDK calls go through a replaceable adapter, which the package-level test hooks swap
 * out.
 */
package com.sydadex.fastfield.utility;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.appcompat.R;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import sdk.pendo.io.Pendo;
import sdk.pendo.io.PendoPhasesCallbackInterface;

/**
 * All mutable state is static, and every public method that reads or writes it is synchronized on
 * the class; tagNavMenuItems and applyPageMarker are not, and applyPageMarker reaches shared state
 * only through the synchronized screenContentChanged.
 */
public final class PendoManager {

    private static final String TAG = "PendoManager";

    /**
     * Converted to pixels in tagDialogAsPage by multiplying by the display density and truncating;
     * at density 2.625 this gives 63.0, so 63 px.
     */
    private static final int DIALOG_PAGE_MARKER_SIZE_DP = 24;

    /**
     * The defaults are what the test setters fall back to when handed null, and what resetForTest
     * restores.
     */
    private static final PendoSdkAdapter DEFAULT_PENDO_SDK_ADAPTER = new DefaultPendoSdkAdapter();
    private static final IdentityCacheLookup DEFAULT_IDENTITY_CACHE_LOOKUP = new DefaultIdentityCacheLookup();

    /**
     * setupAttempted is set before the config and dev-mode checks, so a disabled setup is not
     * retried; it is cleared again only when the SDK setup path throws.
     */
    private static boolean setupAttempted;
    private static boolean setupSucceeded;
    /**
     * sessionStarted covers both anonymous and identified sessions; identifiedSessionStarted tells
     * them apart. The current IDs hold trimmed, non-blank values only while an identified session
     * is active, and are null otherwise.
     */
    private static boolean sessionStarted;
    private static boolean identifiedSessionStarted;
    private static String currentVisitorId;
    private static String currentAccountId;

    /**
     * These are non-final so tests can substitute fakes through the setters near the end of the
     * class.
     */
    private static PendoSdkAdapter pendoSdkAdapter = DEFAULT_PENDO_SDK_ADAPTER;
    private static IdentityCacheLookup identityCacheLookup = DEFAULT_IDENTITY_CACHE_LOOKUP;

    // Test-only overrides for the Pendo app key and scheme ID.
    private static String appKeyOverrideForTest;
    private static String schemeIdOverrideForTest;
    // Test-only override for dev mode. Null = dev mode off.
    private static Boolean devModeOverrideForTest;

    // WeakHashMap so dialog instances the app no longer references can be GC'd.
    private static final Map<Dialog, Boolean> dialogsWithPageMarker = new WeakHashMap<>();

    /**
     * Covers the five SDK calls this class makes, so every SDK interaction goes through one
     * replaceable object.
     */
    interface PendoSdkAdapter {
        void setup(Context context, String appKey);

        void startSession(String visitorId, String accountId, Map<String, Object> visitorData,
                Map<String, Object> accountData);

        void track(String eventName, Map<String, Object> properties);

        void endSession();

        void screenContentChanged();
    }

    interface IdentityCacheLookup {
        /**
         * Returns null when no cached user row can be found for the user.
         */
        SessionIdentity lookup(String userName, String orgId);
    }

    static final class SessionIdentity {
        final String visitorId;
        final String accountId;

        SessionIdentity(String visitorId, String accountId) {
            // Null becomes the empty string and other values are trimmed, so both fields are never
            // null and the equals calls in isCurrentIdentifiedSession cannot throw on them.
            this.visitorId = visitorId == null ? "" : visitorId.trim();
            this.accountId = accountId == null ? "" : accountId.trim();
        }
    }

    private static final class DefaultPendoSdkAdapter implements PendoSdkAdapter {
        @Override
        public void setup(Context context, String appKey) {
            // Passes null for the third setup argument and registers a callback that only logs
            // whether initialization succeeded.
            Pendo.setup(context, appKey, null, new LoggingPendoPhasesCallback());
        }

        @Override
        public void startSession(String visitorId, String accountId, Map<String, Object> visitorData,
                Map<String, Object> accountData) {
            Pendo.startSession(visitorId, accountId, visitorData, accountData);
        }

        @Override
        public void track(String eventName, Map<String, Object> properties) {
            Pendo.track(eventName, properties);
        }

        @Override
        public void endSession() {
            Pendo.endSession();
        }

        @Override
        public void screenContentChanged() {
            Pendo.screenContentChanged();
        }
    }

    /**
     * Only logs. A failure reported here does not change setupSucceeded or sessionStarted.
     */
    private static final class LoggingPendoPhasesCallback implements PendoPhasesCallbackInterface {
        @Override
        public void onInitComplete() {
            Log.i(TAG, "Pendo session ready: analytics recording started, guides ready.");
        }

        @Override
        public void onInitFailed() {
            Log.e(TAG, "Pendo failed to start a session or connect to Pendo's server (setup/startSession).");
        }
    }

    private static final class DefaultIdentityCacheLookup implements IdentityCacheLookup {
        @Override
        public SessionIdentity lookup(String userName, String orgId) {
            // A single-argument firstNonBlank trims the name and turns a blank name into null,
            // which ends the lookup right away.
            String resolvedUserName = firstNonBlank(userName);
            if (Utilities.stringIsBlank(resolvedUserName)) {
                return null;
            }

            // The caller's orgId wins when it is non-blank; otherwise the "loginOrgId" value
            // stored in shared preferences is used, if there is one.
            String resolvedOrgId = firstNonBlank(orgId, readStoredOrgId());
            try {
                DBAdapter dbAdapter = new DBAdapter();
                AuthenticateResult authenticateResult = null;

                // The org-scoped lookup runs first. The username-only lookup at 143 runs when
                // there is no org ID or the scoped lookup found nothing.
                if (!Utilities.stringIsBlank(resolvedOrgId)) {
                    authenticateResult = dbAdapter.userLoginNoPasswordByOrgId(resolvedUserName, resolvedOrgId);
                }

                if (authenticateResult == null) {
                    authenticateResult = dbAdapter.userLoginNoPassword(resolvedUserName);
                }

                if (authenticateResult == null) {
                    return null;
                }

                // The row's IDs can still be blank. resolveSessionIdentity checks each field
                // separately before using it.
                return new SessionIdentity(authenticateResult.getUserUniqueId(),
                        authenticateResult.getAccountUniqueId());
            } catch (Exception ex) {
                // Any exception, including database errors, is logged both ways and treated as a
                // cache miss.
                Utilities.logException(ex, "Pendo cached identity lookup failed");
                Utilities.logError(TAG, String.format("Pendo cached identity lookup failed: %s", ex.getMessage()), false);
                return null;
            }
        }

        private String readStoredOrgId() {
            try {
                GlobalState globalState = GlobalState.getInstance();
                if (globalState == null || globalState.getSharedPreferences() == null) {
                    return null;
                }

                return firstNonBlank(globalState.getSharedPreferences().getString("loginOrgId", null));
            } catch (Throwable ignored) {
                return null;
            }
        }
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private PendoManager() {
    }

    /**
     * Sets up Pendo once. Behavior:
     * <ul>
     * <li>Missing config: logs and returns.</li>
     * <li><b>DEV_MODE</b>: logs and returns — no setup, no session, all calls no-op.</li>
     * <li>Otherwise: Pendo.setup, then {@link #startStoredIdentifiedSessionIfPossible} for an already-logged-in restore,
     * else {@link #startAnonymousSessionIfNeeded}.</li>
     * </ul>
     */
    public static synchronized void setup(Context context) {
        // Either flag stops a second run. After a disabled setup (missing config or dev mode)
        // setupAttempted stays true, so only a test hook reset makes setup run again.
        if (setupSucceeded || setupAttempted) {
            return;
        }

        setupAttempted = true;

        if (!isConfigured()) {
            Log.i(TAG, "Pendo disabled: missing build config — " + describeMissingConfig() + ".");
            return;
        }

        if (isDevMode()) {
            Log.i(TAG, "Pendo disabled in DEV_MODE.");
            return;
        }

        try {
            // Hands the SDK the application context, not the caller's context.
            pendoSdkAdapter.setup(context.getApplicationContext(), getAppKey());
            // Must be set before the session starters below, because both return early unless
            // isEnabled, and isEnabled needs setupSucceeded.
            setupSucceeded = true;
            Log.i(TAG, "Pendo setup succeeded (environment=" + currentEnvironment() + ").");
            // Restoring a logged-in user's identified session takes priority; an anonymous session
            // starts only when that restore does not happen.
            if (!startStoredIdentifiedSessionIfPossible()) {
                startAnonymousSessionIfNeeded();
            }
        } catch (Throwable ex) {
            // Both session starters catch their own errors, so this mostly sees failures from the
            // adapter's setup call. Every flag and ID is cleared so the next setup call starts
            // from scratch.
            setupAttempted = false;
            setupSucceeded = false;
            sessionStarted = false;
            identifiedSessionStarted = false;
            currentVisitorId = null;
            currentAccountId = null;
            Log.e(TAG, String.format("Pendo setup failed: %s", ex.getMessage()));
        }
    }

    /**
     * Guarantees an anonymous Pendo session exists. Safe to call repeatedly —
     * once {@code sessionStarted} is set subsequent calls no-op.
     */
    public static synchronized void ensureAnonymousSession() {
        // setup reaches the private helper directly while it already holds the class lock; this
        // public wrapper adds the lock for outside callers.
        startAnonymousSessionIfNeeded();
    }

    /**
     * Starts an identified session for the authenticated user.
     * A blank or omitted {@code accountNameOverride} defaults to the resolved account name.
     */
    public static synchronized boolean startSession(AuthenticateResult authenticateResult,
            String accountNameOverride) {
        if (!isEnabled() || authenticateResult == null) {
            return false;
        }

        GlobalState globalState = GlobalState.getInstance();
        // Unique IDs come from the login result; when either is blank, the cache lookup is tried
        // with the result's username (or GlobalState's current user name) and org ID.
        SessionIdentity sessionIdentity = resolveSessionIdentity(
                authenticateResult.getUserUniqueId(),
                authenticateResult.getAccountUniqueId(),
                firstNonBlank(authenticateResult.getUserName(), globalState != null ? globalState.getCurrentUserName() : null),
                authenticateResult.getOrgId(),
                "Pendo startSession recovered missing unique IDs from cached user row.");
        if (sessionIdentity == null) {
            Utilities.logError(TAG, "Pendo startSession skipped: missing visitor or account unique ID.", false);
            return false;
        }

        // The metadata is built only once an identity has been resolved, so a skipped session does
        // no extra work.
        Map<String, Object> visitorData = buildVisitorData(authenticateResult);
        Map<String, Object> accountData = buildAccountData(authenticateResult, accountNameOverride);

        try {
            // Unlike ensureIdentifiedSessionForCurrentUser, this does not check whether the same
            // identity is already active, so every call reaches the SDK.
            pendoSdkAdapter.startSession(sessionIdentity.visitorId, sessionIdentity.accountId, visitorData, accountData);
            // State changes only after the SDK returns normally; if startSession throws, the
            // previous session bookkeeping stays as it was.
            sessionStarted = true;
            identifiedSessionStarted = true;
            currentVisitorId = sessionIdentity.visitorId;
            currentAccountId = sessionIdentity.accountId;
            return true;
        } catch (Throwable ex) {
            Utilities.logError(TAG, String.format("Pendo startSession failed: %s", ex.getMessage()));
            return false;
        }
    }

    /**
     * Starts an identified session from the user and account unique IDs stored in
     * {@link GlobalState}, unless that same identified session is already active.
     * Returns false when Pendo is disabled, no user is logged in, either ID is
     * missing, or the underlying startSession fails (which is logged).
     */
    public static synchronized boolean ensureIdentifiedSessionForCurrentUser() {
        if (!isEnabled()) {
            return false;
        }

        GlobalState globalState = GlobalState.getInstance();
        if (globalState == null || !globalState.isLoggedIn()) {
            return false;
        }

        // firstNonBlank trims the stored IDs and maps blanks to null, so the blank check below
        // catches whitespace-only values.
        String visitorId = firstNonBlank(globalState.getCurrentUserUniqueId());
        String accountId = firstNonBlank(globalState.getCurrentAccountUniqueId());
        if (Utilities.stringIsBlank(visitorId) || Utilities.stringIsBlank(accountId)) {
            return false;
        }

        SessionIdentity sessionIdentity = new SessionIdentity(visitorId, accountId);
        // Skips the SDK call when the same identity is already active. For example, a stored
        // visitor " u1 " trims to "u1" and matches a currentVisitorId of "u1".
        if (isCurrentIdentifiedSession(sessionIdentity)) {
            return true;
        }

        // Stored data carries only full_name and environment; the login path in startSession also
        // sends email, role and account name.
        Map<String, Object> visitorData = buildStoredVisitorData(globalState);
        Map<String, Object> accountData = buildStoredAccountData();

        try {
            pendoSdkAdapter.startSession(sessionIdentity.visitorId, sessionIdentity.accountId,
                    visitorData, accountData);
            sessionStarted = true;
            identifiedSessionStarted = true;
            currentVisitorId = sessionIdentity.visitorId;
            currentAccountId = sessionIdentity.accountId;
            return true;
        } catch (Throwable ex) {
            Utilities.logError(TAG, String.format("Pendo ensureIdentifiedSession failed: %s", ex.getMessage()));
            return false;
        }
    }

    /**
     * Tracks a custom event with no metadata.
     */
    public static synchronized void trackEvent(String eventName) {
        // Both overloads are synchronized; the class lock is reentrant, so the nested call does
        // not block.
        trackEvent(eventName, null);
    }

    /**
     * Tracks a custom event; blank names are ignored. The metadata is copied
     * as-is, including null values.
     */
    public static synchronized void trackEvent(String eventName, Map<String, Object> metadata) {
        if (!isEnabled() || Utilities.stringIsBlank(eventName)) {
            return;
        }

        try {
            // Copying into a new HashMap means the adapter never receives the caller's map; a null
            // metadata map becomes an empty one.
            Map<String, Object> payload = metadata != null
                    ? new HashMap<>(metadata)
                    : new HashMap<String, Object>();
            // Leading and trailing spaces are trimmed, so " save " is tracked as "save".
            pendoSdkAdapter.track(eventName.trim(), payload);
        } catch (Throwable ex) {
            Utilities.logError(TAG, String.format("Pendo trackEvent failed: %s", ex.getMessage()));
        }
    }

    /**
     * Tracks a {@code back_pressed} event, tagged with the {@code page} being
     * left when one is given.
     */
    public static synchronized void trackBackPressed(String page) {
        Map<String, Object> metadata = new HashMap<>();
        // A blank page adds no key, and the event is sent with empty metadata.
        if (!Utilities.stringIsBlank(page)) {
            metadata.put("page", page);
        }
        trackEvent("back_pressed", metadata);
    }

    /**
     * Sets the given tag on each bottom navigation item view found by id.
     * No-op when an item is missing from the layout.
     */
    public static void tagNavMenuItems(BottomNavigationView bottomNavView,
                                       java.util.Map<Integer, String> idToTag) {
        if (bottomNavView == null) {
            return;
        }

        // Keys are view IDs looked up under the navigation view; an entry whose view is not found
        // is skipped.
        for (java.util.Map.Entry<Integer, String> entry : idToTag.entrySet()) {
            View item = bottomNavView.findViewById(entry.getKey());
            if (item != null) {
                item.setTag(entry.getValue());
            }
        }
    }

    /**
     * Shows only the page marker matching {@code visibleMarkerIdRes} within
     * {@code root}, hiding every other marker in {@code allMarkerIdRes}, then
     * calls {@link #screenContentChanged()}. No-op if {@code root} is null.
     */
    public static void applyPageMarker(View root, int[] allMarkerIdRes, int visibleMarkerIdRes) {
        if (root == null) {
            return;
        }
        // IDs not found under root are ignored. If visibleMarkerIdRes is not in the array, every
        // marker that is found gets hidden.
        for (int id : allMarkerIdRes) {
            View marker = root.findViewById(id);
            if (marker != null) {
                marker.setVisibility(id == visibleMarkerIdRes ? View.VISIBLE : View.GONE);
            }
        }

        // Marker visibility changes even when Pendo is disabled; only this notification is gated,
        // inside screenContentChanged.
        screenContentChanged();
    }

    /**
     * Notifies Pendo that the visible screen content changed (no-op when the
     * feature is disabled).
     */
    public static synchronized void screenContentChanged() {
        if (!isEnabled()) {
            return;
        }

        try {
            pendoSdkAdapter.screenContentChanged();
        } catch (Throwable ex) {
            Utilities.logError(TAG, String.format("Pendo screenContentChanged failed: %s", ex.getMessage()));
        }
    }

    /**
     * Adds a 24dp {@link View} to {@code dialog}'s content panel (or its decor view)
     * carrying a {@code pendo_page_&lt;pageId&gt;} content description, once per
     * dialog. The marker is aligned bottom-end.
     */
    public static synchronized void tagDialogAsPage(Dialog dialog, String pageId) {
        // Null dialogs, blank page IDs and a disabled manager all return before any view work.
        if (!isEnabled() || dialog == null || Utilities.stringIsBlank(pageId)) {
            return;
        }

        // Only one marker per dialog.
        if (dialogsWithPageMarker.containsKey(dialog)) {
            return;
        }

        try {
            Window window = dialog.getWindow();
            View decorView = window != null ? window.getDecorView() : null;
            // The instanceof test also rejects a null window or decor view.
            if (!(decorView instanceof ViewGroup)) {
                Log.e(TAG, "Pendo tagDialogAsPage: no usable decor view (window=" + window
                        + ", decorView=" + decorView + ") -- marker NOT added.");
                return;
            }

            Context context = decorView.getContext();
            float density = context.getResources().getDisplayMetrics().density;
            int sizePx = (int) (density * DIALOG_PAGE_MARKER_SIZE_DP);

            View marker = new View(context);
            // Keeps the marker away from accessibility services while it still carries the content
            // description that names the page.
            marker.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // A pageId of " settings " produces the description "pendo_page_settings".
            marker.setContentDescription("pendo_page_" + pageId.trim());

            // AppCompat's contentPanel is used as the host only when it is a FrameLayout;
            // otherwise the marker goes on the decor view.
            View addHost = dialog.findViewById(R.id.contentPanel);
            if (!(addHost instanceof FrameLayout)) {
                addHost = decorView;
            }

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(sizePx, sizePx);
            lp.gravity = Gravity.BOTTOM | Gravity.END;
            marker.setLayoutParams(lp);
            ((ViewGroup) addHost).addView(marker);

            // The dialog is recorded only after addView succeeds, so an attempt that throws can be
            // retried on a later call.
            dialogsWithPageMarker.put(dialog, Boolean.TRUE);

            // Called while already holding the class lock; the reentrant lock lets the nested
            // synchronized call proceed.
            screenContentChanged();

        } catch (Throwable ex) {
            Utilities.logError(TAG, String.format("Pendo tagDialogAsPage failed: %s", ex.getMessage()));
        }
    }

    /**
     * Tags a confirmation dialog's BUTTON_POSITIVE / BUTTON_NEGATIVE with the
     * given tags and the dialog with {@code pendo_page_&lt;pageId&gt;}. Null tags
     * are skipped. No-op on null dialog.
     */
    public static synchronized void tagConfirmDialog(AlertDialog dialog, String yesTag, String noTag, String pageId) {
        if (dialog == null) {
            return;
        }
        // getButton can return null, for example before the dialog is shown; applyButtonTag skips
        // null buttons and null tags.
        applyButtonTag(dialog.getButton(AlertDialog.BUTTON_POSITIVE), yesTag);
        applyButtonTag(dialog.getButton(AlertDialog.BUTTON_NEGATIVE), noTag);
        // The button tags are set even when Pendo is disabled; only the page marker depends on
        // tagDialogAsPage's own enabled check.
        tagDialogAsPage(dialog, pageId);
    }

    /**
     * Platform {@link android.app.AlertDialog} variant of
     * {@link #tagConfirmDialog(AlertDialog, String, String, String)}.
     */
    public static synchronized void tagConfirmDialog(android.app.AlertDialog dialog, String yesTag, String noTag, String pageId) {
        if (dialog == null) {
            return;
        }
        applyButtonTag(dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE), yesTag);
        applyButtonTag(dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE), noTag);
        tagDialogAsPage(dialog, pageId);
    }

    /**
     * A null button or a null tag leaves the button as it is; an empty tag string is still
     * applied.
     */
    private static void applyButtonTag(View button, String tag) {
        if (button != null && tag != null) {
            button.setTag(tag);
        }
    }

    /**
     * Ends the current Pendo session and clears session bookkeeping. When the
     * feature is disabled only the bookkeeping is cleared.
     */
    public static synchronized void endSession() {
        // When disabled, only the local bookkeeping is reset and the SDK is not called.
        if (!isEnabled()) {
            sessionStarted = false;
            identifiedSessionStarted = false;
            currentVisitorId = null;
            currentAccountId = null;
            return;
        }

        // Bookkeeping is reset before the SDK call, so it is cleared even if ending throws.
        sessionStarted = false;
        identifiedSessionStarted = false;
        currentVisitorId = null;
        currentAccountId = null;

        try {
            // Failures are logged and not rethrown, so callers such as restartAsAnonymous go on to
            // start the next session.
            pendoSdkAdapter.endSession();
        } catch (Throwable ex) {
            Utilities.logError(TAG, String.format("Pendo endSession failed: %s", ex.getMessage()));
        }
    }

    /**
     * Ends the current session and starts an anonymous one, unless an anonymous
     * session is already active.
     */
    public static synchronized void restartAsAnonymous() {
        // Returns early only when an anonymous session is already active. An identified session,
        // no session, or a disabled manager all go through endSession and then
        // ensureAnonymousSession, which does nothing when disabled.
        if (isEnabled() && sessionStarted && !identifiedSessionStarted) {
            return;
        }
        endSession();
        ensureAnonymousSession();
    }

    /**
     * @return true when both the app key and the scheme ID are non-blank.
     */
    private static boolean isConfigured() {
        return !Utilities.stringIsBlank(getAppKey())
                && !Utilities.stringIsBlank(getSchemeId());
    }

    /**
     * With both values blank this returns "PENDO_APP_KEY is blank; PENDO_SCHEME_ID is blank"; the
     * separator is added only when both parts are present.
     */
    private static String describeMissingConfig() {
        StringBuilder missing = new StringBuilder();
        if (Utilities.stringIsBlank(getAppKey())) {
            missing.append("PENDO_APP_KEY is blank");
        }

        if (Utilities.stringIsBlank(getSchemeId())) {
            if (missing.length() > 0) {
                missing.append("; ");
            }

            missing.append("PENDO_SCHEME_ID is blank");
        }

        return missing.toString();
    }

    /**
     * Master gate for the track/identify/session methods. True only when
     * setup succeeded, the config is present and dev mode is off.
     */
    private static boolean isEnabled() {
        // Config and dev mode are re-read on every call, so a change in the overrides takes effect
        // right away.
        return setupSucceeded && isConfigured() && !isDevMode();
    }

    private static boolean isCurrentIdentifiedSession(SessionIdentity sessionIdentity) {
        // Current IDs are null outside identified sessions, and the equals calls then return
        // false.
        return sessionStarted
                && identifiedSessionStarted
                && sessionIdentity.visitorId.equals(currentVisitorId)
                && sessionIdentity.accountId.equals(currentAccountId);
    }

    private static boolean isDevMode() {
        // A null override counts as dev mode off.
        return devModeOverrideForTest != null ? devModeOverrideForTest : false;
    }

    private static String getAppKey() {
        // Any non-null override wins, even a blank one; a blank override makes isConfigured false
        // and so disables Pendo.
        if (appKeyOverrideForTest != null) {
            return appKeyOverrideForTest;
        }

        return "YOUR_PENDO_APP_KEY";
    }

    private static String getSchemeId() {
        // Same override rule as getAppKey: a non-null override, even a blank one, replaces the
        // built-in value.
        if (schemeIdOverrideForTest != null) {
            return schemeIdOverrideForTest;
        }

        return "YOUR_PENDO_SCHEME_ID";
    }

    /**
     * Blank fields are left out; environment is always present.
     */
    private static Map<String, Object> buildVisitorData(AuthenticateResult authenticateResult) {
        Map<String, Object> visitorData = new HashMap<>();
        putIfNotBlank(visitorData, "email", authenticateResult.getEmail());
        putIfNotBlank(visitorData, "full_name", buildFullName(authenticateResult));
        putIfNotBlank(visitorData, "role", joinRoles(authenticateResult.getRoles()));
        visitorData.put("environment", currentEnvironment());
        return visitorData;
    }

    private static Map<String, Object> buildAccountData(AuthenticateResult authenticateResult, String accountNameOverride) {
        Map<String, Object> accountData = new HashMap<>();
        // A non-blank override wins over the result's account name, and firstNonBlank trims
        // whichever value is used.
        putIfNotBlank(accountData, "name", firstNonBlank(accountNameOverride, authenticateResult.getAccountName()));
        accountData.put("environment", currentEnvironment());
        return accountData;
    }

    private static Map<String, Object> buildStoredVisitorData(GlobalState globalState) {
        Map<String, Object> visitorData = new HashMap<>();
        putIfNotBlank(visitorData, "full_name", globalState.getFullName());
        visitorData.put("environment", currentEnvironment());
        return visitorData;
    }

    private static Map<String, Object> buildStoredAccountData() {
        Map<String, Object> accountData = new HashMap<>();
        accountData.put("environment", currentEnvironment());
        return accountData;
    }

    private static SessionIdentity resolveSessionIdentity(String visitorUniqueId,
                                                          String accountUniqueId,
                                                          String userName,
                                                          String orgId,
                                                          String cachedRecoveryMessage) {
        // Both IDs are trimmed, and blanks become null; the cache is consulted only when at least
        // one of them is missing.
        String resolvedVisitorId = firstNonBlank(visitorUniqueId);
        String resolvedAccountId = firstNonBlank(accountUniqueId);
        if (!Utilities.stringIsBlank(resolvedVisitorId) && !Utilities.stringIsBlank(resolvedAccountId)) {
            return new SessionIdentity(resolvedVisitorId, resolvedAccountId);
        }

        SessionIdentity cachedIdentity = identityCacheLookup.lookup(userName, orgId);
        boolean recoveredFromCache = false;
        if (cachedIdentity != null) {
            // A mismatch counts only when both sides are non-blank and differ. Either mismatch
            // rejects the whole cache entry: given visitor "v1" with a blank account, cache ("v2",
            // "a9") fills nothing and the method returns null, while cache ("v1", "a9") fills the
            // account with "a9".
            boolean visitorMismatch = !Utilities.stringIsBlank(resolvedVisitorId)
                    && !Utilities.stringIsBlank(cachedIdentity.visitorId)
                    && !resolvedVisitorId.equals(cachedIdentity.visitorId);
            boolean accountMismatch = !Utilities.stringIsBlank(resolvedAccountId)
                    && !Utilities.stringIsBlank(cachedIdentity.accountId)
                    && !resolvedAccountId.equals(cachedIdentity.accountId);

            if (!visitorMismatch && !accountMismatch) {
                if (Utilities.stringIsBlank(resolvedVisitorId)
                        && !Utilities.stringIsBlank(cachedIdentity.visitorId)) {
                    resolvedVisitorId = cachedIdentity.visitorId;
                    recoveredFromCache = true;
                }

                if (Utilities.stringIsBlank(resolvedAccountId)
                        && !Utilities.stringIsBlank(cachedIdentity.accountId)) {
                    resolvedAccountId = cachedIdentity.accountId;
                    recoveredFromCache = true;
                }
            }
        }

        // Sends one remote log entry per resolution in which at least one ID came from the cache.
        if (recoveredFromCache && !Utilities.stringIsBlank(cachedRecoveryMessage)) {
            Utilities.logRemote(TAG, cachedRecoveryMessage);
        }

        if (Utilities.stringIsBlank(resolvedVisitorId) || Utilities.stringIsBlank(resolvedAccountId)) {
            return null;
        }

        return new SessionIdentity(resolvedVisitorId, resolvedAccountId);
    }

    /**
     * Called only from setup, before any session exists, so there is no same-identity check here.
     * Unlike ensureIdentifiedSessionForCurrentUser, it logs when a logged-in user has no stored
     * IDs.
     */
    private static boolean startStoredIdentifiedSessionIfPossible() {
        if (!isEnabled()) {
            return false;
        }

        GlobalState globalState = GlobalState.getInstance();
        if (globalState == null || !globalState.isLoggedIn()) {
            return false;
        }

        String visitorId = firstNonBlank(globalState.getCurrentUserUniqueId());
        String accountId = firstNonBlank(globalState.getCurrentAccountUniqueId());
        if (Utilities.stringIsBlank(visitorId) || Utilities.stringIsBlank(accountId)) {
            Utilities.logError(TAG, "Pendo restored session skipped: missing stored visitor or account unique ID.", false);
            return false;
        }

        SessionIdentity sessionIdentity = new SessionIdentity(visitorId, accountId);
        Map<String, Object> visitorData = buildStoredVisitorData(globalState);
        Map<String, Object> accountData = buildStoredAccountData();

        try {
            pendoSdkAdapter.startSession(sessionIdentity.visitorId, sessionIdentity.accountId, visitorData, accountData);
            sessionStarted = true;
            identifiedSessionStarted = true;
            currentVisitorId = sessionIdentity.visitorId;
            currentAccountId = sessionIdentity.accountId;
            return true;
        } catch (Throwable ex) {
            Utilities.logError(TAG, String.format("Pendo restored session failed: %s", ex.getMessage()));
            return false;
        }
    }

    private static void startAnonymousSessionIfNeeded() {
        // Does nothing when any session, anonymous or identified, is already running.
        if (!isEnabled() || sessionStarted) {
            return;
        }

        Map<String, Object> visitorData = new HashMap<>();
        visitorData.put("environment", currentEnvironment());

        try {
            // An empty visitor ID with a null account ID and null account data asks the SDK for an
            // anonymous session; only environment is sent as visitor data.
            pendoSdkAdapter.startSession("", null, visitorData, null);
            sessionStarted = true;
            // Clears any identity left over, so isCurrentIdentifiedSession returns false while the
            // session is anonymous.
            identifiedSessionStarted = false;
            currentVisitorId = null;
            currentAccountId = null;
        } catch (Throwable ex) {
            Utilities.logError(TAG, String.format("Pendo anonymous session failed: %s", ex.getMessage()));
        }
    }

    private static String buildFullName(AuthenticateResult authenticateResult) {
        String firstName = authenticateResult.getFirstName();
        String lastName = authenticateResult.getLastName();
        // Both names must be non-blank: "Ann " and " Lee" give "Ann Lee". Otherwise GlobalState's
        // full name is used, and putIfNotBlank drops it if it is blank.
        if (!Utilities.stringIsBlank(firstName) && !Utilities.stringIsBlank(lastName)) {
            return String.format("%s %s", firstName.trim(), lastName.trim());
        }

        return GlobalState.getInstance() != null
                ? GlobalState.getInstance().getFullName()
                : null;
    }

    /**
     * Blank roles are skipped and the rest are trimmed: [" admin", "", "editor "] gives
     * "admin,editor". A list with only blank roles gives null, so no role key is sent.
     */
    private static String joinRoles(List<String> roles) {
        if (roles == null || roles.isEmpty()) {
            return null;
        }

        StringBuilder joinedRoles = new StringBuilder();
        for (String role : roles) {
            if (Utilities.stringIsBlank(role)) {
                continue;
            }

            if (joinedRoles.length() > 0) {
                joinedRoles.append(',');
            }

            joinedRoles.append(role.trim());
        }

        return joinedRoles.length() > 0 ? joinedRoles.toString() : null;
    }

    /**
     * Returns the first non-blank candidate, trimmed: (null, "  ", " x ") gives "x". If all
     * candidates are blank, or the array is null, it returns null.
     */
    private static String firstNonBlank(String... candidates) {
        if (candidates == null) {
            return null;
        }

        for (String candidate : candidates) {
            if (!Utilities.stringIsBlank(candidate)) {
                return candidate.trim();
            }
        }

        return null;
    }

    private static void putIfNotBlank(Map<String, Object> data, String key, String value) {
        if (!Utilities.stringIsBlank(value)) {
            data.put(key, value);
        }
    }

    private static String currentEnvironment() {
        if (isDevMode()) {
            return "dev";
        }

        GlobalState globalState = GlobalState.getInstance();
        // The first non-blank of the production, portal and SSO admin URLs decides the region;
        // with none, or no host, the result is "prod".
        String url = firstNonBlank(
                globalState != null ? globalState.getProdUrl() : null,
                globalState != null ? globalState.getPortalBaseUrl() : null,
                globalState != null ? globalState.getSsoAdminPortalBaseUrl() : null);

        String host = extractHost(url);
        if (Utilities.stringIsBlank(host)) {
            return "prod";
        }

        String normalizedHost = host.toLowerCase(Locale.US);
        // The checks run in order eu, uk, au, so a host matching more than one region gets the
        // first. A host starting with "uk." gives "prod-uk".
        if (normalizedHost.startsWith("eu.") || normalizedHost.contains("-eu")) {
            return "prod-eu";
        }

        if (normalizedHost.startsWith("uk.") || normalizedHost.contains("-uk")) {
            return "prod-uk";
        }

        if (normalizedHost.startsWith("au.") || normalizedHost.contains("-au")) {
            return "prod-australia";
        }

        return "prod";
    }

    /**
     * The URL first goes through Utilities.extractHttpsBaseUrl, and that result is parsed. Blank
     * results or parse errors give null, which currentEnvironment maps to "prod".
     */
    private static String extractHost(String url) {
        if (Utilities.stringIsBlank(url)) {
            return null;
        }

        String normalizedUrl = Utilities.extractHttpsBaseUrl(url);
        if (Utilities.stringIsBlank(normalizedUrl)) {
            return null;
        }

        try {
            return Uri.parse(normalizedUrl).getHost();
        } catch (Throwable ignored) {
            return null;
        }
    }

    static synchronized void setPendoSdkAdapterForTest(PendoSdkAdapter adapter) {
        // Passing null restores the default SDK adapter.
        pendoSdkAdapter = adapter != null ? adapter : DEFAULT_PENDO_SDK_ADAPTER;
    }

    static synchronized void setIdentityCacheLookupForTest(IdentityCacheLookup lookup) {
        // Passing null restores the default cache lookup.
        identityCacheLookup = lookup != null ? lookup : DEFAULT_IDENTITY_CACHE_LOOKUP;
    }

    /**
     * Changing config clears setup and session flags so the next setup call runs again; the
     * adapter, lookup and tagged-dialog map are kept.
     */
    static synchronized void setConfigOverrideForTest(String appKey, String schemeId) {
        appKeyOverrideForTest = appKey;
        schemeIdOverrideForTest = schemeId;
        setupAttempted = false;
        setupSucceeded = false;
        sessionStarted = false;
        identifiedSessionStarted = false;
        currentVisitorId = null;
        currentAccountId = null;
    }

    /**
     * Clears the same flags as setConfigOverrideForTest, so a dev-mode change takes effect on the
     * next setup call.
     */
    static synchronized void setDevModeOverrideForTest(Boolean value) {
        devModeOverrideForTest = value;
        setupAttempted = false;
        setupSucceeded = false;
        sessionStarted = false;
        identifiedSessionStarted = false;
        currentVisitorId = null;
        currentAccountId = null;
    }

    /**
     * Restores every static field except the tagged-dialog map, which keeps its entries until
     * their dialogs are collected.
     */
    static synchronized void resetForTest() {
        setupAttempted = false;
        setupSucceeded = false;
        sessionStarted = false;
        identifiedSessionStarted = false;
        currentVisitorId = null;
        currentAccountId = null;
        pendoSdkAdapter = DEFAULT_PENDO_SDK_ADAPTER;
        identityCacheLookup = DEFAULT_IDENTITY_CACHE_LOOKUP;
        appKeyOverrideForTest = null;
        schemeIdOverrideForTest = null;
        devModeOverrideForTest = null;
    }
}
