// Stand-in for the PDF viewer library the report screen uses, which no registry here serves:
// a scrolling view that renders each page of a PDF file into a bitmap with the platform's
// PdfRenderer, one page under the other at the view's width, and opens at the default page.
package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public class PDFView extends ScrollView {

    private final LinearLayout pages;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.VERTICAL);
        addView(pages, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    // Frees the page bitmaps.
    public void recycle() {
        for (int i = 0; i < pages.getChildCount(); i++) {
            ImageView page = (ImageView) pages.getChildAt(i);
            page.setImageBitmap(null);
        }
        pages.removeAllViews();
    }

    private void show(File file, int defaultPage) {
        recycle();
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    int height = Math.max(1, (int) ((long) width * page.getHeight() / Math.max(1, page.getWidth())));
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // Pages render onto white paper; PdfRenderer leaves the background transparent.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView view = new ImageView(getContext());
                    view.setAdjustViewBounds(true);
                    view.setImageBitmap(bitmap);
                    pages.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // defaultPage is 1-based; the scroll waits for the pages to be laid out.
        int index = Math.min(Math.max(defaultPage - 1, 0), Math.max(pages.getChildCount() - 1, 0));
        post(() -> {
            if (index < pages.getChildCount()) {
                scrollTo(0, pages.getChildAt(index).getTop());
            }
        });
    }

    // MARK: - Configurator

    public class Configurator {
        private final File file;
        private int defaultPage = 1;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        // The stand-in draws no minimap either way.
        public Configurator showMinimap(boolean showMinimap) {
            return this;
        }

        public void load() {
            show(file, defaultPage);
        }
    }
}
