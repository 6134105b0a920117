/*
 * Sends a submitted form's data and media files straight to a configured endpoint over HTTP POST,
 * reading the security method, user name, password and API key from the GlobalState singleton.
 * When Basic Auth is in use and no user name is held yet, both upload methods first call
 * refreshDirectPostDataState, which fetches the data post override from GatekeeperApiClient and
 * writes its credentials back to GlobalState for later calls to reuse. Data goes out as one
 * fixed-length body through HttpURLConnection, while media goes through MultipartLargeUtility.
 * Failures in the upload steps are wrapped in GatekeeperException, keeping the HTTP status where
 * one was received.
 */
package com.sydadex.fastfield.utility;

import android.util.Base64;

import com.sydadex.fastfield.fieldmodels.DataPostOverride;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.gatekeeper.MultipartLargeUtility;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class SubmissionUtils {

    private static final String TAG = SubmissionUtils.class.getSimpleName();
    /**
     * Applied to both the connect and the read timeout of the data post, in milliseconds.
     */
    private static final int TIMEOUT = 600000; // ten minutes
    /**
     * Number of chars copied from the form string to the request body per write.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * Posts formString as the request body to directDataPostUrl and returns true once the server
     * answers with a status from 200 through 399. Any other status or any I/O problem throws
     * instead, so the result is never false. accountId is only used to refresh Basic Auth
     * credentials.
     */
    public static boolean directPostFormData(String formString, String directDataPostUrl, int accountId) throws GatekeeperException {

        // Compared case-insensitively, so "basic auth" also matches; a null security method sends
        // no Authorization header.
        boolean isBasicAuth = GlobalState.getInstance().getDataPostSecurityMethod() != null && GlobalState.getInstance().getDataPostSecurityMethod().equalsIgnoreCase("Basic Auth");

        // Read before the credential refresh and read again after it, since the refresh may
        // replace the stored key.
        String DirectDataPostAPIKey = GlobalState.getInstance().getDataPostAPIKey();
        OutputStream os = null;
        int responseCode;

        HttpURLConnection connection = null;
        try {

            // openConnection does not connect yet, so the request properties below can still be
            // set.
            connection = (HttpURLConnection) new URL(directDataPostUrl).openConnection();

            if (isBasicAuth) {

                // A blank user name triggers a fetch of credentials from the server. The refresh
                // throws IllegalStateException if the override is missing or uses another security
                // method, and the generic catch below turns that into a GatekeeperException.
                if (Utilities.stringIsBlank(GlobalState.getInstance().getDataPostUserName())) {
                    refreshDirectPostDataState(accountId, "Basic Auth");
                    DirectDataPostAPIKey = GlobalState.getInstance().getDataPostAPIKey();
                }

                // Header value is "Basic " plus Base64 of "user:password" with both parts trimmed;
                // NO_WRAP keeps the encoding on one line, since a line break would split the
                // header. For example user "ann" and password "pw" give "Basic YW5uOnB3".
                String credential = String.format("Basic %s", Base64.encodeToString(String.format("%s:%s", GlobalState.getInstance().getDataPostUserName().trim(), GlobalState.getInstance().getDataPostPassword().trim()).getBytes(), Base64.NO_WRAP));

                int appVersionCode = Utilities.getVersionCode(GlobalState.getInstance().applicationContext);
                String appVersionName = Utilities.getVersionName(GlobalState.getInstance().applicationContext);

                connection.setRequestProperty("Authorization", credential);
                // Identifies the client as android-<versionCode>-<versionName>, e.g.
                // android-42-3.1.0 for code 42 and name 3.1.0.
                connection.setRequestProperty("X-Gatekeeper-Client", String.format("android-%s-%s", appVersionCode, appVersionName));
                // The JSON content type is only declared on the Basic Auth path.
                connection.setRequestProperty("Content-Type", "application/json");
            }

            // The API key header does not depend on the security method and is added whenever a
            // key is present.
            if (!Utilities.stringIsBlank(DirectDataPostAPIKey)) {
                connection.setRequestProperty("X-API-KEY", DirectDataPostAPIKey);
            }

            connection.setUseCaches(false);
            connection.setReadTimeout(TIMEOUT);
            connection.setConnectTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            // Output must be enabled before getOutputStream is called, or the connection refuses a
            // request body.
            connection.setDoOutput(true);
            // the body is written in the default charset, so its byte count is the content length
            connection.setFixedLengthStreamingMode(formString.getBytes().length);
            os = connection.getOutputStream();

            try (StringReader reader = new StringReader(formString);
                 OutputStreamWriter writer = new OutputStreamWriter(os)) {

                // Copies the body in BUFFER_SIZE chunks; the total written must equal the fixed
                // length declared above or the post fails.
                char[] buf = new char[BUFFER_SIZE];
                int read;
                while ((read = reader.read(buf)) != -1)
                    writer.write(buf, 0, read);
                writer.flush();
            }

            if (os != null) {
                os.close();
            }

            // Waits for the server's status line, up to the read timeout.
            responseCode = connection.getResponseCode();

            // Statuses from 200 through 399 count as success; anything else is an error, with the
            // error body attached when there is one.
            if (responseCode < HttpURLConnection.HTTP_OK || responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {

                String errorContent = getErrorResponse(connection);

                if (Utilities.stringIsBlank(errorContent)) {
                    // null string error content is invalid, server-side error
                    throw new GatekeeperException(String.format("Invalid Response from direct post server at: %s", directDataPostUrl), responseCode);
                }

                throw new GatekeeperException(String.format("Error Response from direct post server at: %s content: %s", directDataPostUrl, errorContent), responseCode);

            }

        } catch (GatekeeperException e) {
            // keep the status code of an HTTP error response
            throw e;
        } catch (Exception e) {
            // Covers URL, I/O and credential refresh failures, which carry no status code.
            throw new GatekeeperException(String.format("Direct post failed while calling: %s. Exception: %s", directDataPostUrl, e.getMessage()));

        } finally {
            if (connection != null) {
                // Releases the connection whether the post succeeded or threw.
                connection.disconnect();
            }
        }

        return true;
    }

    /**
     * Uploads filename from formMediaDirectory to directMediaPostUrl as a multipart request with a
     * "Content-Type" form field and a "file" part. Returns true or throws.
     */
    public static boolean directPostFormMedia(String formMediaDirectory, String filename, String directMediaPostUrl, int accountId) throws GatekeeperException {

        File file = new File(formMediaDirectory, filename);
        // Checked before any network work, so a missing file or blank URL fails at once with no
        // status code.
        if (!file.exists() || Utilities.stringIsBlank(directMediaPostUrl)) {
            Utilities.logError(TAG, String.format("directPostFormMedia(), file does not exist or direct post media URL is missing. File: %s; URL: %s", filename, directMediaPostUrl));
            throw new GatekeeperException(String.format("SubmissionUtils, directPostFormMedia(), file not created. File: %s; URL: %s", filename, directMediaPostUrl));
        }

        boolean isBasicAuth = GlobalState.getInstance().getDataPostSecurityMethod() != null && GlobalState.getInstance().getDataPostSecurityMethod().equalsIgnoreCase("Basic Auth");

        // This refresh sits outside the try, so its IllegalStateException reaches the caller
        // unwrapped.
        if (isBasicAuth && Utilities.stringIsBlank(GlobalState.getInstance().getDataPostUserName())) {
            refreshDirectPostDataState(accountId, "Basic Auth");
        }

        // Credentials are read after the refresh so they hold any values it stored.
        String directMediaPostAPIkey = GlobalState.getInstance().getDataPostAPIKey();
        String DataPostUserName = GlobalState.getInstance().getDataPostUserName();
        String dataPostPassword = GlobalState.getInstance().getDataPostPassword();

        // MIME type derived from the file name, sent below as a form field named Content-Type.
        String sMimeType = LibraryUtils.getContentType(filename);

        try {
            MultipartLargeUtility multipart = new MultipartLargeUtility(directMediaPostUrl, "UTF-8", isBasicAuth, DataPostUserName, dataPostPassword, directMediaPostAPIkey);

            multipart.addFormField("Content-Type", sMimeType);
            multipart.addFilePart("file", file);

            String result = multipart.finish();

            // A null result counts as success whatever the status; otherwise a status below 300
            // passes, so 204 returns true and 400 throws with that code.
            if (result == null || multipart.getResponseCode() < 300) {
                return true;

            } else {
                Utilities.logError(TAG, String.format("directPostFormMedia() : StatusCode = %s, Reason = %s. Media Upload Failed ", multipart.getResponseCode(), multipart.getResponseMessage()));
                throw new GatekeeperException((String.format("HTTP Error  directPostFormMedia() - HttpResponseException - Media Upload Failed , Reason = %s", multipart.getResponseMessage()))
                        , multipart.getResponseCode());
            }
        } catch (GatekeeperException e) {
            // keep the status code of an HTTP error response
            throw e;
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("directPostFormMedia() : Error uploading file : %s, Exception : %s", filename, e.getMessage()));
            throw new GatekeeperException(String.format("HTTP Error - directPostFormMedia() : Error uploading file : %s, Exception : %s", filename, e.getMessage()));
        }
    }

    /**
     * Fetches the account's data post override from the Gatekeeper API and copies its user name,
     * password and API key into GlobalState, where later posts read them. Throws
     * IllegalStateException, leaving GlobalState unchanged, when no override comes back or its
     * security method differs, ignoring case, from expectedSecurityMethod.
     */
    private static void refreshDirectPostDataState(int accountId, String expectedSecurityMethod) throws GatekeeperException {

        DataPostOverride directPostData = GatekeeperApiClient.getInstance().getDataPostOverride(accountId);

        if (directPostData == null || !expectedSecurityMethod.equalsIgnoreCase(directPostData.getDataPostSecurityMethod())) {

            String errorInfo = "Null directPostData during refresh.";

            if (directPostData != null) {
                errorInfo = String.format("Expected '%s' but found Auth Type: %s", expectedSecurityMethod, directPostData.getDataPostSecurityMethod());
            }

            throw new IllegalStateException("DirectPostData is invalid; " + errorInfo);
        }

        GlobalState.getInstance().setDataPostUserName(directPostData.getDataPostUserName());
        GlobalState.getInstance().setDataPostPassword(directPostData.getDataPostPassword());
        GlobalState.getInstance().setDataPostAPIKey(directPostData.getDataPostAPIKey());
    }

    /**
     * Returns the whole error body as one string: the \A delimiter matches only at the start of
     * input, so a single next() reads everything. An empty body gives "", and a null error stream
     * makes the Scanner constructor throw, which the catch absorbs.
     */
    private static String getErrorResponse(HttpURLConnection connection) {
        String responseText = "";

        try (InputStream response = connection.getErrorStream();
             Scanner scanner = new Scanner(response)) {
            responseText = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";

        } catch (Exception e) {
            // no readable error body; return what was read so far
        }

        return responseText;
    }
}
