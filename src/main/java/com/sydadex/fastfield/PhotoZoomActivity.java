/*
 * Shows one image file, whose path arrives in the EXTRA_PHOTO_PATH intent extra, by wrapping it in
 * a small HTML page loaded into a WebView, so the WebView's own pinch zoom does the zooming.
 * onCreate sets up the toolbar, window insets and WebView settings before it loads the page. The
 * toolbar's up button closes the screen.
 */
package com.sydadex.fastfield;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.sydadex.fastfield.databinding.ActivityPhotoZoomBinding;

import java.io.File;

/**
 * Shows one photo file full screen with pinch zoom (opened by ImageUtils.viewImage).
 */
public class PhotoZoomActivity extends AppCompatActivity {
    public static final String EXTRA_PHOTO_PATH = "photoPath";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.enableEdgeToEdge(this.getWindow());
        ActivityPhotoZoomBinding binding = ActivityPhotoZoomBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        setSupportActionBar(binding.photoZoomActivityToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            binding.photoZoomActivityToolbar.setTitle(R.string.photo_viewer);
            binding.photoZoomActivityToolbar.setTitleTextColor(Color.WHITE);
        }

        // Pads the root by the system bar and cutout insets so the edge-to-edge content is not
        // drawn under them; returning CONSUMED stops child views from applying the same insets a
        // second time.
        ViewCompat.setOnApplyWindowInsetsListener(binding.getRoot(), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        WebSettings settings = binding.photoViewer.getSettings();
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        binding.photoViewer.setBackgroundColor(Color.BLACK);

        String photoPath = getIntent().getStringExtra(EXTRA_PHOTO_PATH);
        // Without a path nothing is loaded and the screen stays an empty black WebView under the
        // toolbar.
        if (photoPath != null) {
            String uri = Uri.fromFile(new File(photoPath)).toString();
            String html = "<html><body style=\"margin:0;background:#000;display:flex;align-items:center;justify-content:center;height:100%\">"
                    + "<img style=\"max-width:100%;max-height:100%\" src=\"" + uri + "\"/></body></html>";
            binding.photoViewer.loadDataWithBaseURL("file:///", html, "text/html", "utf-8", null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
