package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.sydadex.fastfield.R;

/**
 * A view binding is an object that contains references to the views in a layout XML file.
 */
@SuppressWarnings( "ALL" )
public final class ActivityLocationCaptureViewBinding implements ViewBinding {
    /**
     * The top-level view of the layout file.
     */
    @NonNull
    private final CoordinatorLayout rootView;

    /**
     * Each field below is non-null in any instance, since the private constructor is reached only
     * from bind after all seven lookups succeed.
     */
    @NonNull
    public final BottomAppBar activityLocationCaptureBottomBar;

    @NonNull
    public final BottomNavigationView activityLocationCaptureBottomNavigation;

    @NonNull
    public final LinearProgressIndicator activityLocationProgressBar;

    @NonNull
    public final FloatingActionButton fabLocationSave;

    @NonNull
    public final AppBarLayout locationCaptureViewActivityAppbar;

    @NonNull
    public final Toolbar locationCaptureViewActivityToolbar;

    @NonNull
    public final FragmentContainerView mapLocation;

    private ActivityLocationCaptureViewBinding( @NonNull CoordinatorLayout rootView,
                                                @NonNull BottomAppBar activityLocationCaptureBottomBar,
                                                @NonNull BottomNavigationView activityLocationCaptureBottomNavigation,
                                                @NonNull LinearProgressIndicator activityLocationProgressBar, @NonNull FloatingActionButton fabLocationSave,
                                                @NonNull AppBarLayout locationCaptureViewActivityAppbar, @NonNull Toolbar locationCaptureViewActivityToolbar,
                                                @NonNull FragmentContainerView mapLocation ) {
        this.rootView = rootView;
        this.activityLocationCaptureBottomBar = activityLocationCaptureBottomBar;
        this.activityLocationCaptureBottomNavigation = activityLocationCaptureBottomNavigation;
        this.activityLocationProgressBar = activityLocationProgressBar;
        this.fabLocationSave = fabLocationSave;
        this.locationCaptureViewActivityAppbar = locationCaptureViewActivityAppbar;
        this.locationCaptureViewActivityToolbar = locationCaptureViewActivityToolbar;
        this.mapLocation = mapLocation;
    }

    /**
     * The top-level view of the layout file.
     */
    @NonNull
    @Override
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates the layout file into a new view binding.
     *
     * @param inflater LayoutInflater used to inflate the layout file.
     * @return A new ViewBinding for the inflated layout file.
     */
    @NonNull
    public static ActivityLocationCaptureViewBinding inflate( @NonNull LayoutInflater inflater ) {
        // With no parent, the root gets no layout params from one and stays detached until the
        // caller places it.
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
    public static ActivityLocationCaptureViewBinding inflate( @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent ) {
        // Inflating with attach set to false returns the CoordinatorLayout root rather than the
        // parent. The parent is passed only so the root gets matching layout params.
        View root = inflater.inflate( R.layout.activity_location_capture_view, parent, false );
        // A true attachToParent with a null parent throws NullPointerException from addView.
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
    public static ActivityLocationCaptureViewBinding bind( @NonNull View rootView ) {
        // Leaving the block early keeps the id of the first missing view for the error message.
        int id;
        // Lookups stop at the first missing view, in field-name order. If both fab_location_save
        // and map_location are missing, the message names only fab_location_save.
        missingId: {
            id = R.id.activity_location_capture_bottom_bar;
            BottomAppBar activityLocationCaptureBottomBar = ViewBindings.findChildViewById( rootView, id );
            if ( activityLocationCaptureBottomBar == null ) {
                break missingId;
            }

            id = R.id.activity_location_capture_bottom_navigation;
            BottomNavigationView activityLocationCaptureBottomNavigation = ViewBindings.findChildViewById( rootView, id );
            if ( activityLocationCaptureBottomNavigation == null ) {
                break missingId;
            }

            id = R.id.activity_location_progress_bar;
            LinearProgressIndicator activityLocationProgressBar = ViewBindings.findChildViewById( rootView, id );
            if ( activityLocationProgressBar == null ) {
                break missingId;
            }

            id = R.id.fab_location_save;
            FloatingActionButton fabLocationSave = ViewBindings.findChildViewById( rootView, id );
            if ( fabLocationSave == null ) {
                break missingId;
            }

            id = R.id.location_capture_view_activity_appbar;
            AppBarLayout locationCaptureViewActivityAppbar = ViewBindings.findChildViewById( rootView, id );
            if ( locationCaptureViewActivityAppbar == null ) {
                break missingId;
            }

            id = R.id.location_capture_view_activity_toolbar;
            Toolbar locationCaptureViewActivityToolbar = ViewBindings.findChildViewById( rootView, id );
            if ( locationCaptureViewActivityToolbar == null ) {
                break missingId;
            }

            id = R.id.map_location;
            // mapLocation is only checked to exist here; nothing in this class puts a fragment
            // into it.
            FragmentContainerView mapLocation = ViewBindings.findChildViewById( rootView, id );
            if ( mapLocation == null ) {
                break missingId;
            }

            // The cast runs after all lookups. A root that is not a CoordinatorLayout throws
            // ClassCastException instead of the missing-view error.
            return new ActivityLocationCaptureViewBinding( ( CoordinatorLayout )rootView,
                                                           activityLocationCaptureBottomBar, activityLocationCaptureBottomNavigation,
                                                           activityLocationProgressBar, fabLocationSave, locationCaptureViewActivityAppbar,
                                                           locationCaptureViewActivityToolbar, mapLocation );
        }
        // id holds the first missing view, for example "Missing required view with ID:
        // com.sydadex.fastfield:id/map_location".
        String missingId = rootView.getResources().getResourceName( id );
        throw new NullPointerException( "Missing required view with ID: ".concat( missingId ) );
    }
}
