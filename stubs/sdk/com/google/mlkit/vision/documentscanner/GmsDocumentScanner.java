// Stand-in for the ML Kit document scanner client, which no registry here serves: the scanning
// screen belongs to a system app that is not on this machine, so asking for its start intent
// fails plainly and the caller shows the failure's message.
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GmsDocumentScanner {

    GmsDocumentScanner(GmsDocumentScannerOptions options) {
    }

    public Task<IntentSender> getStartScanIntent(Activity activity) {
        return Tasks.forException(new IllegalStateException("The document scanner is not available on this device."));
    }
}
