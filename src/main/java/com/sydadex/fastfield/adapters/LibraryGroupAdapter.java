/*
 * Backs an expandable list in which each group is a LibraryGroup and each child is a FormSimple
 * taken from that group. Group rows show the library name, adding a " Library" suffix when the
 * name lacks one. Child rows show an optional thumbnail, the form name and an "updated
 * (v:version)" line. Child rows are recycled through a RowHolder stored in the view tag. The group
 * list is held by reference and can be swapped through setLibraryGroupList, which only replaces
 * the field and does not redraw the list.
 */
package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.fieldmodels.LibraryGroup;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

public class LibraryGroupAdapter extends BaseExpandableListAdapter
{
    private static final String TAG      = "LibraryGroupAdapter";
    /**
     * Used to inflate row layouts and to get the inflater service for group rows.
     */
    private final Context mContext;

    /**
     * Live list of groups; the adapter reads positions straight from it, so changes made by the
     * caller show up on the next redraw.
     */
    private ArrayList<LibraryGroup> mListDataHeader;

    public LibraryGroupAdapter(Context context, ArrayList<LibraryGroup> listDataHeader) {
        this.mContext = context;
        this.mListDataHeader = listDataHeader;
    }


    @Override
    public Object getChild(int groupPosition, int childPosititon)
    {
        // Delegates to LibraryGroup.get, which yields the FormSimple at that index, the same
        // object getChildView renders.
        return mListDataHeader.get(groupPosition).get(childPosititon);
    }


    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // The child id is just its position within the group; because hasStableIds returns false,
        // the list does not rely on these ids across data changes.
        return childPosition;
    }


    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        RowHolder rowHolder;

        // New rows are inflated once and their views cached in a RowHolder tag, so findViewById
        // runs only for freshly created rows and never for recycled ones.
        if (convertView == null) {

            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.row_library_form, parent, false);

            rowHolder = new RowHolder();

            rowHolder.formIcon = (ImageView) convertView.findViewById(R.id.imgFormLibraryIcon);
            rowHolder.formName = (TextView) convertView.findViewById(R.id.txtFormLibraryFormName);
            rowHolder.formLastUpdated = (TextView) convertView.findViewById(R.id.txtFormLibraryLastUpdated);
            convertView.setTag(rowHolder);

        } else {

            rowHolder = (RowHolder) convertView.getTag();
        }

        // formItem object in subsection at selected row
        rowHolder.formIcon.setColorFilter(null);

        // The item is read twice, once for the null test and again into formSimple, so the inner
        // null check repeats the same test.
        if (mListDataHeader.get(groupPosition).get( childPosition )  != null) {

            FormSimple formSimple = mListDataHeader.get(groupPosition).get(childPosition);

            if (formSimple != null) {

                // formSimple exists for row view...
                if (!Utilities.stringIsBlank( formSimple.getFormThumbnail())) {

                    // The thumbnail is rebuilt from the form's stored thumbnail string on every
                    // bind; a failed decode returns null and hides the icon.
                    Bitmap bitmapThumb = LibraryUtils.getFormThumbnailImage(formSimple.getFormThumbnail());

                    if (bitmapThumb != null) {

                        // Visibility is set in every branch because a recycled row may still be
                        // GONE from an earlier form that had no thumbnail.
                        rowHolder.formIcon.setVisibility(View.VISIBLE);
                        rowHolder.formIcon.setImageBitmap(bitmapThumb);

                    } else {

                        rowHolder.formIcon.setVisibility(View.GONE);
                    }

                } else {

                    rowHolder.formIcon.setVisibility(View.GONE);
                }

                rowHolder.formName.setText( formSimple.getFormName() );

                // For example, an updated value of "today" and version 3 give "today (v:3)".
                rowHolder.formLastUpdated.setText( String.format( "%s (v:%s)", formSimple.getUpdatedAt(), formSimple.getVersion() ) );
            }

        }

        return convertView;
    }


    @Override
    public int getChildrenCount( int groupPosition )
    {
        // A null group or a group whose form list is null counts as having zero children, so the
        // group can still show but cannot expand into rows.
        if ( mListDataHeader.get( groupPosition ) != null && mListDataHeader.get( groupPosition ).getForms() != null )
            return mListDataHeader.get( groupPosition ).getForms().size();
        else
            return 0;
    }


    @Override
    public Object getGroup( int groupPosition )
    {
        return mListDataHeader.get( groupPosition );
    }


    @Override
    public int getGroupCount()
    {
        // The group count is the current list size, so swapping the list through
        // setLibraryGroupList changes it on the next layout pass.
        return mListDataHeader.size();
    }


    @Override
    public long getGroupId( int groupPosition )
    {
        // Like child ids, group ids are plain positions.
        return groupPosition;
    }


    @Override
    public View getGroupView( int groupPosition, boolean isExpanded, View convertView, ViewGroup parent )
    {
        String headerTitle = ((LibraryGroup) getGroup(groupPosition)).getLibraryName();
        if ( convertView == null) {
            // Group rows are reused when possible but are not holder-cached, so the header
            // TextView is looked up again on each call.
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_library_group, parent,false);
        }

        TextView lblListHeader = (TextView)convertView.findViewById(R.id.lblListHeader);
        lblListHeader.setTypeface(null, Typeface.BOLD);

        // Append " Library" unless the name already ends with it
        if (headerTitle.endsWith("Library") || headerTitle.endsWith("Libraries") || headerTitle.endsWith("library")) {

            lblListHeader.setText( headerTitle );

        } else {

            // The suffix test is case-sensitive: "Forms" becomes "Forms Library", "Shared
            // Libraries" stays as it is, and "FORMS LIBRARY" becomes "FORMS LIBRARY Library".
            lblListHeader.setText( String.format("%s Library", headerTitle) );
        }

        return convertView;
    }


    public ArrayList<LibraryGroup> getLibraryGroupList() {
        // Returns the live list, not a copy.
        return mListDataHeader;
    }


    public void setLibraryGroupList(ArrayList<LibraryGroup> libraryGroupList) {
        // Only the reference changes; the expandable list is not notified here.
        this.mListDataHeader = libraryGroupList;
    }


    @Override
    public boolean hasStableIds()
    {
        return false;
    }


    @Override
    public boolean isChildSelectable( int groupPosition, int childPosition )
    {
        // Child rows accept selection so that taps on forms reach the list's click listener.
        return true;
    }
    

    /**
     * Caches the three child-row views in the row tag to avoid repeated lookups.
     */
    private static class RowHolder {

        ImageView formIcon;
        TextView formName;
        TextView formLastUpdated;
    }

}
