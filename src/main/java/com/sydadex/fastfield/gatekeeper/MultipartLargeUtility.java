/*
 * Builds and sends a multipart POST in a fixed order. The constructor opens the connection and its
 * output stream, then addFormField and addFilePart each append one boundary-delimited part.
 * Finally, finish writes the closing boundary, reads the reply and disconnects. A text writer and
 * the raw output stream share the same connection stream, so the writer is flushed before any file
 * bytes go out directly.
 */
package com.sydadex.fastfield.gatekeeper;

import android.util.Base64;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.sydadex.fastfield.utility.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * A multipart/form-data POST whose body is streamed in chunks, so large media files are never held
 * in memory. Form fields are added in order, then the file; finish() sends the request and returns
 * the response body (null when the server sent none).
 */
public class MultipartLargeUtility {

    private static final String LINE_FEED = "\r\n";
    private static final int TIMEOUT = 600000; //10 minutes
    /**
     * 4096 bytes sets both the chunk length of the streamed request and the size of the buffer
     * used to copy the file.
     */
    private static final int CHUNK_SIZE = 4096;

    private final String boundary;
    private final String charset;
    private final HttpURLConnection httpConn;
    private final OutputStream outputStream;
    private final PrintWriter writer;

    private int responseCode;
    private String responseMessage;

    /**
     * Opens the connection. With basic auth the user name and password are sent as Basic
     * credentials; a non-blank API key goes in X-API-KEY.
     */
    public MultipartLargeUtility(String requestURL, String charset, boolean isBasicAuth, String userName, String password, String apiKey) throws IOException {
        this.charset = charset;
        // A random UUID without dashes, placed between "===" markers, gives a boundary that is
        // very unlikely to occur inside any part's content.
        boundary = "===" + UUID.randomUUID().toString().replace("-", "") + "===";

        URL url = new URL(requestURL);
        httpConn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setChunkedStreamingMode(CHUNK_SIZE);
        httpConn.setConnectTimeout(TIMEOUT);
        httpConn.setReadTimeout(TIMEOUT);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        if (isBasicAuth && userName != null && password != null) {
            // The name and password are trimmed, joined as user:password and Base64-encoded
            // without line wrapping. If either one is null, no Authorization header is sent even
            // when isBasicAuth is set.
            String credential = String.format("Basic %s", Base64.encodeToString(String.format("%s:%s", userName.trim(), password.trim()).getBytes(), Base64.NO_WRAP));
            httpConn.setRequestProperty("Authorization", credential);
        }
        if (!Utilities.stringIsBlank(apiKey)) {
            httpConn.setRequestProperty("X-API-KEY", apiKey);
        }

        // Getting the output stream connects the request, so every header must be set above this
        // point; HttpURLConnection rejects request properties once connected.
        outputStream = httpConn.getOutputStream();
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    public void addFormField(String name, String value) {
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED);
        writer.append(LINE_FEED);
        // A null value is sent as an empty part rather than as the text "null" that append would
        // write.
        writer.append(value == null ? "" : value).append(LINE_FEED);
        writer.flush();
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
        // The content type is guessed from the file name's extension, with
        // application/octet-stream used when the extension is unknown.
        writer.append("Content-Type: ").append(java.net.URLConnection.guessContentTypeFromName(fileName) != null ? java.net.URLConnection.guessContentTypeFromName(fileName) : "application/octet-stream").append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        // This flush puts the part headers on the stream before the file bytes are written
        // straight to outputStream; without it, buffered headers could land after the data.
        writer.flush();

        try (InputStream inputStream = new FileInputStream(uploadFile)) {
            byte[] buffer = new byte[CHUNK_SIZE];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        }

        writer.append(LINE_FEED);
        writer.flush();
    }

    /**
     * Ends the body and reads the response. The status is kept for getResponseCode; an error body
     * is read as well.
     */
    public String finish() throws IOException {
        writer.append("--").append(boundary).append("--").append(LINE_FEED);
        // Closing the writer also closes the connection's output stream, which completes the
        // request body.
        writer.close();

        try {
            responseCode = httpConn.getResponseCode();
            responseMessage = httpConn.getResponseMessage();
            // For status 400 and above the body is taken from the error stream, because
            // getInputStream throws for those codes.
            InputStream in = responseCode < HttpURLConnection.HTTP_BAD_REQUEST ? httpConn.getInputStream() : httpConn.getErrorStream();
            if (in == null) {
                return null;
            }
            StringBuilder response = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks, so a multi-line reply comes back joined into one
                    // line.
                    response.append(line);
                }
            }
            return response.toString();
        } finally {
            httpConn.disconnect();
        }
    }

    /**
     * Returns 0 until finish has read the status.
     */
    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }
}
