// Stand-in for ML Kit's on-device text recogniser (com.google.mlkit.vision.text), whose model comes
// with Google Play services, absent here: the picture is read with Debian's tesseract-ocr (English)
// on a background thread, from a temporary PNG file. Tesseract's blocks and lines become the text's
// blocks and lines; a line's confidence is the mean of its words' confidences.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class TextRecognizer {

    private static final Executor RECOGNITION = Executors.newCachedThreadPool();

    TextRecognizer() {
    }

    public Task<Text> process(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        if (image.getRotationDegrees() != 0) {
            Matrix upright = new Matrix();
            upright.postRotate(image.getRotationDegrees());
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), upright, true);
        }
        Bitmap picture = bitmap;
        return Tasks.call(RECOGNITION, () -> recognise(picture));
    }

    // Each recognition runs its own tesseract process, so a closed recogniser holds nothing.
    public void close() {
    }

    private static Text recognise(Bitmap bitmap) throws IOException, InterruptedException {
        File png = File.createTempFile("text-recognition", ".png");
        try {
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process tesseract = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", "eng", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String tsv;
            try (InputStream in = tesseract.getInputStream()) {
                tsv = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            int exit = tesseract.waitFor();
            if (exit != 0) {
                throw new IOException("tesseract ended with exit code " + exit);
            }
            return parse(tsv);
        } finally {
            png.delete();
        }
    }

    // Tesseract's TSV: level, page, block, paragraph, line, word, left, top, width, height, confidence,
    // text; level 4 rows are lines (their boxes), level 5 rows their words.
    private static Text parse(String tsv) {
        Map<String, Rect> lineBoxes = new LinkedHashMap<>();
        Map<String, List<String[]>> lineWords = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] c = row.split("\t", -1);
            if (c.length < 12 || !(c[0].equals("4") || c[0].equals("5"))) {
                continue;
            }
            String line = c[2] + "/" + c[3] + "/" + c[4];
            if (c[0].equals("4")) {
                int left = Integer.parseInt(c[6]);
                int top = Integer.parseInt(c[7]);
                lineBoxes.put(line, new Rect(left, top, left + Integer.parseInt(c[8]), top + Integer.parseInt(c[9])));
            } else if (!c[11].isBlank()) {
                lineWords.computeIfAbsent(line, k -> new ArrayList<>()).add(c);
            }
        }
        Map<String, List<Text.Line>> blocks = new LinkedHashMap<>();
        lineWords.forEach((line, words) -> {
            String text = words.stream().map(w -> w[11].trim()).collect(Collectors.joining(" "));
            double confidence = words.stream().mapToDouble(w -> Double.parseDouble(w[10])).average().orElse(0) / 100;
            blocks.computeIfAbsent(line.substring(0, line.indexOf('/')), b -> new ArrayList<>())
                    .add(new Text.Line(text, lineBoxes.get(line), (float) confidence, "en"));
        });
        return new Text(blocks.values().stream().map(Text.TextBlock::new).collect(Collectors.toList()));
    }
}
