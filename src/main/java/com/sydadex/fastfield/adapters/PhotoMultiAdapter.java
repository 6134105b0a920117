/*
 * Lists MultiPhoto entries as rows with a thumbnail and a comment, using files in the media
 * directory of GlobalState's current form. For each row it first tries to load a cached "thumb_"
 * JPEG. If there is none and the original file exists, it loads the original, saves a thumbnail
 * and loads that thumbnail back. After this default binding, an optional RowBinder supplied by the
 * host gets the row and position so it can add its own parts.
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
import com.sydadex.fastfield.fieldmodels.MultiPhoto;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.util.ArrayList;

public class PhotoMultiAdapter extends ArrayAdapter<MultiPhoto>
{
    private Context mContext;
    private int mLayoutResourceId;
    private ArrayList<MultiPhoto> mData;
    /**
     * Optional hook called at the end of every getView; null means rows get only the default
     * binding.
     */
    private RowBinder mRowBinder;

    /**
     * Lets the host add its own per-row parts (the AI insights banner and selection state).
     */
    public interface RowBinder {
        /**
         * Receives the already-bound row view, which may be recycled, and its position in the
         * adapter's list.
         */
        void bindRow(View row, int position);
    }

    private static class RowHolder
    {
        ImageView photo;
        TextView comment;
    }

    public PhotoMultiAdapter( Context context, int layoutResourceId, ArrayList<MultiPhoto> data)
    {
        super( context, layoutResourceId, data );

        this.mContext = context;
        this.mLayoutResourceId = layoutResourceId;
        this.mData = data;
    }

    /**
     * May be set or cleared at any time; the change applies to rows bound after it.
     */
    public void setRowBinder(RowBinder rowBinder) {
        this.mRowBinder = rowBinder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        RowHolder rowHolder;

        if (convertView == null) {

            LayoutInflater inflater = LayoutInflater.from( mContext );
            convertView = inflater.inflate( mLayoutResourceId, parent, false );

            rowHolder = new RowHolder();
            rowHolder.photo = (ImageView) convertView.findViewById(R.id.photo);
            rowHolder.comment = (TextView) convertView.findViewById(R.id.comment);

            // capture a reference to rowHolder in convertView
            convertView.setTag(rowHolder);

        } else {

            // convertView has been previously populated; get it
            rowHolder = (RowHolder) convertView.getTag();
        }

        // Get the item at this position
        MultiPhoto multiPhotoItem = mData.get( position );

        String comment = multiPhotoItem.getComment();

        if (Utilities.stringIsBlank(comment)) {
            // A blank comment is replaced by a hint, so the row never shows empty text.
            comment = "(Click to add notes, edit or view.)";
        }

        rowHolder.comment.setText( comment );

        // Attempt to use a thumbnail already on disk if available (scaled down)
        String photo = multiPhotoItem.getPhoto();

        // Thumbnails are stored with a .jpg extension
        String imageKey = photo.replaceAll("(?i)\\.jpeg$|(?i)\\.png$", ".jpg");
        // For example, "IMG_1.PNG" gives the key "IMG_1.jpg", so this tries "/thumb_IMG_1.jpg"; a
        // ".jpg" name passes through unchanged.
        Bitmap photoBitmap = ImageUtils.loadImageByPath( GlobalState.getInstance().currentForm.mediaDirectory(), "/thumb_" + imageKey );

        if (photoBitmap != null) {

            rowHolder.photo.setImageBitmap( photoBitmap );
            rowHolder.photo.setColorFilter( null );

        } else {

            // Clearing the image keeps a recycled row from showing the previous item's photo if no
            // thumbnail can be made.
            rowHolder.photo.setImageDrawable( null );

            // No thumbnail was found; create one and save it to restore it for later renderings
            try {
                File file = new File( GlobalState.getInstance().currentForm.mediaDirectory(), photo );

                // If the original file is gone, the row stays blank, and the same check runs again
                // on every later bind.
                if ( file.exists() ) {

                    photoBitmap = ImageUtils.loadImageByPath( GlobalState.getInstance().currentForm.mediaDirectory(), photo );

                    // this saves to "thumb_<name>"
                    String modifiedLocal = imageKey;
                    // The extension is stripped before saving: "IMG_1.jpg" becomes "IMG_1", saved
                    // as "thumb_IMG_1". The reload below expects that to land at
                    // "thumb_IMG_1.jpg".
                    modifiedLocal = modifiedLocal.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$|(?i)\\.png$", "");

                    ImageUtils.saveImageJPEG( photoBitmap, 300, "thumb_" + modifiedLocal, GlobalState.getInstance().currentForm.mediaDirectory(), 100 );

                    // The saved thumbnail is read back and displayed instead of the full-size
                    // bitmap, so this row looks the same as later renderings that hit the cache.
                    photoBitmap = ImageUtils.loadImageByPath( GlobalState.getInstance().currentForm.mediaDirectory(), "/thumb_" + imageKey );

                    rowHolder.photo.setImageBitmap(photoBitmap);
                    rowHolder.photo.setColorFilter(null);
                }
            } catch (Exception e) {

                // Any failure while loading or saving is logged, and the row keeps the cleared
                // image.
                Utilities.logException( e );
                Utilities.logError( "PhotoMultiAdapter, getView(), create thumbnail", e.getMessage() );
            }

        }

        if (mRowBinder != null) {
            // Runs last so the host's additions can override anything set above.
            mRowBinder.bindRow(convertView, position);
        }

        return convertView;

    }

}
