// Stand-in for the PDF viewer library the report screen uses, which no registry here serves:
// told which page (1-based) of how many is shown.
package com.joanzapata.pdfview.listener;

public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
