// Stand-in for CameraX's camera provider (androidx.camera.lifecycle), whose cameras are the
// device's, and this machine has none: the stand-in is a plain device with one back camera (with a
// flash unit) and no front camera. Its pictures are taken through LifecycleCameraController's
// stand-in.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class ProcessCameraProvider {

    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    public boolean hasCamera(CameraSelector cameraSelector) {
        return cameraSelector.getLensFacing() == CameraSelector.LENS_FACING_BACK;
    }
}
