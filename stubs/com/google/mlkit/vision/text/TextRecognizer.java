// Stand-in for ML Kit's Chinese TextRecognizer: instead of on-device recognition it hands each
// image to Debian's tesseract (`tesseract IMG stdout -l chi_sim+eng --psm 3 tsv`) and builds Text
// from the TSV rows (level 2 = block, 4 = line, 5 = word).
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class TextRecognizer implements Closeable {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    TextRecognizer() {}

    public Task<Text> process(InputImage image) {
        return Tasks.call(executor, () -> recognize(image));
    }

    @Override
    public void close() {
        executor.shutdown();
    }

    private static Text recognize(InputImage image) throws Exception {
        Bitmap bitmap = image.getBitmap();
        if (image.getRotationDegrees() != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(image.getRotationDegrees());
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        if (bitmap != image.getBitmap()) bitmap.recycle();
        // Written with ImageIO from the pixels, so it does not depend on how Bitmap.compress behaves.
        BufferedImage png = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        png.setRGB(0, 0, width, height, pixels, 0, width);
        File file = File.createTempFile("mlkit-text", ".png");
        try {
            ImageIO.write(png, "png", file);
            Process process = new ProcessBuilder(
                "tesseract", file.getPath(), "stdout", "-l", "chi_sim+eng", "--psm", "3", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
            String tsv;
            try (InputStream in = process.getInputStream()) {
                tsv = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (process.waitFor() != 0) throw new IOException("tesseract exited with " + process.exitValue());
            return parse(tsv);
        } finally {
            file.delete();
        }
    }

    // Columns: level page block par line word left top width height conf text.
    static Text parse(String tsv) {
        List<Text.TextBlock> blocks = new ArrayList<>();
        List<Text.Line> lines = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        float confidence = 0;
        int words = 0;
        float angle = 0;
        for (String row : tsv.split("\n")) {
            String[] cells = row.split("\t", -1);
            if (cells.length < 12 || !cells[0].matches("[245]")) continue;
            if (cells[0].equals("5")) {
                String word = cells[11].trim();
                if (word.isEmpty()) continue;
                // Latin words are separated by a space; CJK characters and punctuation are not.
                if (text.length() > 0 && text.charAt(text.length() - 1) < 0x2E80 && word.charAt(0) < 0x2E80) {
                    text.append(' ');
                }
                text.append(word);
                confidence += Float.parseFloat(cells[10]);
                words++;
                continue;
            }
            addLine(lines, text, confidence, words, angle);
            text.setLength(0);
            confidence = 0;
            words = 0;
            // A line whose box is much taller than wide was read top to bottom: text turned 90 degrees.
            angle = Integer.parseInt(cells[9]) > 2 * Integer.parseInt(cells[8]) ? 90f : 0f;
            if (cells[0].equals("2")) {
                lines = new ArrayList<>();
                blocks.add(new Text.TextBlock(lines));
            }
        }
        addLine(lines, text, confidence, words, angle);
        blocks.removeIf(block -> block.getLines().isEmpty());
        return new Text(blocks);
    }

    // Tesseract's TSV has no line angle; it is taken from the line's box (0 or 90 degrees).
    private static void addLine(List<Text.Line> lines, StringBuilder text, float confidence, int words, float angle) {
        if (words > 0) lines.add(new Text.Line(text.toString(), angle, confidence / words / 100f));
    }
}
