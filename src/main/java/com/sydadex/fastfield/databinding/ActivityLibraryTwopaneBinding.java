/*
 * Holds typed references to the views of the two-pane library layout, so callers reach them
 * without repeated lookups. A binding comes either from inflate, which inflates
 * R.layout.activity_library_twopane and hands the new root to bind, or from calling bind directly
 * on a view that is already inflated. bind looks up every required child by id in a fixed order.
 * The private constructor runs only after every lookup succeeded, so each public field is set once
 * and is never null afterwards. The first id that finds nothing ends binding with a
 * NullPointerException naming that view.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.loadingindicator.LoadingIndicator;
import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;
import com.sydadex.fastfield.R;

/**
 * A view binding is an object that contains references to the views in a layout XML file.
 */
@SuppressWarnings( "ALL" )
public final class ActivityLibraryTwopaneBinding implements ViewBinding {
    /**
     * The top-level view of the layout file.
     */
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final TabLayout activityLibraryDetailTabs;

    @NonNull
    public final MaterialButton btnCheckInOut;

    @NonNull
    public final MaterialButton btnEndBreak;

    @NonNull
    public final MaterialButton btnStartBreak;

    @NonNull
    public final ImageView headerLogo;

    @NonNull
    public final ImageView imgCheckInOutClock;

    @NonNull
    public final TabItem inboxTabGroupTasks;

    @NonNull
    public final TabItem inboxTabMyTasks;

    @NonNull
    public final LinearLayoutCompat layoutTwoPane;

    @NonNull
    public final BottomNavigationView libraryBottomNavigation;

    @NonNull
    public final FrameLayout libraryDetailContainer;

    @NonNull
    public final FragmentContainerView libraryList;

    @NonNull
    public final CardView libraryListCardView;

    /**
     * Typed as plain View, so whatever view class the layout uses for this id is accepted, and
     * callers get only View methods through it.
     */
    @NonNull
    public final View libraryListStatusBarProtection;

    @NonNull
    public final Toolbar libraryListToolbar;

    @NonNull
    public final LinearLayout libraryListUserStatusButtons;

    @NonNull
    public final LoadingIndicator loadingCheckInOut;

    @NonNull
    public final AppBarLayout twoPaneAppBarLayout;

    @NonNull
    public final LinearLayout twoPaneCardViewLayout;

    @NonNull
    public final TextView txtCheckInOut;

    @NonNull
    public final TextView txtCheckInOutStatus;

    /**
     * Private, so instances come only from bind, and only after all required views were found.
     * Arguments arrive in the same order as the fields they fill.
     */
    private ActivityLibraryTwopaneBinding( @NonNull RelativeLayout rootView, @NonNull TabLayout activityLibraryDetailTabs,
                                           @NonNull MaterialButton btnCheckInOut, @NonNull MaterialButton btnEndBreak,
                                           @NonNull MaterialButton btnStartBreak, @NonNull ImageView headerLogo, @NonNull ImageView imgCheckInOutClock,
                                           @NonNull TabItem inboxTabGroupTasks, @NonNull TabItem inboxTabMyTasks,
                                           @NonNull LinearLayoutCompat layoutTwoPane, @NonNull BottomNavigationView libraryBottomNavigation,
                                           @NonNull FrameLayout libraryDetailContainer, @NonNull FragmentContainerView libraryList,
                                           @NonNull CardView libraryListCardView, @NonNull View libraryListStatusBarProtection,
                                           @NonNull Toolbar libraryListToolbar, @NonNull LinearLayout libraryListUserStatusButtons,
                                           @NonNull LoadingIndicator loadingCheckInOut, @NonNull AppBarLayout twoPaneAppBarLayout,
                                           @NonNull LinearLayout twoPaneCardViewLayout, @NonNull TextView txtCheckInOut,
                                           @NonNull TextView txtCheckInOutStatus ) {
        // Every field is final and assigned exactly once here, so a binding never points at
        // different views over its lifetime.
        this.rootView = rootView;
        this.activityLibraryDetailTabs = activityLibraryDetailTabs;
        this.btnCheckInOut = btnCheckInOut;
        this.btnEndBreak = btnEndBreak;
        this.btnStartBreak = btnStartBreak;
        this.headerLogo = headerLogo;
        this.imgCheckInOutClock = imgCheckInOutClock;
        this.inboxTabGroupTasks = inboxTabGroupTasks;
        this.inboxTabMyTasks = inboxTabMyTasks;
        this.layoutTwoPane = layoutTwoPane;
        this.libraryBottomNavigation = libraryBottomNavigation;
        this.libraryDetailContainer = libraryDetailContainer;
        this.libraryList = libraryList;
        this.libraryListCardView = libraryListCardView;
        this.libraryListStatusBarProtection = libraryListStatusBarProtection;
        this.libraryListToolbar = libraryListToolbar;
        this.libraryListUserStatusButtons = libraryListUserStatusButtons;
        this.loadingCheckInOut = loadingCheckInOut;
        this.twoPaneAppBarLayout = twoPaneAppBarLayout;
        this.twoPaneCardViewLayout = twoPaneCardViewLayout;
        this.txtCheckInOut = txtCheckInOut;
        this.txtCheckInOutStatus = txtCheckInOutStatus;
    }

    /**
     * The top-level view of the layout file.
     */
    @NonNull
    @Override
    public RelativeLayout getRoot() {
        // Returns the very view that bind received, so binding.getRoot() is identical to the view
        // passed to bind, or to the one inflate created.
        return rootView;
    }

    /**
     * Inflates the layout file into a new view binding.
     *
     * @param inflater LayoutInflater used to inflate the layout file.
     * @return A new ViewBinding for the inflated layout file.
     */
    @NonNull
    public static ActivityLibraryTwopaneBinding inflate( @NonNull LayoutInflater inflater ) {
        // Passes no parent and no attaching. The root is inflated without parent layout params,
        // and the caller must add it to a hierarchy itself.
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
    public static ActivityLibraryTwopaneBinding inflate( @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent ) {
        // attachToRoot is always false here, even when attachToParent is true. That makes inflate
        // return the layout's own root rather than the parent, and bind needs that root, because
        // it casts it to RelativeLayout.
        View root = inflater.inflate( R.layout.activity_library_twopane, parent, false );
        // Precondition: parent may be null only when attachToParent is false. With true and a null
        // parent, addView is called on null and throws NullPointerException.
        if ( attachToParent ) {
            parent.addView( root );
        }
        // Binding happens after the optional attach, but the lookups still search only inside
        // root, so other views in parent can never satisfy an id.
        return bind( root );
    }

    /**
     * Binds an existing view to a new view binding.
     *
     * @param rootView The existing view.
     * @return A new ViewBinding with references view defined inside of the view.
     */
    @NonNull
    public static ActivityLibraryTwopaneBinding bind( @NonNull View rootView ) {
        // Leaving the block early keeps the id of the first missing view for the error message.
        int id;
        missingId: {
            // Lookup order decides which id is reported when several views are absent. If both
            // header_logo and txt_check_in_out are missing, header_logo is checked first and the
            // message names it, while txt_check_in_out is never looked up.
            id = R.id.activity_library_detail_tabs;
            // The generic findChildViewById returns the type of the receiving variable. A view
            // found under this id but of another class surfaces as a ClassCastException here, not
            // as a missing id.
            TabLayout activityLibraryDetailTabs = ViewBindings.findChildViewById( rootView, id );
            if ( activityLibraryDetailTabs == null ) {
                break missingId;
            }

            id = R.id.btn_check_in_out;
            MaterialButton btnCheckInOut = ViewBindings.findChildViewById( rootView, id );
            if ( btnCheckInOut == null ) {
                break missingId;
            }

            id = R.id.btn_end_break;
            MaterialButton btnEndBreak = ViewBindings.findChildViewById( rootView, id );
            if ( btnEndBreak == null ) {
                break missingId;
            }

            id = R.id.btn_start_break;
            MaterialButton btnStartBreak = ViewBindings.findChildViewById( rootView, id );
            if ( btnStartBreak == null ) {
                break missingId;
            }

            id = R.id.header_logo;
            ImageView headerLogo = ViewBindings.findChildViewById( rootView, id );
            if ( headerLogo == null ) {
                break missingId;
            }

            id = R.id.img_check_in_out_clock;
            ImageView imgCheckInOutClock = ViewBindings.findChildViewById( rootView, id );
            if ( imgCheckInOutClock == null ) {
                break missingId;
            }

            id = R.id.inbox_tab_group_tasks;
            // TabItem is looked up like any other view. A null result aborts binding the same way
            // a missing button would.
            TabItem inboxTabGroupTasks = ViewBindings.findChildViewById( rootView, id );
            if ( inboxTabGroupTasks == null ) {
                break missingId;
            }

            id = R.id.inbox_tab_my_tasks;
            TabItem inboxTabMyTasks = ViewBindings.findChildViewById( rootView, id );
            if ( inboxTabMyTasks == null ) {
                break missingId;
            }

            id = R.id.layout_two_pane;
            // This lookup and the others each search from rootView, not from any view found
            // earlier. Nesting in the layout therefore does not affect which views are found.
            LinearLayoutCompat layoutTwoPane = ViewBindings.findChildViewById( rootView, id );
            if ( layoutTwoPane == null ) {
                break missingId;
            }

            id = R.id.library_bottom_navigation;
            BottomNavigationView libraryBottomNavigation = ViewBindings.findChildViewById( rootView, id );
            if ( libraryBottomNavigation == null ) {
                break missingId;
            }

            id = R.id.library_detail_container;
            FrameLayout libraryDetailContainer = ViewBindings.findChildViewById( rootView, id );
            if ( libraryDetailContainer == null ) {
                break missingId;
            }

            id = R.id.library_list;
            FragmentContainerView libraryList = ViewBindings.findChildViewById( rootView, id );
            if ( libraryList == null ) {
                break missingId;
            }

            id = R.id.library_list_card_view;
            CardView libraryListCardView = ViewBindings.findChildViewById( rootView, id );
            if ( libraryListCardView == null ) {
                break missingId;
            }

            id = R.id.library_list_status_bar_protection;
            // Only the id is checked here, not the class, since the local is typed as View.
            View libraryListStatusBarProtection = ViewBindings.findChildViewById( rootView, id );
            if ( libraryListStatusBarProtection == null ) {
                break missingId;
            }

            id = R.id.library_list_toolbar;
            Toolbar libraryListToolbar = ViewBindings.findChildViewById( rootView, id );
            if ( libraryListToolbar == null ) {
                break missingId;
            }

            id = R.id.library_list_user_status_buttons;
            LinearLayout libraryListUserStatusButtons = ViewBindings.findChildViewById( rootView, id );
            if ( libraryListUserStatusButtons == null ) {
                break missingId;
            }

            id = R.id.loading_check_in_out;
            LoadingIndicator loadingCheckInOut = ViewBindings.findChildViewById( rootView, id );
            if ( loadingCheckInOut == null ) {
                break missingId;
            }

            id = R.id.two_pane_app_bar_layout;
            AppBarLayout twoPaneAppBarLayout = ViewBindings.findChildViewById( rootView, id );
            if ( twoPaneAppBarLayout == null ) {
                break missingId;
            }

            id = R.id.two_pane_card_view_layout;
            LinearLayout twoPaneCardViewLayout = ViewBindings.findChildViewById( rootView, id );
            if ( twoPaneCardViewLayout == null ) {
                break missingId;
            }

            id = R.id.txt_check_in_out;
            TextView txtCheckInOut = ViewBindings.findChildViewById( rootView, id );
            if ( txtCheckInOut == null ) {
                break missingId;
            }

            id = R.id.txt_check_in_out_status;
            TextView txtCheckInOutStatus = ViewBindings.findChildViewById( rootView, id );
            if ( txtCheckInOutStatus == null ) {
                break missingId;
            }

            // The root itself is never looked up by id, only cast. A layout whose top-level view
            // is not a RelativeLayout throws ClassCastException here, after every child lookup has
            // already succeeded.
            return new ActivityLibraryTwopaneBinding( ( RelativeLayout )rootView,
                                                      activityLibraryDetailTabs, btnCheckInOut, btnEndBreak, btnStartBreak, headerLogo, imgCheckInOutClock,
                                                      inboxTabGroupTasks, inboxTabMyTasks, layoutTwoPane, libraryBottomNavigation, libraryDetailContainer,
                                                      libraryList, libraryListCardView, libraryListStatusBarProtection, libraryListToolbar,
                                                      libraryListUserStatusButtons, loadingCheckInOut, twoPaneAppBarLayout, twoPaneCardViewLayout,
                                                      txtCheckInOut, txtCheckInOutStatus );
        }
        // This is reached only through a break, with id holding the first missing view. Its
        // resource name makes the message readable, for example "Missing required view with ID:
        // com.sydadex.fastfield:id/header_logo".
        String missingId = rootView.getResources().getResourceName( id );
        // Throwing instead of returning null is what keeps the @NonNull promise of bind and of
        // both inflate overloads for every caller.
        throw new NullPointerException( "Missing required view with ID: ".concat( missingId ) );
    }
}
