// Stand-in for ML Kit's ChineseTextRecognizerOptions; part of the ML Kit text recognition
// stand-in, whose work is handed to Debian's tesseract (languages chi_sim+eng).
package com.google.mlkit.vision.text.chinese;

public final class ChineseTextRecognizerOptions {
    private ChineseTextRecognizerOptions() {}

    public static final class Builder {
        public ChineseTextRecognizerOptions build() {
            return new ChineseTextRecognizerOptions();
        }
    }
}
