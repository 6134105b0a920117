// Stand-in for the ML Kit document scanner client, which no registry here serves: the scan
// settings the app asks for (mode, gallery import, page limit, result formats).
package com.google.mlkit.vision.documentscanner;

/**
 * Only the page limit is read back, by GmsDocumentScanner (one image when it is 1 or less); unlike
 * ML Kit, the mode, gallery import and result formats change nothing here.
 */
public class GmsDocumentScannerOptions {

    public static final int SCANNER_MODE_FULL = 1;
    public static final int RESULT_FORMAT_JPEG = 101;
    public static final int RESULT_FORMAT_PDF = 102;

    private final int scannerMode;
    private final boolean galleryImportAllowed;
    private final int pageLimit;
    private final int[] resultFormats;

    private GmsDocumentScannerOptions(Builder builder) {
        this.scannerMode = builder.scannerMode;
        this.galleryImportAllowed = builder.galleryImportAllowed;
        this.pageLimit = builder.pageLimit;
        this.resultFormats = builder.resultFormats;
    }

    int getPageLimit() {
        return pageLimit;
    }

    public static class Builder {
        private int scannerMode = SCANNER_MODE_FULL;
        private boolean galleryImportAllowed;
        private int pageLimit;
        private int[] resultFormats = {RESULT_FORMAT_JPEG};

        public Builder setScannerMode(int scannerMode) {
            this.scannerMode = scannerMode;
            return this;
        }

        public Builder setGalleryImportAllowed(boolean galleryImportAllowed) {
            this.galleryImportAllowed = galleryImportAllowed;
            return this;
        }

        public Builder setPageLimit(int pageLimit) {
            this.pageLimit = pageLimit;
            return this;
        }

        public Builder setResultFormats(int resultFormat, int... moreResultFormats) {
            int[] formats = new int[moreResultFormats.length + 1];
            formats[0] = resultFormat;
            System.arraycopy(moreResultFormats, 0, formats, 1, moreResultFormats.length);
            this.resultFormats = formats;
            return this;
        }

        public GmsDocumentScannerOptions build() {
            return new GmsDocumentScannerOptions(this);
        }
    }
}
