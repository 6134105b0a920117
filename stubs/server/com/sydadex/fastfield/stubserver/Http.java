package com.sydadex.fastfield.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One request as the stand-in server sees it (part of the stand-in for the app's backend, see
 * StubServer): method, path, query, headers, body, and the ways to answer it. Also reads
 * url-encoded forms and multipart/form-data bodies (the file-store uploads and direct posts).
 */
final class Http {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** Thrown by a handler to answer at once with a status and a message. */
    static final class Halt extends RuntimeException {
        final int status;
        Halt(int status, String message) { super(message); this.status = status; }
    }

    /** One part of a multipart body. */
    static final class Part {
        final String name, fileName, contentType;
        final byte[] data;
        Part(String name, String fileName, String contentType, byte[] data) {
            this.name = name; this.fileName = fileName; this.contentType = contentType; this.data = data;
        }
        String text() { return new String(data, StandardCharsets.UTF_8); }
    }

    final HttpExchange ex;
    final String method;
    final String path;               // without the leading "/"
    final Map<String, String> query;
    final byte[] body;
    private boolean sent;

    Http(HttpExchange ex) throws IOException {
        this.ex = ex;
        this.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String p = ex.getRequestURI().getRawPath();
        this.path = URLDecoder.decode(p.startsWith("/") ? p.substring(1) : p, StandardCharsets.UTF_8);
        this.query = parseUrlEncoded(ex.getRequestURI().getRawQuery());
        this.body = ex.getRequestBody().readAllBytes();
    }

    String header(String name) { return ex.getRequestHeaders().getFirst(name); }

    String q(String name) { return query.get(name); }

    String text() { return new String(body, StandardCharsets.UTF_8); }

    /** The body as a JSON object; an empty body gives an empty object, bad JSON a 400. */
    JsonObject json() {
        String t = text().trim();
        if (t.isEmpty()) return new JsonObject();
        try {
            JsonElement e = JsonParser.parseString(t);
            if (!e.isJsonObject()) throw new Halt(400, "JSON object expected");
            return e.getAsJsonObject();
        } catch (com.google.gson.JsonParseException e) {
            throw new Halt(400, "Malformed JSON: " + e.getMessage());
        }
    }

    Map<String, String> form() { return parseUrlEncoded(text()); }

    boolean isSent() { return sent; }

    void send(int status, String contentType, byte[] bytes, Map<String, String> headers) throws IOException {
        sent = true;
        if (headers != null) headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
        boolean noBody = status == 204 || status == 304 || "HEAD".equals(method);
        ex.sendResponseHeaders(status, noBody ? -1 : bytes.length);
        if (!noBody) {
            try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
        }
        ex.close();
    }

    void json(int status, JsonElement el) throws IOException { json(status, el, null); }

    void json(int status, JsonElement el, Map<String, String> headers) throws IOException {
        send(status, "application/json; charset=utf-8", GSON.toJson(el).getBytes(StandardCharsets.UTF_8), headers);
    }

    /** The gatekeeper envelope {code, error, data}, which the client parses whatever the HTTP status. */
    void envelope(int httpStatus, int code, String error, JsonElement data) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("error", error == null ? "" : error);
        o.add("data", data);
        json(httpStatus, o);
    }

    static Map<String, String> parseUrlEncoded(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Splits a multipart/form-data body into its parts, keyed by field name (last one wins). */
    Map<String, Part> multipart() {
        String ct = header("Content-Type");
        if (ct == null || !ct.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            throw new Halt(400, "multipart/form-data expected");
        }
        String boundary = null;
        for (String piece : ct.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                boundary = piece.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) throw new Halt(400, "multipart boundary missing");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // Parts are kept in a map by field name. When a body repeats a name, as
        // multipart/form-data allows for several files under one field, only the last of those
        // parts is kept.
        Map<String, Part> parts = new HashMap<>();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            start = skipLineBreak(start);
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            else if (end >= 1 && body[end - 1] == '\n') end -= 1;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int sep = 4;
            if (headerEnd < 0 || headerEnd > end) {
                headerEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
                sep = 2;
            }
            if (headerEnd >= 0 && headerEnd <= end) {
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                String name = null, fileName = null, partType = null;
                for (String line : headers.split("\r?\n")) {
                    String lower = line.toLowerCase(Locale.ROOT);
                    if (lower.startsWith("content-disposition:")) {
                        name = attr(line, "name");
                        fileName = attr(line, "filename");
                    } else if (lower.startsWith("content-type:")) {
                        partType = line.substring(13).trim();
                    }
                }
                byte[] data = new byte[Math.max(0, end - (headerEnd + sep))];
                System.arraycopy(body, headerEnd + sep, data, 0, data.length);
                if (name != null) parts.put(name, new Part(name, fileName, partType, data));
            }
            pos = next;
        }
        return parts;
    }

    private int skipLineBreak(int i) {
        if (i < body.length && body[i] == '\r') i++;
        if (i < body.length && body[i] == '\n') i++;
        return i;
    }

    private static String attr(String header, String key) {
        for (String piece : header.split(";")) {
            piece = piece.trim();
            if (piece.startsWith(key + "=")) return piece.substring(key.length() + 1).replace("\"", "");
        }
        return null;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] readAll(java.io.InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
