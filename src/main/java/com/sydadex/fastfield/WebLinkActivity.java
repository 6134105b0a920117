/*
 * Shows a single link passed in the launching intent's "url" extra inside a full-screen WebView
 * with a close button. onCreate inflates the layout, pads it for the system bars and display
 * cutout, and shows a loading dialog. It then picks one of four outcomes: an inline error page
 * when the link is blank, another when there is no network, an image embedded in a small HTML
 * page, or a normal page load. The progress dialog field is shared by onCreate, the page-finished
 * callback and onDestroy, and each of them dismisses it.
 */
package com.sydadex.fastfield;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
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

import com.sydadex.fastfield.utility.Utilities;

import org.owasp.encoder.Encode;

public class WebLinkActivity extends AppCompatActivity {
    private static final String TAG = "WebLinkActivity";

    private String mUrl;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // enable edge to edge
        WindowCompat.enableEdgeToEdge(getWindow());

        // RESULT_OK is the default result, so leaving by the back key reports OK; only the close
        // button replaces it with RESULT_CANCELED.
        setResult(Activity.RESULT_OK, null);

        // retrieve bundle
        Bundle bundle = getIntent().getExtras();

        // get bundle data
        if (bundle != null) {
            mUrl = bundle.getString("url");
        }

        // hide the title bar
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        // inflate WebView
        try {
            // The title feature has to be requested before the content view is set, which is why
            // it comes just above this call.
            setContentView(R.layout.activity_weblink);
        } catch (Exception anyException) {
            // exception details to console and analytics
            String eventDescription = "WebLinkActivity - WebView inflate failed";
            Utilities.logException(anyException, eventDescription);
            Toast.makeText(this, R.string.webview_inflate_error_generic, Toast.LENGTH_LONG).show();
            finish();
            // After finish() the rest of onCreate must not run, because every findViewById below
            // would return null on a layout that was never inflated.
            return; // should prevent subsequent null pointer exceptions
        }

        Button closeButton = findViewById(R.id.closeWebLink);
        closeButton.setOnClickListener(this::onCloseWebLinkClick);
        closeButton.setTextColor(Color.WHITE);

        WebView weblinkViewer = findViewById(R.id.weblinkViewer);

        // below api 26 set a black navigation bar color
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            // apply black navigation color
            getWindow().setNavigationBarColor(Color.BLACK);
        }
        else { // api >= 26 O
            // apply transparent navigation color
            getWindow().setNavigationBarColor(Color.TRANSPARENT);

            // then make the navigation bar 'icons' light by adding SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR to the navigation bar visibility flags
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        // account for system bar insets (keeps content from appearing under edge to edge bars)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.webLinkLayout), (v, windowInsets) -> {
            // Asking for system bars and cutout together gives, for each side, the larger of the
            // two insets, so the layout clears both the bars and a notch.
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            // Returning CONSUMED stops the insets from being passed on to the child views, so the
            // WebView and button are not padded a second time.
            return WindowInsetsCompat.CONSUMED;
        });

        // create and show a progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading_dot_dot_dot));
        progressDialog.show();

        // make sure we have a url
        if (Utilities.stringIsBlank(mUrl)) {
            String weblinkErrorHtml = String.format("<head><style type='text/css'>body{margin:auto auto;text-align:center;vertical-align: middle;} </style></head><body>%s</body>", getString(R.string.weblink_missing_error));
            weblinkViewer.loadData(weblinkErrorHtml, "text/html", "utf-8");
            if (progressDialog != null) {
                // remove 'loading...' progress dialog
                progressDialog.dismiss();
            }
            return;
        }

        // make sure the network is available
        if (!Utilities.isNetworkAvailable()) {
            String weblinkErrorHtml = String.format("<head><style type='text/css'>body{margin:auto auto;text-align:center;vertical-align: middle;} </style></head><body>%s</body>", getString(R.string.weblink_not_connected_error));
            weblinkViewer.loadData(weblinkErrorHtml, "text/html", "utf-8");
            if (progressDialog != null) {
                // remove 'loading...' progress dialog
                progressDialog.dismiss();
            }
            return;
        }

        // add the required prefix when the url does not start with http:// or https://
        if (!mUrl.toLowerCase().startsWith("http://") && !mUrl.toLowerCase().startsWith("https://")) {
            mUrl = String.format("http://%s", mUrl);
        }

        // images are shown inline, everything else is loaded as a page
        if(Utilities.isImage(mUrl)){
            String html = "<html><body><img src=\"%s\" width=\"100%%\"/></body></html>";
            // Encode.forHtmlAttribute escapes the link before it goes inside the quoted src
            // attribute, so a quote in the link cannot end the attribute early. The "%%" in the
            // template is needed so that String.format outputs a literal "100%".
            weblinkViewer.loadData(String.format(html, Encode.forHtmlAttribute(mUrl)), "text/html", null);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } else {
            // The page is only granted geolocation through this prompt. The second argument of
            // invoke grants or denies access, and false for the third means the choice is not
            // remembered.
            weblinkViewer.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    // the page gets the location only when the user allows it
                    new AlertDialog.Builder(WebLinkActivity.this)
                            .setMessage(getString(R.string.weblink_location_prompt, origin))
                            .setPositiveButton(R.string.yes, (dialog, which) -> callback.invoke(origin, true, false))
                            .setNegativeButton(R.string.no, (dialog, which) -> callback.invoke(origin, false, false))
                            .setOnCancelListener(dialog -> callback.invoke(origin, false, false))
                            .show();
                }
            });
            weblinkViewer.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Each link the user follows is loaded in this same view. Returning true
                    // reports that the navigation has already been handled, so it is not passed on
                    // to another app.
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // This callback can fire after the activity has begun finishing. Dismissing
                    // only while the activity is alive and the dialog is showing avoids touching a
                    // window that is already gone.
                    if (!isFinishing() && !isDestroyed() && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });

            // These settings give remote pages script support and storage. They take effect for
            // the loadUrl call below because they are applied before it.
            weblinkViewer.getSettings().setJavaScriptEnabled(true);
            weblinkViewer.getSettings().setDatabaseEnabled(true);
            weblinkViewer.getSettings().setDomStorageEnabled(true);
            weblinkViewer.loadUrl(mUrl);
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when its activity is destroyed would leak its window. This covers
        // the case where the user closes the view before any page finished loading.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**************************************************
     * Click Listeners
     **************************************************/

    /***************
     * Close WebLink
     ***************/
    private void onCloseWebLinkClick(View view) {
        String eventDescription = "onCloseWebLinkClick - Close WebLink Full Screen";
        Utilities.logInfo(TAG, eventDescription);
        // Overrides the RESULT_OK set in onCreate so that the caller can tell an explicit close
        // apart from other exits.
        setResult(Activity.RESULT_CANCELED, null);
        finish();
    }
}
