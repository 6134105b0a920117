// Stand-in for the ML Kit document scanner client, which no registry here serves: its scanning
// screen belongs to a Google Play services app that is not on this machine, so the start intent is
// the system's image picker instead (one image, or up to the page limit), whose picked images are
// the pages that GmsDocumentScanningResult reads from the result.
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GmsDocumentScanner {

    private final GmsDocumentScannerOptions options;

    GmsDocumentScanner(GmsDocumentScannerOptions options) {
        this.options = options;
    }

    public Task<IntentSender> getStartScanIntent(Activity activity) {
        PickVisualMediaRequest images = new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build();
        Intent picker = options.getPageLimit() > 1
                ? new ActivityResultContracts.PickMultipleVisualMedia(options.getPageLimit()).createIntent(activity, images)
                : new ActivityResultContracts.PickVisualMedia().createIntent(activity, images);
        return Tasks.forResult(PendingIntent.getActivity(activity, 0, picker, PendingIntent.FLAG_IMMUTABLE).getIntentSender());
    }
}
