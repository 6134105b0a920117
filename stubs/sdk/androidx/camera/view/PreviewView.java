// Stand-in for CameraX's preview view (androidx.camera.view) on the plain camera device of
// ProcessCameraProvider's stand-in: an empty frame that shows a camera controller, whose pictures
// take its size.
package androidx.camera.view;

import android.content.Context;
import android.widget.FrameLayout;

public class PreviewView extends FrameLayout {

    private LifecycleCameraController controller;

    public PreviewView(Context context) {
        super(context);
    }

    public LifecycleCameraController getController() {
        return controller;
    }

    public void setController(LifecycleCameraController controller) {
        if (this.controller != null) {
            this.controller.previewView = null;
        }
        this.controller = controller;
        if (controller != null) {
            controller.previewView = this;
        }
    }
}
