package com.sydadex.fastfield;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown when an anonymous dispatch form is left: extra "Status" is "Save" when the form was only
 * saved on the device and "Success" when it was submitted. There is no library to go back to, so
 * back closes the app's task.
 */
public class AnonymousDispatchCompleteActivity extends AppCompatActivity {

    public static final String STATUS = "Status";
    public static final String STATUS_SAVE = "Save";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anonymous_dispatch_complete);

        String status = getIntent().getStringExtra(STATUS);
        TextView statusText = findViewById(R.id.txt_anon_dispatch_status);
        statusText.setText(STATUS_SAVE.equals(status) ? R.string.anon_dispatch_form_saved : R.string.anon_dispatch_form_submitted);
    }

    @Override
    public void onBackPressed() {
        finishAffinity();
    }
}
