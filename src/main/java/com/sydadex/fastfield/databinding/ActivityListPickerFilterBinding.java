package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

/**
 * A view binding is an object that contains references to the views in a layout XML file.
 */
@SuppressWarnings( "ALL" )
public final class ActivityListPickerFilterBinding implements ViewBinding {
    /**
     * The top-level view of the layout file.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * All four fields are non-null in any instance, because bind creates one only after finding
     * each required view.
     */
    @NonNull
    public final EditText inputSearch;

    @NonNull
    public final LinearLayout listPickerFilterActivityLayout;

    @NonNull
    public final Toolbar listPickerFilterActivityToolbar;

    @NonNull
    public final ListView listView;

    private ActivityListPickerFilterBinding( @NonNull LinearLayout rootView, @NonNull EditText inputSearch,
                                             @NonNull LinearLayout listPickerFilterActivityLayout, @NonNull Toolbar listPickerFilterActivityToolbar, @NonNull ListView listView ) {
        this.rootView = rootView;
        this.inputSearch = inputSearch;
        this.listPickerFilterActivityLayout = listPickerFilterActivityLayout;
        this.listPickerFilterActivityToolbar = listPickerFilterActivityToolbar;
        this.listView = listView;
    }

    /**
     * The top-level view of the layout file.
     */
    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates the layout file into a new view binding.
     *
     * @param inflater LayoutInflater used to inflate the layout file.
     * @return A new ViewBinding for the inflated layout file.
     */
    @NonNull
    public static ActivityListPickerFilterBinding inflate( @NonNull LayoutInflater inflater ) {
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
    public static ActivityListPickerFilterBinding inflate( @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent ) {
        // The layout is inflated unattached so the LinearLayout root is returned. The parent, if
        // given, only supplies layout params until addView, which needs a non-null parent when
        // attachToParent is true.
        View root = inflater.inflate( R.layout.activity_list_picker_filter, parent, false );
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
    public static ActivityListPickerFilterBinding bind( @NonNull View rootView ) {
        // Leaving the block early keeps the id of the first missing view for the error message.
        int id;
        missingId: {
            id = R.id.inputSearch;
            EditText inputSearch = ViewBindings.findChildViewById( rootView, id );
            if ( inputSearch == null ) {
                break missingId;
            }

            // This field is the root view itself, so it is taken by cast instead of a child lookup
            // and can never be reported missing. The cast runs before the toolbar and list
            // lookups, so a root that is not a LinearLayout throws ClassCastException first.
            LinearLayout listPickerFilterActivityLayout = ( LinearLayout )rootView;

            id = R.id.list_picker_filter_activity_toolbar;
            Toolbar listPickerFilterActivityToolbar = ViewBindings.findChildViewById( rootView, id );
            if ( listPickerFilterActivityToolbar == null ) {
                break missingId;
            }

            id = R.id.list_view;
            ListView listView = ViewBindings.findChildViewById( rootView, id );
            if ( listView == null ) {
                break missingId;
            }

            // The root is passed twice, as rootView and as listPickerFilterActivityLayout, so both
            // refer to the same object.
            return new ActivityListPickerFilterBinding( ( LinearLayout )rootView, inputSearch, listPickerFilterActivityLayout, listPickerFilterActivityToolbar,
                                                        listView );
        }
        String missingId = rootView.getResources().getResourceName( id );
        throw new NullPointerException( "Missing required view with ID: ".concat( missingId ) );
    }
}
