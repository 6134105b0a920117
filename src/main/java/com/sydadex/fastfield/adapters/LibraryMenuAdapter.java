/*
 * Builds the side-menu rows from LibraryMenuItem entries, choosing an icon and count badges by
 * each item's id. A new view is inflated on every call, so visibility changes made for one row
 * never carry over to another. Ids 0–9 are handled by a fixed switch, while ids of 10 and up are
 * custom menus looked up in GlobalState by id. In two-pane mode the row whose id equals
 * GlobalState's selected menu position is painted white and every other row light gray. Counts of
 * 100 or more show as "99+".
 */
package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.data.CustomMenu;
import com.sydadex.fastfield.data.LibraryMenuItem;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

public class LibraryMenuAdapter extends ArrayAdapter<LibraryMenuItem> {
    private final Context mContext;
    private final int mLayoutResourceId;
    private final ArrayList<LibraryMenuItem> mData;

    public LibraryMenuAdapter(Context context, int resource, ArrayList<LibraryMenuItem> data) {
        super(context, resource, data);
        this.mContext = context;
        this.mLayoutResourceId = resource;
        this.mData = data;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        RowHolder rowHolder;

        // convertView is ignored and a fresh row is inflated each time, which trades speed for
        // never having to reset visibility or background left over from a previous item.
        View v = LayoutInflater.from( mContext ).inflate( mLayoutResourceId, parent, false );
        rowHolder = new RowHolder();

        rowHolder.sectionIcon     = (ImageView) v.findViewById(  R.id.sectionIcon );
        rowHolder.sectionText     = (androidx.appcompat.widget.AppCompatTextView) v.findViewById(  R.id.sectionText );

        rowHolder.sectionTextMainCountLabel = (androidx.appcompat.widget.AppCompatTextView) v.findViewById(  R.id.sectionTextMainCountLabel );
        rowHolder.sectionTextGroupCountLabel = (androidx.appcompat.widget.AppCompatTextView) v.findViewById(  R.id.sectionTextGroupCountLabel );

        rowHolder.sectionCountPrimary    = (androidx.appcompat.widget.AppCompatTextView) v.findViewById(  R.id.sectionCountPrimary );

        rowHolder.sectionCountSecondary  = (androidx.appcompat.widget.AppCompatTextView) v.findViewById(  R.id.sectionCountSecondary );

        rowHolder.sectionDescription = (androidx.appcompat.widget.AppCompatTextView) v.findViewById(R.id.sectionDescription);

        // The tag is set, but this method never reads it back because rows are never reused.
        v.setTag(rowHolder);

        // One rounded-corner shape, with a corner size of 10 pixels, is shared by two badge
        // drawables: gray for the primary count and green for the secondary count. Both are
        // rebuilt on every call.
        ShapeAppearanceModel shapeAppearanceModel = new ShapeAppearanceModel()
                .toBuilder()
                .setAllCorners(CornerFamily.ROUNDED,10)
                .build();
        MaterialShapeDrawable materialShapeDrawable = new MaterialShapeDrawable(shapeAppearanceModel);

        materialShapeDrawable.setFillColor(ContextCompat.getColorStateList(mContext, R.color.gray_text_view));

        MaterialShapeDrawable materialShapeDrawableSecondary = new MaterialShapeDrawable(shapeAppearanceModel);

        materialShapeDrawableSecondary.setFillColor(ContextCompat.getColorStateList(mContext, R.color.green_text_view));


        LibraryMenuItem libraryMenuItem = mData.get(position);

        // If two pane, highlight the selected menu row in white and the others in light gray
        if ( GlobalState.getInstance().isTwoPane() )
        {
            // The comparison uses the item's id, not its list position, so the stored selection
            // must be a menu id for the highlight to land on the right row.
            if ( libraryMenuItem.id == GlobalState.getInstance().getMenuSelectedPosition() ) {
                v.setBackgroundColor( Color.WHITE);
            } else {
                v.setBackgroundColor(Color.LTGRAY);
            }
        }

        // Null check for libraryMenuItem
        if (libraryMenuItem != null) {

            String primary;
            String secondary;

            // For example, 42 shows as "42", while 100 or 150 shows as "99+".
            if (libraryMenuItem.primaryCount < 100) {
                primary = String.valueOf(libraryMenuItem.primaryCount);
            } else {
                primary = "99+";
            }

            // This default is shown only in the dispatch row when group dispatch is on, and there
            // it is always replaced before use.
            secondary = "99+";

            rowHolder.sectionText.setText(libraryMenuItem.content);
            rowHolder.sectionDescription.setText(libraryMenuItem.description);
            rowHolder.sectionCountPrimary.setBackground( materialShapeDrawable );
            rowHolder.sectionCountPrimary.setText( primary );

            // Every row's icon gets the same menu tint before the switch picks which drawable to
            // show.
            rowHolder.sectionIcon.setColorFilter( ContextCompat.getColor(mContext, R.color.menu_tint) );

            // Hide the description if it is empty
            if (Utilities.stringIsBlank(libraryMenuItem.description)) {

                rowHolder.sectionDescription.setVisibility(View.GONE);
            }

            // Ids 1 and 2 share the library icon; 3, 4 and 5 pick in-progress, sync and archived
            // icons; 6 and 9 hide the primary badge; 0 is dispatch. Any other id keeps the icon
            // from the layout unless the custom-menu block below replaces it.
            switch (libraryMenuItem.id)
            {

                case 1:
                    rowHolder.sectionIcon.setImageResource( R.drawable.menu_library );
                    break;

                case 2:
                    rowHolder.sectionIcon.setImageResource( R.drawable.menu_library );

                    // INVISIBLE rather than GONE keeps the badge's space, so the row layout does
                    // not shift when the count is zero.
                    if (libraryMenuItem.primaryCount == 0) {
                        rowHolder.sectionCountPrimary.setVisibility( View.INVISIBLE );
                    }

                    break;

                case 3:
                    rowHolder.sectionIcon.setImageResource( R.drawable.menu_inprogress );
                    break;

                case 4:
                    rowHolder.sectionIcon.setImageResource( R.drawable.menu_sync );
                    break;

                case 5:
                    rowHolder.sectionIcon.setImageResource( R.drawable.menu_archived );
                    break;

                case 6:
                    rowHolder.sectionIcon.setImageResource( R.drawable.menu_kiosk );

                    // Not Used
                    rowHolder.sectionCountPrimary.setVisibility( View.INVISIBLE );

                    break;

                // Secondary count is shown only when group dispatch is enabled
                case 0:
                    rowHolder.sectionIcon.setImageResource( R.drawable.menu_dispatch );

                    // Only with group dispatch on does the dispatch row show both count labels and
                    // the green secondary badge; otherwise the layout's defaults for them remain.
                    if ( GlobalState.getInstance().isGroupDispatchEnabled() )
                    {
                        // Show the secondary count label as appropriate

                        rowHolder.sectionTextMainCountLabel.setVisibility(View.VISIBLE);
                        rowHolder.sectionTextGroupCountLabel.setVisibility(View.VISIBLE);

                        // Same cap as the primary count: 7 shows "7", 250 shows "99+".
                        if (libraryMenuItem.secondaryCount < 100) {
                            secondary = String.valueOf(libraryMenuItem.secondaryCount);
                        } else {
                            secondary = "99+";
                        }

                        rowHolder.sectionCountSecondary.setBackground( materialShapeDrawableSecondary );
                        rowHolder.sectionCountSecondary.setVisibility( View.VISIBLE );
                        rowHolder.sectionCountSecondary.setText( secondary );


                    }

                    break;

                case 9:
                    rowHolder.sectionIcon.setImageResource( R.drawable.menu_supervisor_account );

                    // Not Used
                    rowHolder.sectionCountPrimary.setVisibility( View.INVISIBLE );

                    break;

            }


            // Custom menu items
            if (libraryMenuItem.id >= 10 ) {

                CustomMenu menuItem = GlobalState.getInstance().getCustomMenu(libraryMenuItem.id);

                if ( menuItem != null ) {

                    if ( menuItem.getMenuType().equalsIgnoreCase( "form" ) ) {
                        rowHolder.sectionIcon.setImageResource( R.drawable.menu_form );
                        rowHolder.sectionCountPrimary.setVisibility( View.INVISIBLE );

                    } else if ( menuItem.getMenuType().equalsIgnoreCase( "url" ) ) {
                        rowHolder.sectionIcon.setImageResource( R.drawable.menu_url);
                        rowHolder.sectionCountPrimary.setVisibility( View.INVISIBLE );
                    }
                }
            }
        }
        return v;
    }


    /**
     * Holds the row's icon, title, description, both count badges and the two group-dispatch
     * labels, filled once per inflated row.
     */
    private static class RowHolder
    {
        ImageView        sectionIcon;
        androidx.appcompat.widget.AppCompatTextView sectionText;

        // Primary and Secondary Labels (when enabled) for Group Dispatch Mode
        androidx.appcompat.widget.AppCompatTextView sectionTextMainCountLabel;
        androidx.appcompat.widget.AppCompatTextView sectionTextGroupCountLabel;

        androidx.appcompat.widget.AppCompatTextView sectionCountPrimary;
        androidx.appcompat.widget.AppCompatTextView sectionCountSecondary;
        androidx.appcompat.widget.AppCompatTextView sectionDescription;

    }

}
