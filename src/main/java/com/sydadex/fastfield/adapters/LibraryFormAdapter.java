/*
 * Binds the forms in a library list to rows that show an optional thumbnail, the form name with
 * its version, and an "updated on" date. Rows are recycled through a RowHolder kept in each view's
 * tag, so findViewById runs only when a row is first inflated. Every bind sets the icon's
 * visibility explicitly, so a recycled row never shows the previous form's image.
 */
package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

public class LibraryFormAdapter extends ArrayAdapter<FormSimple> {
   private final Context mContext;
   private final int mLayoutResourceId;
   private final ArrayList<FormSimple> mData;

   public LibraryFormAdapter(Context context, int layoutResourceId, ArrayList<FormSimple> data) {
      super(context, layoutResourceId, data);
      mContext = context;
      mLayoutResourceId = layoutResourceId;
      mData = data;
   }

   @Override
   public View getView(int position, View itemView, ViewGroup parent) {
      RowHolder holder;
      if (itemView == null) {
         LayoutInflater inflater = LayoutInflater.from(mContext);
         // attachToRoot is false because the list adds the row itself. The parent is still passed
         // so that the row's layout params are resolved against it.
         itemView = inflater.inflate(mLayoutResourceId, parent, false);
         holder = new RowHolder();
         holder.formIcon = itemView.findViewById(R.id.imgFormLibraryIcon);
         holder.formName = itemView.findViewById(R.id.txtFormLibraryFormName);
         holder.formLastUpdated = itemView.findViewById(R.id.txtFormLibraryLastUpdated);
         itemView.setTag(holder);
      } else {
         // A recycled row already holds its RowHolder from when it was inflated. This lookup saves
         // three findViewById calls on every scroll.
         holder = (RowHolder) itemView.getTag();
      }

      // Bind data
      FormSimple form = mData.get(position);
      // When the entry is null, the row is returned without any new data bound to it.
      if (form != null) {

      	// bind icon
         if(!Utilities.stringIsBlank(form.getFormThumbnail())) {
            // The thumbnail is rebuilt from the stored thumbnail value on every bind. A null
            // result hides the icon rather than leaving the view empty at its full size.
            Bitmap iconBitmap = LibraryUtils.getFormThumbnailImage(form.getFormThumbnail());
            if (iconBitmap != null) {
               holder.formIcon.setVisibility(View.VISIBLE);
               holder.formIcon.setImageBitmap(iconBitmap);
            } else {
               holder.formIcon.setVisibility(View.GONE);
            }
         } else {
         	holder.formIcon.setVisibility(View.GONE);
         }

         // bind form name text
         holder.formName.setText(String.format("%s (v:%s)", form.getFormName(), form.getVersion()));

         // bind form 'last updated' text
         holder.formLastUpdated.setText(String.format("%s %s", mContext.getString(R.string.updated_on), Utilities.getAccountDateFormatFromDateString(form.getUpdatedAt(), true)));
      }

      return itemView;
   }

   /**
    * The holder caches the three child views of a row. It is created once per inflated view and
    * stored in the view's tag.
    */
   private static class RowHolder {
      ImageView formIcon;
      TextView formName;
      TextView formLastUpdated;
   }
}
