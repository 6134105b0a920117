/*
 * Plays the video file whose path arrives in the "videoPath" extra, with standard playback
 * controls. Before playback it reads the video's width and height metadata and sets the view's
 * ConstraintLayout dimension ratio from them, so the frame keeps its shape. The toolbar's Home
 * button closes the screen.
 */
package com.sydadex.fastfield;

import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.sydadex.fastfield.utility.Utilities;

public class VideoViewerActivity extends AppCompatActivity {


    private static final String TAG = "VideoViewerActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.enableEdgeToEdge(this.getWindow());
        setContentView(R.layout.activity_video_viewer);


        VideoView videoView = findViewById(R.id.videoViewer);

        Toolbar toolbar = this.findViewById(R.id.video_viewer_activity_toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setTitle(R.string.video_player);
            toolbar.setTitleTextColor(Color.WHITE);
        }

        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Apply the insets as padding to the view.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, v.getPaddingBottom());
            return insets;
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            getWindow().setNavigationBarColor( Color.TRANSPARENT);
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            getWindow().setNavigationBarColor( Color.BLACK );
        }

        // Pads the video view at the sides and bottom for system bars and cutouts, leaving the top
        // to the toolbar; returning CONSUMED stops the insets from being applied again further
        // down.
        ViewCompat.setOnApplyWindowInsetsListener(videoView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        MediaController mc = new MediaController(this);

        Bundle b = this.getIntent().getExtras();
        if(b != null) {
            // Size the view to the video's aspect ratio.
            String imagePath = b.getString("videoPath");
            // Sizing failures are logged and playback is still attempted with the layout's own
            // ratio.
            try {
                try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                    retriever.setDataSource(imagePath);
                    String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    if(width != null && height != null) {
                        float videoWidth = Float.parseFloat(width);
                        float videoHeight = Float.parseFloat(height);
                        // Portrait 1080x1920 gives "H,1920:1080", which fixes the height from the
                        // width; landscape 1920x1080 gives "1920:1080".
                        String newRatio = videoHeight > videoWidth ? String.format("H,%.0f:%.0f", videoHeight, videoWidth) : String.format("%.0f:%.0f", videoWidth, videoHeight);
                        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) videoView.getLayoutParams();
                        params.dimensionRatio = newRatio;
                        videoView.setLayoutParams(params);
                    }
                }
            } catch (Exception e) {
                Utilities.logError(TAG, String.format("onCreate - error scaling the video at path %s: %s", imagePath, e.getMessage()));
            }
            // The controller is attached before start so the user can pause and seek.
            videoView.setVideoPath(imagePath);
            videoView.setMediaController(mc);
            videoView.start();

        }

    }

    /**
     * No menu is inflated, so the toolbar shows only the Home arrow.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        // Home closes the player and returns to the capture screen.
        if (menuId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
