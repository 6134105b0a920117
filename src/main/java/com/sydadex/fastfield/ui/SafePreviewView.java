package com.sydadex.fastfield.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;

/**
 * Holds the camera PreviewView. The preview is created in code rather than inflated, so a device
 * or tool that cannot create it still inflates the screen (the preview then stays empty).
 */
public class SafePreviewView extends FrameLayout {
    private PreviewView mPreviewView;

    public SafePreviewView(@NonNull Context context) {
        this(context, null);
    }

    public SafePreviewView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SafePreviewView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        try {
            mPreviewView = new PreviewView(context);
            addView(mPreviewView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Throwable e) {
            mPreviewView = null;
        }
    }

    public PreviewView getPreviewView() {
        if (mPreviewView == null) {
            try {
                mPreviewView = new PreviewView(getContext());
                addView(mPreviewView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } catch (Throwable e) {
                mPreviewView = null;
            }
        }
        return mPreviewView;
    }
}
