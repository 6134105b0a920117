/*
 * Wraps a Toast so that showing one cancels the one shown before it, which is tracked in the
 * static globalBoast field.
 */
package com.sydadex.fastfield.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Toast;

/**
 * A Toast that replaces the one shown before it instead of queueing behind it.
 */
public class Boast {

    @SuppressLint("StaticFieldLeak")
    private static Boast globalBoast = null;

    private final Toast internalToast;

    private Boast(Toast toast) {
        internalToast = toast;
    }

    @SuppressLint("ShowToast")
    public static Boast makeText(Context context, CharSequence text, int duration) {
        return new Boast(Toast.makeText(context, text, duration));
    }

    /**
     * This cancels the previously shown toast, if any, then records this one and shows it, so
     * rapid calls leave only the newest toast on screen.
     */
    public void show() {
        if (globalBoast != null) {
            globalBoast.internalToast.cancel();
        }
        globalBoast = this;
        internalToast.show();
    }
}
