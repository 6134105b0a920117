/*
 * Lists the stages of a workflow as comment rows, each showing the stage name, a localized
 * creation date, the acting user and their comment. getView inflates or recycles a row and keeps
 * its four text views in a StageHolder. It fills those views from mList, which getCount and
 * getItem also read, so the list set through setList is what later binds use.
 */
package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Stage;
import com.sydadex.fastfield.utility.Utilities;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import java.util.ArrayList;
import java.util.List;

public class WorkflowCommentsAdapter extends ArrayAdapter<Stage> {

    private ArrayList<Stage> mList;
    private final int mResourceId;
    private Context mContext = null;

    public WorkflowCommentsAdapter(Context context, int resource, List<Stage> mList) {
        super(context, resource, mList);
        // The constructor casts the passed list, so callers must pass an ArrayList.
        this.mList = (ArrayList<Stage>) mList;
        this.mContext = context;
        this.mResourceId = resource;
    }

    public ArrayList<Stage> getList() {
        return mList;
    }

    public void setList(ArrayList<Stage> list) {
        this.mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Stage getItem(int position) {
        return mList.get(position);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        StageHolder holder;
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            rowView = inflater.inflate(mResourceId, parent, false);
            holder = new StageHolder();

            holder.stagetxt = rowView.findViewById(R.id.stage);
            holder.date = rowView.findViewById(R.id.commentdate);
            holder.user = rowView.findViewById(R.id.txt_workflow_comments_name);
            holder.comments = rowView.findViewById(R.id.stagecomments);
            rowView.setTag(holder);
        } else {
            holder = (StageHolder) rowView.getTag();
        }

        if (holder != null && mList!=null && mList.size() > 0 && position < mList.size()) {
            Stage s = mList.get(position);
            holder.stagetxt.setText(s.getName());
            try {
                //Getting the Creation time from the timestamp
                OffsetDateTime creationtime = OffsetDateTime.parse(s.getCreationTimeStamp());
                // The MEDIUM style follows the device locale's date and time layout.
                String datestr = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).format(creationtime);
                holder.date.setText(datestr);
            } catch (Exception ex) {
                // Clearing the date on failure keeps a recycled row from showing a previous
                // stage's date.
                holder.date.setText("");
                Utilities.logException(ex);
            }

            // Example: full name "A B" with user name "ab" gives "A B ab"; a blank full name gives
            // just "ab".
            String fullnamestr = Utilities.stringIsBlank(s.getFullName()) ? "" : String.format("%s ", s.getFullName());
            holder.user.setText(String.format("%s%s", fullnamestr, s.getUserName()));
            holder.comments.setText(s.getComment());
        }

        return rowView;
    }

    private static class StageHolder {
        TextView stagetxt;
        TextView date;
        TextView user;
        TextView comments;
    }
}
