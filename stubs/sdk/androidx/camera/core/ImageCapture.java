// Stand-in for CameraX's picture taking (androidx.camera.core), part of the plain camera device in
// ProcessCameraProvider's stand-in: the flash modes, where a picture is written and the callbacks
// that hear of it.
package androidx.camera.core;

import java.io.OutputStream;

public final class ImageCapture {

    public static final int FLASH_MODE_AUTO = 0;
    public static final int FLASH_MODE_ON = 1;
    public static final int FLASH_MODE_OFF = 2;

    private ImageCapture() {
    }

    public static final class OutputFileOptions {
        private final OutputStream outputStream;

        private OutputFileOptions(OutputStream outputStream) {
            this.outputStream = outputStream;
        }

        public OutputStream getOutputStream() {
            return outputStream;
        }

        public static final class Builder {
            private final OutputStream outputStream;

            public Builder(OutputStream outputStream) {
                this.outputStream = outputStream;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(outputStream);
            }
        }
    }

    // What was written: the picture went to the options' output stream, so there is nothing more to tell.
    public static final class OutputFileResults {
        public OutputFileResults() {
        }
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public abstract static class OnImageCapturedCallback {
        public void onCaptureSuccess(ImageProxy image) {
            image.close();
        }

        public void onError(ImageCaptureException exception) {
        }
    }
}
