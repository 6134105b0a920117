// Stand-in for CameraX's camera controller (androidx.camera.view) on the plain camera device of
// ProcessCameraProvider's stand-in. Bound to a lifecycle with a camera the device has, it takes
// pictures: each is a plain grey JPEG of the size of the preview view showing the controller,
// written to the given output stream (or handed over in memory), the callback told on the given
// executor. Unbound, or with picture taking not enabled, takePicture throws IllegalStateException.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

public class LifecycleCameraController {

    public static final int IMAGE_CAPTURE = 1;

    private final ProcessCameraProvider provider;
    private CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
    private int enabledUseCases = IMAGE_CAPTURE;
    private LifecycleOwner lifecycleOwner;
    PreviewView previewView;

    public LifecycleCameraController(Context context) {
        provider = Futures.getUnchecked(ProcessCameraProvider.getInstance(context));
    }

    public ListenableFuture<Void> getInitializationFuture() {
        return Futures.immediateFuture(null);
    }

    public void setCameraSelector(CameraSelector cameraSelector) {
        this.cameraSelector = cameraSelector;
    }

    public void setEnabledUseCases(int useCases) {
        enabledUseCases = useCases;
    }

    // A plain picture has no flash to fire, so every mode takes the same picture.
    public void setImageCaptureFlashMode(int flashMode) {
    }

    public void bindToLifecycle(LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }

    public void unbind() {
        lifecycleOwner = null;
    }

    public boolean hasCamera(CameraSelector cameraSelector) {
        return provider.hasCamera(cameraSelector);
    }

    // Null until bound to a camera; the device's back camera has a flash unit.
    public CameraInfo getCameraInfo() {
        return isCameraBound() ? () -> true : null;
    }

    public void takePicture(ImageCapture.OutputFileOptions outputFileOptions, Executor executor,
                            ImageCapture.OnImageSavedCallback callback) {
        checkCanTakePicture();
        executor.execute(() -> {
            try {
                outputFileOptions.getOutputStream().write(picture());
                callback.onImageSaved(new ImageCapture.OutputFileResults());
            } catch (IOException | IllegalArgumentException e) {
                callback.onError(new ImageCaptureException("The picture could not be taken: " + e.getMessage(), e));
            }
        });
    }

    public void takePicture(Executor executor, ImageCapture.OnImageCapturedCallback callback) {
        checkCanTakePicture();
        executor.execute(() -> {
            ByteBuffer jpeg;
            try {
                jpeg = ByteBuffer.wrap(picture());
            } catch (IllegalArgumentException e) {
                callback.onError(new ImageCaptureException("The picture could not be taken: " + e.getMessage(), e));
                return;
            }
            callback.onCaptureSuccess(new ImageProxy() {
                @Override
                public PlaneProxy[] getPlanes() {
                    return new PlaneProxy[]{() -> jpeg};
                }

                @Override
                public void close() {
                }
            });
        });
    }

    private boolean isCameraBound() {
        return lifecycleOwner != null && provider.hasCamera(cameraSelector);
    }

    private void checkCanTakePicture() {
        if (!isCameraBound()) {
            throw new IllegalStateException("Camera not initialized.");
        }
        if ((enabledUseCases & IMAGE_CAPTURE) == 0) {
            throw new IllegalStateException("Image capture is not enabled.");
        }
    }

    // Throws IllegalArgumentException while no preview view of some size shows this controller.
    private byte[] picture() {
        int width = previewView != null ? previewView.getWidth() : 0;
        int height = previewView != null ? previewView.getHeight() : 0;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        bitmap.recycle();
        return jpeg.toByteArray();
    }
}
