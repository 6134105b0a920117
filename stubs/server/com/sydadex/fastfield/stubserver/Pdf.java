package com.sydadex.fastfield.stubserver;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The PDF report of a submission (GET api/formresult/{id}/pdfreport in the stand-in for the app's
 * backend): one page listing the form name and the values of the submitted JSON.
 */
final class Pdf {

    private Pdf() {}

    /** One line per value, nested objects' values as "key.sub: value", as many as fit on the page. */
    private static void addValues(String prefix, JsonObject o, List<String> lines) {
        o.entrySet().forEach(e -> {
            if (lines.size() >= 50) return;
            if (e.getValue().isJsonPrimitive()) lines.add(prefix + e.getKey() + ": " + e.getValue().getAsString());
            else if (e.getValue().isJsonObject()) addValues(prefix + e.getKey() + ".", e.getValue().getAsJsonObject(), lines);
        });
    }

    static byte[] report(JsonObject rec) {
        JsonObject sub = rec.getAsJsonObject("submission");
        List<String> lines = new ArrayList<>();
        lines.add(String.valueOf(sub.has("formName") ? sub.get("formName").getAsString() : "Form " + rec.get("formId")));
        lines.add("Submission " + rec.get("submissionId").getAsString());
        addValues("", sub, lines);
        StringBuilder content = new StringBuilder("BT /F1 11 Tf 50 760 Td 14 TL\n");
        for (String l : lines) {
            content.append('(').append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                    .replaceAll("[^\\x20-\\x7e]", "?")).append(") Tj T*\n");
        }
        content.append("ET");
        // The report is always one Letter-size page (612 by 792 points) in Helvetica. At most 50
        // lines are written, and arrays and nulls are skipped. Long lines run off the edge rather
        // than wrap, and non-ASCII characters print as "?".
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) pdf.append(String.format("%010d 00000 n \n", off));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.writeBytes(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }
}
