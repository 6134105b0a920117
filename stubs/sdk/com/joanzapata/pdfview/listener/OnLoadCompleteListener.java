// Stand-in for the PDF viewer library the report screen uses, which no registry here serves:
// told once a document's pages are shown, with the page count.
package com.joanzapata.pdfview.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
