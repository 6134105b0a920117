package com.sydadex.fastfield.gatekeeper;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.sydadex.fastfield.utility.Utilities;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * A utility that downloads a file from a URL.
 *
 */
public class HttpDownloadUtility {
    private static final int BUFFER_SIZE = 4096;

    /**
     * Downloads a file from a URL
     *
     * @param fileURL HTTP URL of the file to be downloaded
     * @param saveFilePath path of the file to save to
     * @throws IOException if fileURL is incorrect and/or access is denied
     * @throws GatekeeperException gatekeeper error
     */
    public static void downloadFile(String fileURL, String saveFilePath) throws IOException, GatekeeperException {
        URL url = new URL(fileURL);
        // instrument wraps the connection for Firebase Performance Monitoring. getResponseCode
        // below is what sends the request.
        HttpURLConnection httpConn = (HttpURLConnection) (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        int responseCode = httpConn.getResponseCode();
        String msg = httpConn.getResponseMessage();


        // always check HTTP response code first
        if (responseCode == HttpURLConnection.HTTP_OK) {


            // opens input and output file streams
            try(InputStream inputStream = httpConn.getInputStream();
                FileOutputStream outputStream = new FileOutputStream(saveFilePath)) {

                int bytesRead = -1;
                byte[] buffer = new byte[BUFFER_SIZE];
                // Only bytesRead bytes are written, since a read may fill just part of the buffer.
                // The output file is created before the first byte arrives, so a failed read
                // leaves a partial file, though both streams still close.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }

            httpConn.disconnect();
        } else {

            // The exception message prefers the error body and falls back to the HTTP status
            // message when the body is blank. The status code travels with the exception.
            String response = GatekeeperApiClient.getErrorResponse(httpConn);
            if(!Utilities.stringIsBlank(response)) {

                throw new GatekeeperException(String.format("HttpDownloadUtility downloadFile(), Error: %s", response), responseCode);
            } else {

                throw new GatekeeperException(String.format("HttpDownloadUtility downloadFile(), Error: %s", msg), responseCode);
            }

        }
    }
}
