// Stand-in for CameraX's camera information (androidx.camera.core), part of the plain camera
// device in ProcessCameraProvider's stand-in: what a bound camera can do.
package androidx.camera.core;

public interface CameraInfo {

    boolean hasFlashUnit();
}
