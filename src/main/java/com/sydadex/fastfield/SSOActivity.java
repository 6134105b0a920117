/*
 * Runs a single sign-on login in a WebView and reports the outcome through the result code:
 * RESULT_OK once a user name is read from a cookie, RESULT_CANCELED on cancel, reset, back or
 * error, and RESULT_OFFLINE when the user chooses to work offline. GlobalState's SSO-in-progress
 * flag is set on start, and the cancel, reset, back and error paths clear it. Each navigation
 * passes through shouldOverrideUrlLoading. When the URL contains one of the portal or return base
 * URLs, the "__ff" cookie for that URL becomes the current user name. The start URL comes from
 * preferences, falls back to the app default, or is a bundled no-connection page when the device
 * is offline.
 */
package com.sydadex.fastfield;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

public class SSOActivity extends AppCompatActivity {

    /**
     * Custom result code the caller receives after the user chooses to work offline.
     */
    public static final int RESULT_OFFLINE = 22222;

    private final static String TAG = "SSOActivity";

    /**
     * Created on the main thread in field initialisation, so the delayed task that enables the
     * offline button runs on the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.enableEdgeToEdge(getWindow());

        GlobalState globalState = GlobalState.getInstance();
        // RESULT_CANCELED is set first, so backing out reports no login. The cookie success path
        // sets RESULT_OK before finishing.
        setResult(RESULT_CANCELED, null);
        // Must be requested before setContentView; the window feature cannot be changed after the
        // content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        // The layout contains the WebView, so inflation can fail when the system WebView is
        // unavailable. The activity then exits without starting a login.
        try {
            setContentView(R.layout.activity_sso);
        }catch (Exception ex){
            Utilities.logException(ex, "SSOActivity - WebView inflate failed");
            Toast.makeText(this, R.string.webview_inflate_error, Toast.LENGTH_LONG).show();
            globalState.setSsoLoginInProgress(false);
            setResult(RESULT_CANCELED, null);
            finish();
            return;
        }

        View contentView = findViewById(R.id.layout_sso_activity_webview);
        // The WebView takes the top and side insets and the button bar takes the bottom and side
        // insets, so each edge is padded only once.
        ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(insets.left, insets.top, insets.right, 0); // No ime
            return WindowInsetsCompat.CONSUMED;
        });

        View contentViewBottom = findViewById(R.id.button_layout);
        ViewCompat.setOnApplyWindowInsetsListener(contentViewBottom, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(insets.left, 0, insets.right, insets.bottom); // No top
            return WindowInsetsCompat.CONSUMED;
        });

        // Transparent nav bar with light nav bar icons from sdk 26; black nav bar below
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        // Cookies are cleared only on the first start after the flag is set; resetting the flag
        // keeps later launches from clearing them again.
        if(globalState.isClearCookies()) {
            clearCookies();
            globalState.setClearCookies(false);
        }
        globalState.setSsoLoginInProgress(true);

        Button cancelSSOButton = (Button)findViewById(R.id.cancelSSO);
        cancelSSOButton.setOnClickListener(this::onCancelSSOClick);
        cancelSSOButton.setTextColor(-1);

        Button resetSSOButton = (Button)findViewById(R.id.resetSSO);
        resetSSOButton.setOnClickListener(this::onResetSSOClick);
        resetSSOButton.setTextColor(-1);

        SharedPreferences preferences = globalState.getSharedPreferences();
        final Button btnOffline = (Button)findViewById(R.id.workofflineSSO);
        btnOffline.setOnClickListener(this::onWorkofflineSSOClick);
        // The offline option appears only when a user name is already stored. It stays disabled
        // for 5500 ms, giving the login page time to start.
        if(!Utilities.stringIsBlank(globalState.getCurrentUserName())){
            btnOffline.setTextColor(-1);
            btnOffline.setEnabled(false);
            btnOffline.setVisibility(View.VISIBLE);

            // After 5.5 secs, enable offline button
            handler.postDelayed(() -> btnOffline.setEnabled(true), 5500);
        }else{
            btnOffline.setVisibility(View.GONE);
        }

        final WebView webView = findViewById(R.id.ssoViewer);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.setWebViewClient(new WebViewClient() {

            // SSL errors are never proceeded
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                try {

                    // Any navigation means the page is reachable, so the offline option is hidden.
                    btnOffline.setVisibility(View.GONE);

                    // A null URL becomes an empty string, which matches none of the fixed
                    // prefixes.
                    String idpReturnRequestUrl = request.getUrl() != null ? request.getUrl().toString() : "";
                    String portalBaseUrl;
                    String ssoAppDefaultReturnUrl; // SSO "return to app" url
                    String ssoAdminPortalBaseUrl;
                    GlobalState globalState = GlobalState.getInstance();
                    ssoAppDefaultReturnUrl = globalState.getAppDefaultSsoReturnUrl();
                    portalBaseUrl = GatekeeperApiClient.getBaseUrl();
                    ssoAdminPortalBaseUrl = globalState.getSsoAdminPortalBaseUrl();

                    Utilities.logInfo(TAG, String.format("shouldOverrideUrlLoading - match iteration - idpReturnRequestUrl (truncated): %s...; ssoAppDefaultReturnUrl (blank unless defined in strings.xml): %s; portalBaseUrl: %s; ssoAdminPortalBaseUrl: %s",
                                            Utilities.subStringIfExists(idpReturnRequestUrl, "?", 50), ssoAppDefaultReturnUrl, portalBaseUrl, ssoAdminPortalBaseUrl));

                    // Blank configured URLs are skipped because contains("") is always true and
                    // would accept any page.
                    if ((!Utilities.stringIsBlank(portalBaseUrl) && idpReturnRequestUrl.contains(portalBaseUrl)) ||
                            idpReturnRequestUrl.contains("https://manage.formsvendor.example/") ||
                            idpReturnRequestUrl.contains("https://portal.formsvendor.example/") ||
                            idpReturnRequestUrl.contains("https://forms-dev.webhost.example/") ||
                            idpReturnRequestUrl.contains("https://dev-portal.appvendor.example/") ||
                            (!Utilities.stringIsBlank(ssoAdminPortalBaseUrl) && idpReturnRequestUrl.contains(ssoAdminPortalBaseUrl)) ||
                            (!Utilities.stringIsBlank(ssoAppDefaultReturnUrl) && idpReturnRequestUrl.contains(ssoAppDefaultReturnUrl))){

                        CookieManager cookieManager = CookieManager.getInstance();
                        // The session cookie may be set by a different domain than the page, so
                        // third-party cookies are accepted before reading.
                        cookieManager.setAcceptThirdPartyCookies(view, true);
                        // getCookie can return null when no cookies exist for the URL;
                        // getCookieValue then gives null and no login is recorded.
                        String cookies = cookieManager.getCookie(idpReturnRequestUrl);

                        globalState.setCurrentUserName(getCookieValue("__ff", cookies));

                        // Login is complete only once the __ff cookie gives a user name
                        if(!Utilities.stringIsBlank(globalState.getCurrentUserName())) {
                            Utilities.logInfo(TAG, "shouldOverrideUrlLoading - currentUserName populated. Finishing SSOActivity.");
                            setResult(RESULT_OK, null);
                            finish();
                            return true;
                        }
                    }

                }catch(Exception e){
                    String errorMsg = String.format("onCreate(), shouldOverrideUrlLoading() Error: %s", e.getMessage());
                    Utilities.logException(e, errorMsg);
                    Utilities.logError(TAG, errorMsg);

                    globalState.setCurrentUserName("");
                    globalState.setCurrentPassword("");
                    setResult(RESULT_CANCELED, null);
                    globalState.setSsoLoginInProgress(false);
                    finish();
                }

                Utilities.logInfo(TAG, "shouldOverrideUrlLoading - Complete, returning false. No URL match for current iteration, cookie not retrieved.");

                // Returning false lets the WebView load the URL itself.
                return false;
            }

        });

        String ssoUrl = preferences.getString("ssoUrl", null);
        String appDefaultSingleSignOnUrl = GlobalState.getInstance().getAppDefaultSingleSignOnUrl();
        Utilities.logInfo(TAG, String.format("onCreate - prefsSsoUrl: %s; app-configuredSsoUrl: %s", ssoUrl, appDefaultSingleSignOnUrl));

        // Without connectivity, a local asset is shown, and the offline button is forced visible
        // as the only way to leave.
        if(!Utilities.deviceHasConnectivity()){
            btnOffline.setVisibility(View.VISIBLE); // Only visible so user can acknowledge and exit
            Utilities.logInfo(TAG, "onCreate - No Connectivity. Showing No-Connection Error in webView.");
            ssoUrl = "file:///android_asset/no_connection.html";
        }else{
            if(Utilities.stringIsBlank(ssoUrl)){
                Utilities.logInfo(TAG, "onCreate - prefsSsoUrl empty. Using app-configured SingleSignOnUrl.");
                ssoUrl = appDefaultSingleSignOnUrl;
            }
        }

        // A load failure is logged and the flag cleared, but the activity stays open, so the user
        // can still cancel.
        try {
            Utilities.logInfo(TAG, String.format("ssoUrl (truncated) at webView.loadUrl: %s...", Utilities.subStringIfExists(ssoUrl, "?", 50)));
            webView.loadUrl(ssoUrl);
        }catch(Exception e){
            String errorMsg = String.format("onCreate(), webView.loadUrl(ssoUrl) Error: %s", e.getMessage());
            Utilities.logException(e, errorMsg);
            Utilities.logError(TAG, errorMsg);

            globalState.setSsoLoginInProgress(false);
        }
    }

    /*
     * Parse a cookies String for a key and return the value
     */
    private String getCookieValue(String fieldName, final String cookies) {

        // An absent cookie and a missing key both give null, and callers treat this like a blank
        // user name.
        if (cookies == null) {
            return null;
        }

        final String delims = "=";
        final String semicolon = ";";
        // Returns everything after the '=' of the cookie named fieldName. For "a=1; __ff=bob"
        // with "__ff" this gives "bob"; for "__ff=x=y" it gives "x=y". Null cookies give null.
        for (String cookie : cookies.split("[" + semicolon + "]")) {
            // Cookie strings separate entries with "; ", so each entry is trimmed before matching
            // its prefix.
            String trimmed = cookie.trim();
            // Including '=' in the prefix stops a longer name such as "__ffx" from matching. If
            // the key appears twice, the first occurrence wins.
            if (trimmed.startsWith(fieldName + delims)) {
                return trimmed.substring(fieldName.length() + delims.length());

            }
        }

        return null;
    }

    /**
     * Failures are only logged, so a cookie error does not stop onCreate or the reset flow.
     */
    private void clearCookies(){
        try {
            CookieManager.getInstance().removeAllCookie();
        }catch(Exception e){
            String errorMsg = String.format("clearCookies - Error: %s", e.getMessage());
            Utilities.logException(e, errorMsg);
            Utilities.logError(TAG, errorMsg);
        }
    }

    /**
     * RESULT_CANCELED is set again, although onCreate already set it, so this exit reports no
     * login whatever happened before.
     */
    private void onCancelSSOClick(View view2){
        Utilities.logInfo(TAG, "onCancelSSOClick - Cancel SSO click");
        setResult(RESULT_CANCELED, null);
        GlobalState.getInstance().setSsoLoginInProgress(false);
        finish();
    }

    /**
     * The RESULT_CANCELED set in onCreate stays in effect, so backing out reports no login.
     */
    @Override
    public void onBackPressed() {
        GlobalState.getInstance().setSsoLoginInProgress(false);
        super.onBackPressed();
    }

    /**
     * Wipes cookies and the stored SSO settings, so the next SSO start uses the app default URL
     * unless the preference is set again.
     */
    private void onResetSSOClick(View view2){
        Utilities.logInfo(TAG, "onResetSSOClick - Reset SSO click");
        setResult(RESULT_CANCELED, null);
        clearCookies();
        Utilities.resetSso();
        GlobalState.getInstance().setSsoLoginInProgress(false);
        finish();
    }

    /**
     * The offline result is set before the dialog opens, but the activity finishes only when OK is
     * pressed.
     */
    public void onWorkofflineSSOClick(View view2){

        Utilities.logInfo(TAG, "onWorkofflineSSOClick - Work Offline SSO click");
        setResult(SSOActivity.RESULT_OFFLINE, null);
        GlobalState.getInstance().setWorkOffline(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.working_offline);
        builder.setMessage(R.string.work_offline_message);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> finish());
        builder.show();
    }
}
