package com.sydadex.fastfield;

/**
 * Told when switching between online and offline work has finished.
 */
public interface OfflineToggleListener {

    void onOfflineToggleComplete(boolean offline);
}
