// Stand-in for ML Kit's recognised text (com.google.mlkit.vision.text): blocks of lines, each line
// with its text, its box in the image's pixels, its confidence (0 to 1) and its language.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.List;
import java.util.stream.Collectors;

public class Text {

    private final List<TextBlock> textBlocks;

    Text(List<TextBlock> textBlocks) {
        this.textBlocks = textBlocks;
    }

    public String getText() {
        return textBlocks.stream().map(TextBlock::getText).collect(Collectors.joining("\n"));
    }

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    public static class TextBlock {
        private final List<Line> lines;

        TextBlock(List<Line> lines) {
            this.lines = lines;
        }

        /**
         * Package-private here, so code outside this package cannot read a block's text, unlike ML
         * Kit, where TextBlock.getText is public.
         */
        String getText() {
            return lines.stream().map(Line::getText).collect(Collectors.joining("\n"));
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        private final String text;
        private final Rect boundingBox;
        private final float confidence;
        private final String recognizedLanguage;

        Line(String text, Rect boundingBox, float confidence, String recognizedLanguage) {
            this.text = text;
            this.boundingBox = boundingBox;
            this.confidence = confidence;
            this.recognizedLanguage = recognizedLanguage;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }

        public float getConfidence() {
            return confidence;
        }

        public String getRecognizedLanguage() {
            return recognizedLanguage;
        }
    }
}
