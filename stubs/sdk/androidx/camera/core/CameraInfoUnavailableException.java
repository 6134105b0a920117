// Stand-in for CameraX's exception (androidx.camera.core) for a camera whose information cannot be
// read; the plain device in ProcessCameraProvider's stand-in always answers, so it is never thrown.
package androidx.camera.core;

public class CameraInfoUnavailableException extends Exception {
}
