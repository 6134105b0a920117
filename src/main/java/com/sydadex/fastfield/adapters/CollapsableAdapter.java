package com.sydadex.fastfield.adapters;

/**
 * A list adapter that can show its rows compact (collapsed) or in full.
 */
public interface CollapsableAdapter {

    boolean isCompactView();

    void setCompactView(boolean compactView);
}
