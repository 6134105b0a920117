/*
 * Feeds the pages of a what's-new walkthrough to a ViewPager2, where each page shows a heading,
 * bullet text, an optional screenshot and its own background. The constructor also registers a
 * page-change callback on the given pager that relabels the given skip/done button. Because of
 * that callback, the adapter must be built with the pager and button it controls. The callback
 * reads the list's size on each page change, so the last page is judged against the list as it is
 * at that moment.
 */
package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.model.WhatsNewPage;

import java.util.List;

public class WhatsNewViewPagerAdapter extends RecyclerView.Adapter<WhatsNewViewPagerAdapter.ViewHolder> {

    private ViewPager2 viewPager2;
    private Button btnSkipDone;
    private final LayoutInflater mInflater;
    private final List<WhatsNewPage> mData;

    public WhatsNewViewPagerAdapter(Context context, List<WhatsNewPage> data, ViewPager2 viewPager2, Button btnSkipDone) {
        mInflater = LayoutInflater.from(context);
        mData = data;
        this.viewPager2 = viewPager2;
        this.btnSkipDone = btnSkipDone;

        // callback for update skip/done button
        this.viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // change button text based on page
                if (position == mData.size() - 1)
                    btnSkipDone.setText(R.string.done_uc);
                else
                    btnSkipDone.setText(R.string.skip);
            }
        });
    }

    // inflates the page layout from xml when needed
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every page uses the same layout, so viewType is not consulted.
        View view = mInflater.inflate(R.layout.item_whats_new, parent, false);

        return new ViewHolder(view);
    }

    // binds the page data to the views of each page
    @Override
    public void onBindViewHolder(@NonNull WhatsNewViewPagerAdapter.ViewHolder holder, int position) {
        WhatsNewPage item = mData.get(position);

        holder.txtPageHeading.setText(item.getPageHeading());
        holder.txtBulletItems.setText(item.getBulletPointItems());

        // A null screenshot id hides the image with GONE so it takes no space; visibility is set
        // in both branches because holders are reused across pages.
        if (item.getScreenShotResourceId() != null) {
            holder.imgWhatsNewImage.setVisibility(View.VISIBLE);
            holder.imgWhatsNewImage.setImageResource(item.getScreenShotResourceId());
        } else {
            holder.imgWhatsNewImage.setVisibility(View.GONE);
        }

        // update the background for this page
        holder.contentLayout.setBackgroundResource(item.getPageBackgroundColorId());
    }

    // Total number of pages
    @Override
    public int getItemCount() {
        return mData.size();
    }


    // holds the views of one page
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtPageHeading;
        TextView txtBulletItems;
        AppCompatImageView imgWhatsNewImage;
        ConstraintLayout contentLayout;


        /**
         * Looks up the four views once per holder; all ids come from the item_whats_new layout
         * inflated above.
         */
        ViewHolder(View itemView) {
            super(itemView);

            txtPageHeading = itemView.findViewById(R.id.txtWhatsNewPageHeading);
            txtBulletItems = itemView.findViewById(R.id.txtWhatsNewContent);
            imgWhatsNewImage = itemView.findViewById(R.id.imgWhatsNewImage);
            contentLayout = itemView.findViewById(R.id.layout_whats_new_content);
        }
    }
}
