// Stand-in for CameraX's in-memory picture (androidx.camera.core), part of the plain camera device
// in ProcessCameraProvider's stand-in: a JPEG picture is held whole in its first plane.
package androidx.camera.core;

import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {

    PlaneProxy[] getPlanes();

    @Override
    void close();

    interface PlaneProxy {
        ByteBuffer getBuffer();
    }
}
