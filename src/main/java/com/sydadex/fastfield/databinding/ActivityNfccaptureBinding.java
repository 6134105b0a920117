package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.sydadex.fastfield.R;

/**
 * A view binding is an object that contains references to the views in a layout XML file.
 */
@SuppressWarnings( "ALL" )
public final class ActivityNfccaptureBinding implements ViewBinding {
    /**
     * The top-level view of the layout file.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Each field below is non-null in any instance, because bind calls the private constructor
     * only after all six lookups succeed.
     */
    @NonNull
    public final Button cancelNFC;

    @NonNull
    public final Button clearNFC;

    @NonNull
    public final Toolbar nfcCaptureActivityToolbar;

    @NonNull
    public final AppBarLayout nfcCaptureAppbar;

    @NonNull
    public final TextView txtCurrent;

    @NonNull
    public final TextView txtNfcCaptured;

    private ActivityNfccaptureBinding( @NonNull ConstraintLayout rootView, @NonNull Button cancelNFC,
                                       @NonNull Button clearNFC, @NonNull Toolbar nfcCaptureActivityToolbar,
                                       @NonNull AppBarLayout nfcCaptureAppbar, @NonNull TextView txtCurrent,
                                       @NonNull TextView txtNfcCaptured ) {
        this.rootView = rootView;
        this.cancelNFC = cancelNFC;
        this.clearNFC = clearNFC;
        this.nfcCaptureActivityToolbar = nfcCaptureActivityToolbar;
        this.nfcCaptureAppbar = nfcCaptureAppbar;
        this.txtCurrent = txtCurrent;
        this.txtNfcCaptured = txtNfcCaptured;
    }

    /**
     * The top-level view of the layout file.
     */
    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates the layout file into a new view binding.
     *
     * @param inflater LayoutInflater used to inflate the layout file.
     * @return A new ViewBinding for the inflated layout file.
     */
    @NonNull
    public static ActivityNfccaptureBinding inflate( @NonNull LayoutInflater inflater ) {
        return inflate( inflater, null, false );
    }

    /**
     * Inflates the layout file into a new view binding.
     *
     * @param inflater LayoutInflater used to inflate the layout file.
     * @param parent ViewGroup to attach the layout file to.
     * @param attachToParent Boolean property with value <code>true</code> if the inflated view should be attached to the ViewGroup.
     * @return A new ViewBinding for the inflated layout file.
     */
    @NonNull
    public static ActivityNfccaptureBinding inflate( @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent ) {
        // Inflating with attach set to false returns the ConstraintLayout root rather than the
        // parent, which bind needs. The parent only supplies layout params.
        View root = inflater.inflate( R.layout.activity_nfccapture, parent, false );
        // parent must be non-null here, otherwise addView throws a NullPointerException.
        if ( attachToParent ) {
            parent.addView( root );
        }
        return bind( root );
    }

    /**
     * Binds an existing view to a new view binding.
     *
     * @param rootView The existing view.
     * @return A new ViewBinding with references view defined inside of the view.
     */
    @NonNull
    public static ActivityNfccaptureBinding bind( @NonNull View rootView ) {
        // Leaving the block early keeps the id of the first missing view for the error message.
        int id;
        // Lookups run in field-name order and stop at the first failure. If cancelNFC and
        // txtCurrent are both missing, only cancelNFC is reported.
        missingId: {
            id = R.id.cancelNFC;
            Button cancelNFC = ViewBindings.findChildViewById( rootView, id );
            if ( cancelNFC == null ) {
                break missingId;
            }

            id = R.id.clearNFC;
            Button clearNFC = ViewBindings.findChildViewById( rootView, id );
            if ( clearNFC == null ) {
                break missingId;
            }

            id = R.id.nfc_capture_activity_toolbar;
            Toolbar nfcCaptureActivityToolbar = ViewBindings.findChildViewById( rootView, id );
            if ( nfcCaptureActivityToolbar == null ) {
                break missingId;
            }

            id = R.id.nfc_capture_appbar;
            AppBarLayout nfcCaptureAppbar = ViewBindings.findChildViewById( rootView, id );
            if ( nfcCaptureAppbar == null ) {
                break missingId;
            }

            id = R.id.txtCurrent;
            TextView txtCurrent = ViewBindings.findChildViewById( rootView, id );
            if ( txtCurrent == null ) {
                break missingId;
            }

            id = R.id.txt_nfc_captured;
            TextView txtNfcCaptured = ViewBindings.findChildViewById( rootView, id );
            if ( txtNfcCaptured == null ) {
                break missingId;
            }

            // The cast happens last, so a root that is not a ConstraintLayout throws
            // ClassCastException only once every child has been found.
            return new ActivityNfccaptureBinding( ( ConstraintLayout )rootView, cancelNFC, clearNFC,
                                                  nfcCaptureActivityToolbar, nfcCaptureAppbar, txtCurrent, txtNfcCaptured );
        }
        // id names the first view not found, for example "Missing required view with ID:
        // com.sydadex.fastfield:id/clearNFC".
        String missingId = rootView.getResources().getResourceName( id );
        throw new NullPointerException( "Missing required view with ID: ".concat( missingId ) );
    }
}
