/*
 * Shows a scrolling list of dispatch attachments, each row a thumbnail decoded from a local folder
 * plus the attachment's text value, and opens the full image when a row with a file present is
 * tapped. The list and folder path come from saved instance state first, else from the launching
 * intent, while the dispatch id is always read from the intent. Before the adapter is set,
 * attachments whose file is absent from the folder are fetched in the background, through
 * DispatchMediaStore when the dispatch id is positive and otherwise through a LibraryUtils
 * download task. The adapter holds the same list object as the activity, so a clicked position
 * indexes both alike.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydadex.fastfield.data.room.DispatchMediaKind;
import com.sydadex.fastfield.model.DispatchAttachment;
import com.sydadex.fastfield.utility.DispatchMediaStore;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DispatchAttachmentListActivity extends AppCompatActivity {

    /**
     * Also used by the nested adapter when a thumbnail fails to decode.
     */
    private static final String TAG = "DispatchAttachmentListA";

    /**
     * The same list object is handed to the adapter and read by the click listener; it stays null
     * when neither saved state nor the intent carries it, and then no adapter is set.
     */
    private ArrayList<DispatchAttachment> mAttachmentList;
    /**
     * Folder holding the attachment files, each named by its media key; a blank value means no
     * list is shown and nothing is downloaded.
     */
    private String mAttachmentsFilePath;
    // the dispatch the attachments belong to (0: not a dispatch, e.g. a started form's copies)
    private int mDispatchId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.enableEdgeToEdge(getWindow());

        setContentView(R.layout.activity_dispatch_attachment_list);
        RecyclerView recyclerView = findViewById(R.id.recyclerViewDispatchAttachmentList);

        Toolbar toolbar = findViewById(R.id.dispatch_attachment_activity_toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setTitle(R.string.dispatch_attachments);
            toolbar.setTitleTextColor(Color.WHITE); // Explicitly set toolbar title color to white
        }

        // Pad the toolbar clear of the system bars for edge-to-edge
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Only left, top and right come from the bars, so the toolbar's own bottom padding is
            // kept; the insets are returned unconsumed so the list's listener still receives them.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, v.getPaddingBottom());
            return insets;
        });

        // Transparent navigation bar with light icons from API 26, black before that
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            View decorView = getWindow().getDecorView();
            // OR-ing keeps any flags already set on the decor view and only adds light navigation
            // icons.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        // Pad the list clear of the system bars and display cutout
        ViewCompat.setOnApplyWindowInsetsListener(recyclerView, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // Top padding stays 0 because the toolbar already takes the top inset; returning
            // CONSUMED stops the insets going further down to the list's children.
            v.setPadding(bars.left, 0, bars.right, bars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        AttachmentAdapter adapter = null;
        // Saved state wins so a list restored after a configuration change is not replaced by the
        // intent's copy.
        if (savedInstanceState != null) {
            mAttachmentList = savedInstanceState.getParcelableArrayList("dispatchAttachmentListKey");
            mAttachmentsFilePath = savedInstanceState.getString("dispatchAttachmentsPath");
        }

        Intent intent = getIntent();
        // The intent is read only when nothing was restored, and the path is taken with the list
        // so the two stay a matching pair.
        if (intent != null && mAttachmentList == null) {
            mAttachmentList = intent.getParcelableArrayListExtra("dispatchAttachmentListKey");
            mAttachmentsFilePath = intent.getStringExtra("dispatchAttachmentsPath");
        }
        if (intent != null) {
            // The dispatch id is not put in the saved state, so it is read from the intent on
            // every create; the default 0 sends missing files down the generic download path.
            mDispatchId = intent.getIntExtra("dispatchId", 0);
        }

        // A null or empty list, or a blank path, leaves the RecyclerView without an adapter and
        // skips both the downloads and the click listener.
        if (mAttachmentList != null && !mAttachmentList.isEmpty() && !Utilities.stringIsBlank(mAttachmentsFilePath)) {
            // Downloads start before the adapter is set and finish later, so the first bind can
            // find files still missing.
            checkAndGrabMissingAttachmentFiles(mAttachmentList, mAttachmentsFilePath);

            adapter = new AttachmentAdapter(mAttachmentList, this, mAttachmentsFilePath);
            recyclerView.setAdapter(adapter);
        }

        // declare OnItemClickListener by implementing the interface
        if (adapter != null) {
            adapter.setOnItemClickListener((view, position) -> {
                if (mAttachmentList.get(position) != null) {
                    DispatchAttachment attachment = mAttachmentList.get(position);

                    if (attachment != null && attachment.getMediaKey() != null) {
                        // The file path is folder, separator, then key, e.g. "/att" and "a1.jpg"
                        // give "/att/a1.jpg"; a tap does nothing while that file is not yet on the
                        // device.
                        String oldFileName = String.format("%s%s%s", mAttachmentsFilePath, File.separator, attachment.getMediaKey());
                        File oldFile = new File(oldFileName);
                        if (oldFile != null && oldFile.exists()) {
                            ImageUtils.viewImage(this, mAttachmentsFilePath, attachment.getMediaKey());
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Only the list and path are saved; mDispatchId is read again from the intent in onCreate.
        outState.putParcelableArrayList("dispatchAttachmentListKey", mAttachmentList);
        outState.putString("dispatchAttachmentsPath", mAttachmentsFilePath);

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // finish the activity
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return true;
    }

    /**
     * Collects the media keys whose file is not yet in the folder; null attachments and blank keys
     * are skipped. A dispatch's missing files are registered with and downloaded through
     * DispatchMediaStore; other missing keys go in one download task. Nothing starts when every
     * file is present.
     */
    private void checkAndGrabMissingAttachmentFiles(List<DispatchAttachment> attachments, String path) {
        if (!Utilities.stringIsBlank(path)) {
            List<String> filesToDownload = new ArrayList<>();
            for (DispatchAttachment attachment : attachments) {
                if (attachment != null && !Utilities.stringIsBlank(attachment.getMediaKey())) {
                    String oldFileName = String.format("%s%s%s", path, File.separator, attachment.getMediaKey());
                    File oldFile = new File(oldFileName);
                    if (!oldFile.exists()) {
                        filesToDownload.add(attachment.getMediaKey());
                    }
                }
            }

            // Both a non-empty missing list and a positive dispatch id are needed for the tracked
            // path; a zero or negative id with missing files takes the branch below.
            if (!filesToDownload.isEmpty() && mDispatchId > 0) {
                // dispatch attachments are tracked per dispatch until each one is on the device;
                // the rows are bound again once the downloads are done
                List<DispatchMediaStore.ExpectedMediaFile> expectedFiles = new ArrayList<>();
                for (String mediaKey : filesToDownload) {
                    expectedFiles.add(new DispatchMediaStore.ExpectedMediaFile(mediaKey, DispatchMediaKind.DISPATCH_ATTACHMENT, path));
                }
                // Copied into a local so the thread uses the id as read at this point.
                int dispatchId = mDispatchId;
                // Registration and download run in order on a plain thread so neither blocks the
                // UI thread.
                new Thread(() -> {
                    DispatchMediaStore.registerExpected(dispatchId, expectedFiles);
                    DispatchMediaStore.downloadPending(dispatchId);
                    // The rebind has to run on the UI thread, and only while the activity is alive
                    // and its list has an adapter.
                    runOnUiThread(() -> {
                        RecyclerView recyclerView = findViewById(R.id.recyclerViewDispatchAttachmentList);
                        if (!isFinishing() && !isDestroyed() && recyclerView != null && recyclerView.getAdapter() != null) {
                            // Rebinding every row decodes the thumbnails again, now from files
                            // that the download has put in the folder.
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    });
                }).start();
            } else if (!filesToDownload.isEmpty()) {
                // Nothing here rebinds the rows when this task finishes, so rows keep what they
                // showed at first bind.
                LibraryUtils.AmazonDownloadFilesTask downloadFilesTask = new LibraryUtils.AmazonDownloadFilesTask(filesToDownload, path);
                downloadFilesTask.execute();
            }
        }
    }

    /**
     * Static, so it holds the activity only through a weak reference, which it reads only to load
     * the fallback image resource.
     */
    private static class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder> {
        List<DispatchAttachment> mDispatchAttachmentList;
        String mDispatchAttachmentsPath;
        WeakReference<DispatchAttachmentListActivity> activity;
        private OnItemClickListener listener;

        public interface OnItemClickListener {
            void onItemClick(View itemView, int position);
        }

        public AttachmentAdapter(List<DispatchAttachment> data, DispatchAttachmentListActivity activity, String dispatchAttachmentsPath) {
            this.mDispatchAttachmentList = data;
            this.mDispatchAttachmentsPath = dispatchAttachmentsPath;
            this.activity = new WeakReference<>(activity);
        }

        public class AttachmentViewHolder extends RecyclerView.ViewHolder {
            TextView txtAttachmentComments;
            ImageView imgAttachmentThumbnail;
            public AttachmentViewHolder(View itemView) {
                super(itemView);
                txtAttachmentComments = itemView.findViewById(R.id.txtDispatchAttachmentThumbnailComments);
                imgAttachmentThumbnail = itemView.findViewById(R.id.imgDispatchAttachmentThumbnail);

                // The inner holder reads the adapter's listener at click time, so a listener set
                // after the holder was built still applies.
                itemView.setOnClickListener(v -> {
                    if (listener != null) {
                        // NO_POSITION comes back while the row is being removed or its layout is
                        // pending; such clicks are dropped.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onItemClick(itemView, position);
                        }
                    }
                });
            }
        }

        // Create new views (invoked by the layout manager)
        @NonNull
        @Override
        public AttachmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_dispatch_attachment_list, parent, false);

            return new AttachmentViewHolder(view);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(@NonNull AttachmentAdapter.AttachmentViewHolder holder, int position) {
            DispatchAttachment attachment = mDispatchAttachmentList.get(position);
            holder.txtAttachmentComments.setText(attachment.getStringValue());

            // 150 dp in pixels serves as both the view's maximum size and the target size for
            // decoding.
            int imageViewSize = (int)ImageUtils.convertDpToPixel(150);
            holder.imgAttachmentThumbnail.setMaxHeight(imageViewSize);
            holder.imgAttachmentThumbnail.setMaxWidth(imageViewSize);
            // The bitmap is decoded on the UI thread at each bind, from the folder path joined
            // with the media key.
            holder.imgAttachmentThumbnail.setImageBitmap(getPhotoBitmap(attachment.getMediaKey(), imageViewSize, imageViewSize));
        }

        @Override
        public int getItemCount() {
            // Never null here, since the adapter is only created for a non-empty list.
            return mDispatchAttachmentList.size();
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        private Bitmap getPhotoBitmap(String key, int width, int height) {
            Bitmap imagePreview = null;
            try {
                String photoFilePath = String.format("%s%s%s", mDispatchAttachmentsPath, File.separator, key);
                // The path is built the same way as in the activity, folder, separator, then media
                // key.
                imagePreview = ImageUtils.decodeSampledBitmapFromPath(photoFilePath, width, height);
            } catch (Exception ex) {
                // Only a thrown exception leads to the placeholder; whatever the decoder returns
                // without throwing is shown as is.
                Utilities.logError(TAG, String.format("getPhotoBitmap: %s", ex.getMessage()));
                imagePreview = BitmapFactory.decodeResource(activity.get().getResources(), R.drawable.image_off_outline);
            }

            return imagePreview;
        }
    }
}
