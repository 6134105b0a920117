/*
 * Shows a web page or an image inside the form: a label, a placeholder text and a WebView sized to
 * a share of the screen height. initialize inflates the layout, assigns per-field view ids, sets
 * up touch handling and fixes the WebView height; render then picks the url from the field value
 * or its default and loads it. A blank url or no network loads a short inline error page instead.
 * Image urls are wrapped in an img tag, while other urls load directly with JavaScript on and link
 * taps kept inside the WebView. The filter variant of render stores the filter as the field value
 * before rendering.
 */
package com.sydadex.fastfield.fields;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import org.owasp.encoder.Encode;

//
//  WebLinkEmbedded.java
//
//  This Form field displays a WebView "field_web_link_embedded"
//  The class has the following interfaces:
//      (1) FieldRefreshListener
//      (2) FieldRefreshFilterListener
//      (3) FieldRuleListener
//      (4) FieldLayoutCommon
//  Item Properties include:
//      "webview_web_link_embedded", "txt_webLinkEmbeddedValue", "txt_field_description"

@SuppressLint("ViewConstructor")
public class WebLinkEmbedded extends ConstraintLayout implements FieldRefreshListener, FieldRefreshFilterListener, FieldRuleListener, FieldLayoutCommon
{
    // MARK: Member Variables
    private Context mContext;
    private Field mField;
    private Section mContainingSection;
    private TextView mTxtName;
    private TextView mTxtWebLinkValue;
    /**
     * Unlike the two text views, the WebView keeps its layout id.
     */
    private WebView mWebView;

    // MARK: Constructors/Initializers

    public WebLinkEmbedded(Activity activity, Section theContainingSection, Field field)
    {
        super(activity);

        mContext = activity;
        mContainingSection = theContainingSection;
        mField = field;

        this.initialize();
        this.render(mField);
    }

    // Minimal constructor; does not inflate the field layout.
    public WebLinkEmbedded(Context context)
    {
        super(context);
    }

    private void initialize()
    {
        LayoutInflater inflater =  (LayoutInflater) this.mContext.getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
        // If inflating throws, the error is logged and initialize returns early, leaving the view
        // fields unset.
        try {
            inflater.inflate(R.layout.field_web_link_embedded, this);
        } catch (Exception e) {
            Utilities.logException(e, "WebLinkEmbedded - WebView inflate failed");
            return;
        }

        mTxtName = findViewById(R.id.txt_field_description);
        mTxtWebLinkValue = findViewById(R.id.txt_webLinkEmbeddedValue);
        mWebView = findViewById(R.id.webview_web_link_embedded);
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Asking the parent not to intercept lets the WebView scroll its own content
                // inside a scrolling form; returning false leaves the event to the WebView's
                // normal handling.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        MaterialButton btnTaskLaunch = findViewById(R.id.btn_task_launch);

        mTxtName.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "txt_field_description"));
        mTxtWebLinkValue.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "txt_webLinkEmbeddedValue"));
        btnTaskLaunch.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "btn_task_launch"));
        btnTaskLaunch.setTag("taskButton");

        // Constraints
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mTxtWebLinkValue, mTxtName);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mTxtWebLinkValue, btnTaskLaunch);
        FieldUtils.constrainStartOfSourceViewToStartOfParentView(mTxtWebLinkValue);
        FieldUtils.constrainEndOfSourceViewToEndOfParentView(mTxtWebLinkValue);

        /* Set the height for the WebView. Use any explicitly set max height (percent of screen). If none defined use a third of the screen */
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The screen height is converted to dp. Example: 2400 px at density 3.0 gives 800. A max
        // height of 50 gives 800 × 0.50 = 400 dp; with no max height, 800 × 0.33 gives 264 dp.
        // The layout height is in pixels, so the dp value is multiplied by the density again.
        float dpHeight = metrics.heightPixels / metrics.density;
        // A max height of zero or less falls to the one-third default.
        if (mField.getMaxHeight() > 0) {
            double heightScale = mField.getMaxHeight() / 100.0;
            mWebView.getLayoutParams().height = (int)(dpHeight * heightScale * metrics.density);
        }
        else {
            mWebView.getLayoutParams().height = (int)(dpHeight * 0.33 * metrics.density);
        }
        // requestLayout applies the height that was changed directly on the existing layout
        // params.
        mWebView.requestLayout();
    }

    // MARK: FieldRefreshFilterListener
    public void render(Field theField, String filter) {
        // The filter replaces the stored value, so the filter string becomes the url that render
        // loads.
        theField.setValue(filter);
        this.render(theField);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void render(Field field)
    {
        mField = field;

        String url;
        // A non-blank value wins over the default, and the empty string is the last fallback,
        // which leads to the error page below.
        if (!Utilities.stringIsBlank((String) field.getValue())) {
            url = (String) field.getValue();
        }
        else if (!Utilities.stringIsBlank(mField.getDefaultValue())) {
            url = field.getDefaultValue();
            // Storing the default as the value means a later render takes the first branch with
            // the same url.
            field.setValue(field.getDefaultValue());   // Store the default as the field value
        }
        else {
            url = "";
        }

        if (!Utilities.stringIsBlank(mField.getFieldName())) {
            mTxtName.setText(mField.getFieldName());
        }

        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            this.setBackgroundColor(Color.parseColor(mField.getBgColor()));
        }
        else {
            this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mTxtName.setTextColor(Color.parseColor(mField.getFontColor()));
            mTxtWebLinkValue.setTextColor(Color.parseColor(mField.getFontColor()));
        }
        else {
            mTxtName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mTxtWebLinkValue.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }

        if (mField.getLabelHidden()) {
            // With tasks enabled the hidden label keeps its space (INVISIBLE) instead of
            // collapsing (GONE).
            if (!GlobalState.getInstance().isTasksEnabled()) {
                mTxtName.setVisibility(View.GONE);
            }
            else {
                mTxtName.setVisibility(View.INVISIBLE);
            }
        }

        if (Utilities.stringIsBlank(url)) {
            // On both error paths the page is inline HTML, and the placeholder text and WebView
            // visibility are left as they were.
            mWebView.loadData("<head><style type='text/css'>body{margin:auto auto;text-align:center;} </style></head><body>(Error: A Web Link is Missing or Invalid)</body>", "text/html", "utf-8");
        }
        else if(!Utilities.isNetworkAvailable()) {
            mWebView.loadData("<head><style type='text/css'>body{margin:auto auto;text-align:center;} </style></head><body>(Error Displaying Web Link: Not Connected)</body>", "text/html", "utf-8");
        }
        else {
            // Only the loading path makes the WebView visible and sets the placeholder text.
            mWebView.setVisibility(View.VISIBLE);
            mTxtWebLinkValue.setText(mField.getPlaceholderText());
            if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
                url = "http://" + url;
            }

            if(Utilities.isImage(url)) {
                // Image URLs are shown embedded in a small HTML page at full width
                String imageOnlyHtml = "<html><body><img src=\"" + Encode.forHtmlAttribute(url) + "\" width=\"100%\"/></body></html>";
                // The image is scaled to the WebView's width by the width attribute rather than
                // shown at its own size.
                mWebView.loadData(imageOnlyHtml, "text/html", null);
            }
            else {
                // Other URLs are loaded directly, keeping navigation inside the WebView
                mWebView.setWebChromeClient(new WebChromeClient());
                // The client is replaced on each render that loads a page url.
                mWebView.setWebViewClient(new WebViewClient() {
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // The url here is the link being followed, not the field's url; loading it
                        // in this view and returning true keeps navigation inside the WebView.
                        view.loadUrl(url);
                        return true;
                    }
                });
                // JavaScript is switched on only for page urls; image urls and error pages take
                // the other branches.
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.loadUrl(url);
            }
        }
    }

    // MARK: FieldRuleListener
    public void clearValue(){
    }

    public void setEnabled(Boolean enabled) {
        // Both the WebView and the label take the same enabled state.
        mWebView.setEnabled(enabled);
        mTxtName.setEnabled(enabled);
    }

    // MARK: FieldLayoutCommon
    public String getFieldKey()
    {
        // The field is null when the view was built through the minimal constructor.
        if (mField != null) {
            return mField.getFieldKey();
        }

        return null;
    }

    public Section getContainingSection()
    {
        return mContainingSection;
    }
}
