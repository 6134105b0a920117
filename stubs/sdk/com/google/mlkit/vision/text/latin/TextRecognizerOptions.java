// Stand-in for ML Kit's Latin-script text recognition options (com.google.mlkit.vision.text.latin):
// the text recogniser's stand-in reads English with tesseract.
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {

    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {
    }
}
