// Stand-in for CameraX's capture failure (androidx.camera.core), part of the plain camera device
// in ProcessCameraProvider's stand-in.
package androidx.camera.core;

public class ImageCaptureException extends Exception {

    public ImageCaptureException(String message, Throwable cause) {
        super(message, cause);
    }
}
