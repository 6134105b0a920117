// Stand-in for ML Kit's text recognition entry point (com.google.mlkit.vision.text), whose model
// comes with Google Play services, absent here: hands out the tesseract-backed recogniser.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public final class TextRecognition {

    private TextRecognition() {
    }

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizer();
    }
}
