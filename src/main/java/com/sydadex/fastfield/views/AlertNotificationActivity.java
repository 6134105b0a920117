/*
 * Shows a non-cancelable AlertDialog whose title, message and buttons come from the launching
 * intent's extras, with the "type" extra choosing the variant. For "dispatch_notification" and
 * "form_already_open", the chosen button writes launch values into the GlobalState singleton and
 * then reopens LibraryListActivity with FLAG_ACTIVITY_CLEAR_TOP. Every button finishes this
 * activity, so it lives only as long as the prompt.
 */
package com.sydadex.fastfield.views;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.LibraryListActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.utility.GlobalState;

/**
 * Displays an alert prompt built from the message, type and title passed in the launching intent.
 */
public class AlertNotificationActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null)
        {
            String message            = intent.getStringExtra("message");
            String type               = intent.getStringExtra("type");
                   // A null type becomes "" because switching on a null String throws
                   // NullPointerException; a missing type therefore falls through to the default
                   // OK prompt.
                   type               = type != null ? type : "";
            String title              = intent.getStringExtra("title");
            String dispatchRecipientId = intent.getStringExtra("dispatchRecipientId");

            switch (type)
            {
                case "dispatch_notification":
                    {
                        // setCancelable(false) stops back presses and outside taps from dismissing
                        // the dialog, so it can only close through a button that calls finish.
                        new AlertDialog.Builder(this).setCancelable(false).setTitle(title).setMessage(message).setPositiveButton(R.string.yes_uc, (dialog, id) ->
                        {
                            GlobalState globalState = GlobalState.getInstance();
                            // The dispatch flag and recipient token are written before
                            // startActivity, so they are already set in GlobalState when
                            // LibraryListActivity is launched.
                            globalState.setDispatchLaunch(true);
                            globalState.setLaunchToken(dispatchRecipientId);

                            Intent newIntent = new Intent();
                            newIntent.setClass(AlertNotificationActivity.this, LibraryListActivity.class);
                            // With CLEAR_TOP, an existing LibraryListActivity in the task is
                            // brought forward and the activities above it are removed.
                            newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(newIntent);

                            finish();

                        }).setNegativeButton(R.string.no_uc, (dialog, id) ->
                        {
                            finish();

                        }).create().show();
                    }
                    break;

                case "form_already_open":
                    {
                        new AlertDialog.Builder(this).setCancelable(false).setTitle(title).setMessage(message).setPositiveButton(R.string.yes_uc, (dialog, id) ->
                        {
                            GlobalState globalState = GlobalState.getInstance();
                            // When a group task launch is already pending, the dispatch flag and
                            // token are left untouched and only the list screen is reopened.
                            if (globalState.isGroupTaskLaunch() == false)
                            {
                                globalState.setDispatchLaunch(true);
                                globalState.setLaunchToken(dispatchRecipientId);
                            }

                            Intent newIntent = new Intent();
                            newIntent.setClass(AlertNotificationActivity.this, LibraryListActivity.class);
                            newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(newIntent);

                            finish();

                        }).setNegativeButton(R.string.no_uc, (dialog, id) ->
                        {
                            // "No" clears the dispatch flag, the group-task flag and the token,
                            // then sends continueCurrentForm=true with the intent.
                            GlobalState globalState = GlobalState.getInstance();
                            globalState.setDispatchLaunch(false);
                            globalState.setGroupTaskLaunch(false);
                            globalState.setLaunchToken(null);

                            Intent newIntent = new Intent();
                            newIntent.putExtra("continueCurrentForm", true);
                            newIntent.setClass(AlertNotificationActivity.this, LibraryListActivity.class);
                            newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(newIntent);

                            finish();

                        }).create().show();
                    }
                    break;

                default:
                    {
                        // Any other type gets a single OK button that only closes the activity.
                        new AlertDialog.Builder(this).setCancelable(false).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, (dialog, id) ->
                        {
                            finish();

                        }).create().show();
                    }
                    break;
            }
        }
    }
}
