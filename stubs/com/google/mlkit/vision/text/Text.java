// Stand-in for ML Kit's recognized Text (blocks of lines); filled by the TextRecognizer stand-in
// from Debian's tesseract output.
package com.google.mlkit.vision.text;

import java.util.List;

/**
 * Holds only blocks, lines and each line's text, angle and confidence; unlike ML Kit's Text, there
 * is no getText or bounding box.
 */
public final class Text {
    private final List<TextBlock> textBlocks;

    Text(List<TextBlock> textBlocks) {
        this.textBlocks = textBlocks;
    }

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    public static final class TextBlock {
        private final List<Line> lines;

        TextBlock(List<Line> lines) {
            this.lines = lines;
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static final class Line {
        private final String text;
        private final float angle;
        private final float confidence;

        Line(String text, float angle, float confidence) {
            this.text = text;
            this.angle = angle;
            this.confidence = confidence;
        }

        public String getText() {
            return text;
        }

        /** Degrees from horizontal. */
        public float getAngle() {
            return angle;
        }

        /** 0..1. */
        public float getConfidence() {
            return confidence;
        }
    }
}
