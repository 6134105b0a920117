package com.sydadex.fastfield;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.sydadex.fastfield.adapters.WhatsNewViewPagerAdapter;
import com.sydadex.fastfield.model.WhatsNewPage;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

public class WhatsNewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // enable edge to edge
        WindowCompat.enableEdgeToEdge(getWindow());

        // get current version, this will be used on activity title
        String versionName = Utilities.getVersionName(this);
        int versionCode = Utilities.getVersionCode(this);

        // set activity title
        setTitle(String.format("%s v%s (%s)", getString(R.string.whats_new_in), versionName, versionCode));

        // set the content layout
        setContentView(R.layout.activity_whats_new);

        // get views
        View statusBarBgView = findViewById(R.id.whats_new_status_bar_bg);
        ViewPager2 viewPager = findViewById(R.id.viewPagerWhatsNew);
        Button skipDoneButton = findViewById(R.id.btn_skip_done);
        skipDoneButton.setOnClickListener(this::onSkipDoneClick);
        // remove teh default button background (so it aligns with tab layout)
        skipDoneButton.setBackground(null);
        TabLayout tabLayout = findViewById(R.id.tab_layout_whats_new);
        tabLayout.setBackground(null);

        // account for system bar insets (keeps content from appearing under edge to edge bars)
        ViewCompat.setOnApplyWindowInsetsListener(statusBarBgView, (v, windowInsets) -> {
            Insets systemInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets displayCutoutInsets = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
            v.setPadding(Math.max(systemInsets.left, displayCutoutInsets.left), 0, Math.max(systemInsets.right, displayCutoutInsets.right), 0);
            // apply the horizontal insets and the top system bar inset to the viewpager
            viewPager.setPadding(Math.max(systemInsets.left, displayCutoutInsets.left), systemInsets.top, Math.max(systemInsets.right, displayCutoutInsets.right), 0);
            // for the space on the right, send at most 80 pixels
            skipDoneButton.setPadding(0, 0, Math.min(80, Math.max(systemInsets.right, displayCutoutInsets.right)), systemInsets.bottom);
            // apply the left and bottom insets to the tab layout
            tabLayout.setPadding(Math.max(systemInsets.left, displayCutoutInsets.left), 0, 0, systemInsets.bottom);
            return windowInsets;
        });

        // create a list to add whats new pages
        List<WhatsNewPage> whatsNewPages = new ArrayList<>();

        // observe viewpager changes so we can modify statusbar background color
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                int backgroundColorId = whatsNewPages.get(position).getPageBackgroundColorId();
                int actualColor = ContextCompat.getColor(WhatsNewActivity.this, backgroundColorId);
                statusBarBgView.setBackgroundColor(actualColor);
            }
        });

        // add the whats new pages
        whatsNewPages.add(new WhatsNewPage("Updates", getSpannable(new String[] { "Miscellaneous enhancements and fixes" }), null, R.color.whatsNewBlue));

        // set the adapter on the viewpager
        viewPager.setAdapter(new WhatsNewViewPagerAdapter(WhatsNewActivity.this, whatsNewPages, viewPager, skipDoneButton));
        // set the tablayout with the viewpager
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {}).attach();
    }

    private void onSkipDoneClick(View view) {
        finish();
    }

    private SpannableStringBuilder getSpannable(String[] items) {
        int px = (int) ImageUtils.convertDpToPixel(6f);
        SpannableStringBuilder builder = new SpannableStringBuilder();

        for (int i = 0; i < items.length; i++) {
            SpannableString spannableString = new SpannableString(items[i]);
            spannableString.setSpan(new BulletSpan(px), 0, items[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(spannableString);

            if (i + 1 < items.length) {
                builder.append("\n\n");
            }
        }

        return builder;
    }
}
