package com.sydadex.fastfield;

/**
 * Told when a captured image has been processed and saved, with the saved file's name.
 */
public interface ImageResultProcessingListener {

    void onImageResultProcessingTaskDone(String fileNameWithExt);
}
