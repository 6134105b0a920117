/*
 * Sends the app's requests to the Gatekeeper web API and turns the JSON replies into the app's
 * model objects, throwing GatekeeperException when a call fails. A few private transport helpers
 * open HttpURLConnections instrumented by Firebase Performance, attach the session token kept in
 * GlobalState, read the body and wrap it in a GatekeeperResult. The public methods build a path on
 * getBaseUrl(), pick a helper and check the reported code before parsing. Shared state lives in
 * GlobalState: authenticate and getAnonymousSession store the session token and expiry that later
 * requests send and isSessionValid checks, while the anonymous dispatch launch flag switches
 * endpoints and adds the launch token. Uploads take two steps: upload parameters come from
 * Gatekeeper, then mediaAmazonUploadFile posts the file to Amazon S3, and formResultCreate uses
 * this to store a submission before its pending marker.
 */
package com.sydadex.fastfield.gatekeeper;

import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.sydadex.fastfield.data.RemoteLookupAuth;
import com.sydadex.fastfield.fieldmodels.Alert;
import com.sydadex.fastfield.fieldmodels.DataPostOverride;
import com.sydadex.fastfield.fieldmodels.FloatingUserAccount;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.FormDispatch;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.fieldmodels.GlobalListData;
import com.sydadex.fastfield.fieldmodels.LibraryGroup;
import com.sydadex.fastfield.fieldmodels.LookupData;
import com.sydadex.fastfield.fieldmodels.LookupField;
import com.sydadex.fastfield.fieldmodels.WorkflowInfo;
import com.sydadex.fastfield.fieldmodels.WorkflowWrapper;
import com.sydadex.fastfield.model.AvailableAccount;
import com.sydadex.fastfield.model.PendingForm;
import com.sydadex.fastfield.model.RouteResult;
import com.sydadex.fastfield.model.UserGroupUser;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.ParseUtil;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.SubmissionUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.SimpleTimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton with no instance fields; every setting it reads, such as the session token, the
 * production URL and the launch token, comes from GlobalState, so calls from different places
 * share the same login.
 */
public class GatekeeperApiClient {

    private static final String TAG = "GatekeeperApiClient";

    /**
     * Selects which prefixed group of keys (media, submission or pending) mediaAmazonUploadFile
     * reads from the upload parameters; PENDING also changes the key the file is stored under.
     */
    public enum UploadFileType {
        MEDIA,
        SUBMISSION,
        PENDING
    }

    /**
     * Milliseconds. The GET, DELETE, PDF stream, remote lookup and form retrieve requests use it
     * as both connect and read timeout, while the two POST/PUT helpers set only the connect
     * timeout from it.
     */
    private static int TIMEOUT = 600000; //10 minutes
    /**
     * Milliseconds, used for both connect and read only by httpPostAuthenticate, so a login
     * attempt gives up far sooner than the other calls.
     */
    private static int TIMEOUT_ONE_MINUTE = 60000;
    /**
     * Used by httpGet's line loop: memory is first checked once more than MAX_SIZE / 10 = 100000
     * lines have been read, then once every 101 further lines, and this same number is the figure
     * heap use is compared with.
     */
    private static int MAX_SIZE = 1000000;

    /**
     * Built when the class loads; with the constructor private, getInstance always hands out this
     * one object.
     */
    private static final GatekeeperApiClient instance = new GatekeeperApiClient();

    private GatekeeperApiClient() {
    }

    public static GatekeeperApiClient getInstance() {
        return instance;
    }

    /**
     * Returns the production URL stored in GlobalState, adding a trailing slash when it lacks one
     * so callers can append paths such as "api/..." directly; for example a stored "host/app"
     * becomes "host/app/", while "host/app/" is returned unchanged. When the stored URL is blank,
     * a fixed default host is returned, which already ends in a slash.
     */
    public static String getBaseUrl() {

        if (! Utilities.stringIsBlank(GlobalState.getInstance().getProdUrl())) {
            if (GlobalState.getInstance().getProdUrl().endsWith("/")) {
                return GlobalState.getInstance().getProdUrl();
            } else {
                return GlobalState.getInstance().getProdUrl() + "/";
            }
        }
        else {
            return "https://mmgatekeeper.azurewebsites.net/";
        }

    }


    /**
     * Opens an authenticated GET and returns the raw body stream instead of reading it. On success
     * the connection is not disconnected, because that would cut the stream the caller is about to
     * read, so the caller owns reading and closing it. Any failure, including a status other than
     * 200, is logged and surfaces as GatekeeperException.
     */
    private InputStream httpGetInputStream(String urlString) throws GatekeeperException {

        try {

            URL url = new URL(urlString);

            Utilities.logRemoteDebug(TAG, String.format("httpGetInputStream() === DEBUG ===, urlStr : %s", urlString));

            HttpURLConnection httpClient = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            httpClient.setRequestMethod("GET");
            httpClient.setRequestProperty("X-Gatekeeper-SessionToken", GlobalState.getInstance().getSessionToken());
            httpClient.setReadTimeout(TIMEOUT);
            httpClient.setConnectTimeout(TIMEOUT);

            int responseCode = httpClient.getResponseCode();
            // Only exactly 200 counts as success here; the connection is dropped before throwing
            // because no stream will be handed out.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                String message = String.format("Expected HTTP 200 OK, but got: %s", responseCode);
                httpClient.disconnect();
                throw new GatekeeperException(message, responseCode);
            }

            return httpClient.getInputStream();

        }
        catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("httpGetInputStream error for url %s: %s", urlString, e.getMessage()));
            throw new GatekeeperException(e);
        }

    }

    /**
     * Public entry point for ordinary JSON GETs; the reply is always built as a non-SSO result.
     */
    public GatekeeperResult httpGet(String urlString, String source) throws GatekeeperException {
        return httpGet(urlString, source, false);
    }

    /**
     * Performs an authenticated GET, reads the whole body into memory and parses it as one
     * JSONObject inside a GatekeeperResult. The isSSO flag is only passed through to
     * GatekeeperResult, which lets retrieveSSOUrl read the SSO URL from the result. A status other
     * than 200 throws with that status code, and the connection is disconnected in finally
     * whatever the outcome.
     */
    private GatekeeperResult httpGet(String urlString, String source, boolean isSSO) throws GatekeeperException {

        HttpURLConnection httpClient = null;

        try {

            URL url = new URL(urlString);

            httpClient = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            httpClient.setRequestMethod("GET");
            httpClient.setRequestProperty("X-Gatekeeper-SessionToken", GlobalState.getInstance().getSessionToken());
            // Adds the shared client headers from GatekeeperClientHeaders; httpPostOrPut adds them
            // too, but httpDelete, httpGetInputStream, httpPostOrPutResponse and
            // httpPostAuthenticate do not.
            GatekeeperClientHeaders.applyTo(httpClient);

            // During an anonymous dispatch launch there is no user login, so the launch token,
            // Base64 encoded, is sent in X-TokenId next to whatever session token GlobalState
            // currently holds.
            if (GlobalState.getInstance().isAnonDispatchLaunch()) {
                String base64 = Utilities.base64Encode(GlobalState.getInstance().getLaunchToken());
                httpClient.setRequestProperty("X-TokenId", base64);
            }

            httpClient.setReadTimeout(TIMEOUT);
            httpClient.setConnectTimeout(TIMEOUT);


            int responseCode = httpClient.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK) {
                // Redirects also land in this branch, so the Location header is logged to show
                // where the server pointed; it is null when the response carries none.
                String locationHeader = httpClient.getHeaderField("Location");

                Utilities.logError(TAG, String.format("httpGet() - source: %s : Http Response Code: %s; Location Header: %s", source, responseCode, locationHeader));

                String message = String.format("GatekeeperApiClient, httpGet() %s : error, Http Response code = %s; Location Header: %s", source, responseCode, locationHeader);
                throw new GatekeeperException(message, responseCode);
            }
            else {

                // construct the json string and put into string builder
                StringBuilder content = new StringBuilder();
                // A JSON string value cannot contain a raw line break, so trimming each line only
                // removes whitespace between tokens and the parsed object is the same as if the
                // body had been read untouched.
                try (BufferedReader rd = new BufferedReader(new InputStreamReader(httpClient.getInputStream()))) {

                    String line;
                    int characterCount = 0;
                    int lineCount = 0;
                    while ((line = rd.readLine()) != null) {
                        content.append(line.trim());
                        content.append('\n');
                        lineCount++;
                        if ( lineCount > (int)(MAX_SIZE / 10) ) {
                            characterCount++;
                            if (characterCount > 100) {
                                if ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) < MAX_SIZE) {
                                    String message = String.format("GatekeeperApiClient, httpGet() %s : error!, To prevent an app crash,cancelling an operation using too much memory.", source);
                                    throw new GatekeeperException(message, responseCode);
                                } else {
                                    characterCount = 0;
                                }
                            }
                        }
                    }
                }

                // An empty body or one that is not a JSON object makes the JSONObject constructor
                // throw, which the generic catch below turns into a GatekeeperException.
                GatekeeperResult results = new GatekeeperResult(new JSONObject(content.toString()), isSSO);

                return results;
            }
        }
        catch (GatekeeperException e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("httpGet() - GateKeepException; source: %s; message: %s", source, e.getMessage()));
            throw e;
        }
        catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("httpGet() - Exception; source: %s; message: %s", source, e.getMessage()));
            throw new GatekeeperException(e);
        }
        finally {
            if (httpClient != null) {
                httpClient.disconnect();
            }
        }
    }

    /**
     * Same flow as httpGet but with the DELETE method, and without the shared client headers, the
     * X-TokenId header, line trimming or the memory check; a status other than 200 throws with
     * that status.
     */
    public GatekeeperResult httpDelete(String urlString, String source) throws GatekeeperException {

        HttpURLConnection httpClient = null;

        try {

            Utilities.logRemoteDebug(TAG, String.format("httpGet() === DEBUG ===, urlStr : %s", urlString));

            URL url = new URL(urlString);
            httpClient = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            httpClient.setRequestMethod("DELETE");
            httpClient.setRequestProperty("X-Gatekeeper-SessionToken", GlobalState.getInstance().getSessionToken());
            httpClient.setReadTimeout(TIMEOUT);
            httpClient.setConnectTimeout(TIMEOUT);

            int responseCode = httpClient.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK) {
                Utilities.logError(TAG, String.format("httpDelete() %s : Http Response Code = %s %s", source, responseCode, "Null Result"));
                throw new GatekeeperException(String.format("GatekeeperApiClient, httpDelete() %s : error!", source), responseCode);
            }
            else {

                try (BufferedReader rd = new BufferedReader(new InputStreamReader(httpClient.getInputStream()))) {
                    // construct the json string and put into string builder

                    StringBuilder content = new StringBuilder();
                    String line;
                    while ((line = rd.readLine()) != null) {
                        content.append(line);
                        content.append('\n');
                    }

                    // Built with isSSO false, as httpGet does for ordinary calls.
                    GatekeeperResult results = new GatekeeperResult(new JSONObject(content.toString()), false);
                    return results;
                }
            }
        }
        catch (GatekeeperException e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("httpDelete() - GateKeepException %s : %s", source, e.getMessage()));
            throw e;
        }
        catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("httpDelete() - Exception %s : %s", source, e.getMessage()));
            throw new GatekeeperException(e);
        }
        finally {
            if (httpClient != null) {
                httpClient.disconnect();
            }
        }

    }


    /**
     * Sends query as a UTF-8 JSON body with the given method (callers here pass POST or PUT) and
     * parses the reply into a GatekeeperResult. There is no explicit status check:
     * HttpURLConnection.getInputStream throws for statuses of 400 and above, which lands in the
     * catch, so a returned result comes from a response below 400 and callers test the code the
     * result reports.
     */
    public GatekeeperResult httpPostOrPut(String urlString, String requestMethod, String query, String source) throws GatekeeperException {

        HttpURLConnection con = null;
        try {

            URL url = new URL(urlString);

            con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            con.setRequestProperty("X-Gatekeeper-SessionToken", GlobalState.getInstance().getSessionToken());

            // Anonymous launches identify themselves with the Base64 launch token, just as httpGet
            // does.
            if (GlobalState.getInstance().isAnonDispatchLaunch()) {
                String base64 = Utilities.base64Encode(GlobalState.getInstance().getLaunchToken());
                con.setRequestProperty("X-TokenId", base64);
            }

            con.setUseCaches(false);
            con.setRequestProperty("Content-Type", "application/json");

            // The client header is built from the installed app version; for example version code
            // 42 with version name 3.1 gives "android-42-3.1".
            int versionCode = Utilities.getVersionCode(GlobalState.getInstance().applicationContext);
            String versionName = Utilities.getVersionName(GlobalState.getInstance().applicationContext);
            String versionString = String.format("android-%s-%s", versionCode, versionName);
            con.setRequestProperty("X-Gatekeeper-Client", versionString);
            GatekeeperClientHeaders.applyTo(con);

            con.setConnectTimeout(TIMEOUT);
            // The method is set from the caller's argument before the body is written; an empty
            // query, as the group dispatch calls pass, writes a zero-length body.
            con.setRequestMethod(requestMethod);
            con.setDoInput(true);
            con.setDoOutput(true);

            // Send our JSON request
            OutputStream out = con.getOutputStream();
            try (BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8))) {
                wr.write(query);
                wr.flush();
            }
            finally {
                if (out != null) out.close();
            }


            // getOutputStream has already opened the connection, so this connect() call adds
            // nothing; the request is actually completed when the response stream is requested
            // below.
            con.connect();

            // Lines are joined without a separator, which leaves the JSON meaning unchanged
            // because line breaks are never needed between JSON tokens.
            try (BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()))) {

                StringBuilder content = new StringBuilder();
                String line;
                while ((line = rd.readLine()) != null) {
                    content.append(line);
                }

                // Uses the single-argument GatekeeperResult constructor, whereas httpGet passes
                // the isSSO flag.
                GatekeeperResult results = new GatekeeperResult(new JSONObject(content.toString()));
                return results;
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("%s error: %s", source, e.getMessage()));
            throw new GatekeeperException(e);
        }
        finally {
            if (con != null) {
                con.disconnect();
            }
        }

    }

    /**
     * POST-only twin of httpPostOrPut that returns the raw body string instead of a
     * GatekeeperResult, leaving parsing to the caller; retrieveWorkflowInfo uses it so it can read
     * the reply's code and data fields itself. Unlike httpPostOrPut it adds neither X-TokenId nor
     * the shared client headers.
     */
    private String httpPostOrPutResponse(String urlString, String query) throws GatekeeperException {

        HttpURLConnection con = null;
        StringBuilder content = new StringBuilder();

        try {

            URL url = new URL(urlString);

            Utilities.logRemoteDebug(TAG, String.format("httpGet() === DEBUG ===, urlStr : %s", urlString));

            con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            con.setRequestProperty("X-Gatekeeper-SessionToken", GlobalState.getInstance().getSessionToken());
            con.setUseCaches(false);
            con.setRequestProperty("Content-Type", "application/json");

            int versionCode = Utilities.getVersionCode(GlobalState.getInstance().applicationContext);
            String versionName = Utilities.getVersionName(GlobalState.getInstance().applicationContext);
            String versionString = String.format("android-%s-%s", versionCode, versionName);
            con.setRequestProperty("X-Gatekeeper-Client", versionString);

            con.setConnectTimeout(TIMEOUT);
            con.setRequestMethod("POST");
            con.setDoInput(true);
            con.setDoOutput(true);

            // Send our JSON request
            OutputStream out = con.getOutputStream();
            try (BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8))) {
                wr.write(query);
                wr.flush();
            }
            finally {
                if (out != null) out.close();
            }

            con.connect();

            try (BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()))) {

                String line;
                while ((line = rd.readLine()) != null) {
                    content.append(line);
                }
            }

            return content.toString();

        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("httpPostOrPutResponse() : %s", e.getMessage()));
            throw new GatekeeperException(e);
        }
        finally {
            if (con != null) {
                con.disconnect();
            }
        }

    }


    /**
     * Login POST: the caller supplies both the credential header name and its value, so the
     * session token from GlobalState is not attached here. Both timeouts are one minute. The reply
     * is parsed into a GatekeeperResult that authenticate branches on; transport or parse failures
     * become GatekeeperException.
     */
    private GatekeeperResult httpPostAuthenticate(String urlString, String authType, String authorization, String query) throws GatekeeperException {

        HttpURLConnection con = null;

        try {

            Utilities.logRemoteDebug(TAG, String.format("httpPostAuthenticate - Start; url: %s", urlString));

            URL url = new URL(urlString);
            con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            Utilities.logRemoteDebug(TAG, "httpPostAuthenticate - Connection open.");


            // authenticate passes either "Authorization" with a Basic value or
            // "X-Gatekeeper-SessionToken" with an SSO token, so this one line covers both login
            // kinds.
            con.setRequestProperty(authType, authorization);
            con.setUseCaches(false);
            con.setRequestProperty("Content-Type", "application/json");
            con.setDoInput(true);
            con.setDoOutput(true);
            int versionCode = Utilities.getVersionCode(GlobalState.getInstance().applicationContext);
            String versionName = Utilities.getVersionName(GlobalState.getInstance().applicationContext);
            String versionString = String.format("android-%s-%s", versionCode, versionName);
            con.setRequestProperty("X-Gatekeeper-Client", versionString);
            con.setReadTimeout(TIMEOUT_ONE_MINUTE);
            con.setConnectTimeout(TIMEOUT_ONE_MINUTE);
            con.setRequestMethod("POST");

            con.setDoInput(true);
            con.setDoOutput(true);

            Utilities.logRemoteDebug(TAG, "httpPostAuthenticate - Connection open. Posting...");

            // Send our JSON request
            try (OutputStream out = con.getOutputStream()){
                // The writer and the stream are both closed by the try blocks before connect() and
                // the response read below.
                try (BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8))) {
                    wr.write(query);
                    wr.flush();
                }
            }

            con.connect();

            Utilities.logRemoteDebug(TAG, "httpPostAuthenticate - Building response");

            StringBuilder content = new StringBuilder();
            try (BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()))) {

                String line;
                while ((line = rd.readLine()) != null) {
                    content.append(line);
                }
            }

            String responseString = content.toString();
            // An empty body makes the JSONObject constructor throw, which the catch turns into a
            // GatekeeperException.
            GatekeeperResult results = new GatekeeperResult(new JSONObject(responseString));

            Utilities.logRemoteDebug(TAG, String.format("httpPostAuthenticate - responseString length: %s",responseString.length()));

            Utilities.logRemoteDebug(TAG, "httpPostAuthenticate - Done");

            return results;
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("httpPostAuthenticate() exception: %s", e.getMessage()));
            throw new GatekeeperException(e);
        }
        finally {
            if (con != null) {
                con.disconnect();
            }
        }

    }

    /**
     * Posts query to the lookup field's own remote URL, not to the Gatekeeper base URL, and turns
     * the reply's resultMappings array into a map from fieldKey to value. Returns null when the
     * body is the literal text null (any case) or has no resultMappings array; transport and parse
     * failures throw GatekeeperException. Credentials for the remote call can be fetched from
     * Gatekeeper through remoteLookupAuthentication and are kept on the field itself.
     */
    public HashMap<String, String> retrieveRemoteLookup(LookupField searchField, String query, int formId) throws GatekeeperException {

        HttpURLConnection con = null;

        try {

            URL url = new URL(searchField.getRemoteUrl());

            con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            con.setUseCaches(false);
            con.setRequestProperty("Content-Type", "application/json");
            con.setReadTimeout(TIMEOUT);
            con.setConnectTimeout(TIMEOUT);
            con.setRequestMethod("POST");

            con.setDoInput(true);
            con.setDoOutput(true);

            if (searchField.isBasicAuth() || searchField.isTokenAuth() && searchField.getRemoteAuth() == null) {
                RemoteLookupAuth newAuth = GatekeeperApiClient.getInstance().remoteLookupAuthentication(searchField.getLookupRemoteId(), formId);
                // The fetched credentials are stored on searchField, so the getRemoteAuth() checks
                // that follow see a non-null value and later lookups on the same field object can
                // reuse them.
                searchField.setRemoteAuth(newAuth);
            }


            if (searchField.isBasicAuth() && searchField.getRemoteAuth() != null) {
                String userpass = searchField.getUserName() + ":" + searchField.getPassword();
                // Basic auth value is user:password in Base64; for example user a with password b
                // gives "Basic YTpi". NO_WRAP keeps the encoding on one line, which a header value
                // needs.
                String basicAuth = "Basic " + new String(Base64.encode(userpass.getBytes(), Base64.NO_WRAP));
                con.addRequestProperty("Authorization", basicAuth);
            }

            if (searchField.isTokenAuth() && searchField.getRemoteAuth() != null) {
                // Token auth sends one extra header whose name and value both come from the lookup
                // field.
                con.setRequestProperty(searchField.getTokenAuthKey(), searchField.getTokenAuthValue());
            }


            OutputStream out = con.getOutputStream();
            try (BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"))) {
                wr.write(query);
                wr.flush();
            }
            finally {
                if (out != null) out.close();
            }

            con.connect();

            StringBuilder content = new StringBuilder();

            try (BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()))) {

                String line;
                while ((line = rd.readLine()) != null) {
                    content.append(line);
                }
            }

            // A body that is exactly the text null, ignoring case, means the remote service found
            // nothing and yields null instead of an error.
            if (! content.toString().equalsIgnoreCase("null")) {

                String responseString = content.toString();
                // The reply may be a JSON object wrapped inside a JSON string, so everything
                // outside the first { and the last } is cut off, each whitespace run (also inside
                // values) becomes one space, and escaped quotes are unescaped. For example a body
                // of "{\"a\": 1}" with its outer quotes becomes {"a": 1}. A body without any {
                // makes substring throw, which ends in GatekeeperException.
                String trimmO = responseString.substring(responseString.indexOf("{"), responseString.lastIndexOf("}") + 1);
                String replaceBackslash = trimmO.replaceAll("\\s+", " ");
                String replacedQuote = replaceBackslash.replace("\\\"", "\"");

                JSONObject jsonObject = new JSONObject(replacedQuote);

                JSONArray resultsArray = jsonObject.optJSONArray("resultMappings");

                if (resultsArray != null) {

                    HashMap<String, String> resultsHash = new HashMap<>();

                    int len = resultsArray.length();

                    for (int i = 0; i < len; i++) {

                        // A malformed entry, including a null one, is logged and skipped so it
                        // does not lose the other mappings; when two entries share a fieldKey the
                        // later value wins.
                        try {

                            JSONObject thisResult = resultsArray.optJSONObject(i);

                            String fieldKey = thisResult.optString("fieldKey");
                            String returnValue = thisResult.optString("value");

                            resultsHash.put(fieldKey, returnValue);
                        }
                        catch (Exception e) {
                            Utilities.logException(e);
                            Utilities.logError(TAG, String.format("retrieveRemoteLookup()%s, Exception: %s", ") Retrieve Mapping: " + searchField.getMappingName(), e.getMessage()));
                        }
                    }
                    return resultsHash;
                }
                else {
                    return null;
                }
            }
            else {
                return null;
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("retrieveRemoteLookup()%s, Exception : %s", ") : " + searchField.getMappingName(), e.getMessage()));
            throw new GatekeeperException(e);
        }
        finally {
            if (con != null) {
                con.disconnect();
            }
        }

    }

    /**
     * GETs the lookup global list definitions of the given account and wraps the whole data object
     * in an AuthenticateResult constructed with true as its second argument, whereas the session
     * methods pass false.
     */
    public AuthenticateResult retrieveLookupGlobalListDefinitions(int accountId) throws GatekeeperException {

        String source = "retrieveLookupGlobalListDefinitions()";
        Utilities.logInfo(TAG, "retrieveLookupGlobalListDefinitions, account " + accountId);

        String urlString = GatekeeperApiClient.getBaseUrl() + "api/account/" + accountId + "/LookupGlobalLists";

        GatekeeperResult results = httpGet(urlString, source);

        // httpGet has already thrown for any HTTP status other than 200, so this check acts on the
        // code GatekeeperResult reports for the parsed reply.
        if (results.getCode() != HttpURLConnection.HTTP_OK) {
            throw new GatekeeperException(results.getError(), results.getCode());
        }

        AuthenticateResult lookupResults = new AuthenticateResult(results.getData(), true);

        return lookupResults;
    }

    /**
     * Trades an anonymous dispatch token, sent Base64 encoded in the query, for a session token
     * and stores it with its expiry in GlobalState. Every later Gatekeeper request sends that
     * token, and isSessionValid judges it, so this must run before other anonymous calls that need
     * a session.
     */
    public AuthenticateResult getAnonymousSession(String anonTokenId) throws GatekeeperException {

        String source = "getAnonymousSession()";
        Utilities.logInfo(TAG, "getAnonymousSession");

        String urlString = getBaseUrl() + "api/sessiontoken?tokenId=" + Utilities.base64Encode(anonTokenId);

        GatekeeperResult results = httpGet(urlString, source);

        if (results.getCode() != HttpURLConnection.HTTP_OK) {
            throw new GatekeeperException(results.getError(), results.getCode());
        }

        AuthenticateResult authenticateResults = new AuthenticateResult(results.getData(), false);

        // set Global session info
        GlobalState.getInstance().setSessionToken(authenticateResults.getSessionToken());

        String sessionExpiration = authenticateResults.getSessionExpiration();
        // The ISO 8601 expiration text is turned into epoch milliseconds so isSessionValid can
        // compare it directly with the current UTC time.
        GlobalState.getInstance().setSessionTokenExpireUtcMillis(Utilities.parse8601DateStringAsMillis(sessionExpiration));

        return authenticateResults;

    }

    /**
     * Returns the dispatchStatus field of an anonymous dispatch, or an empty string when the field
     * is absent (optString's default). Any reported code up to 201 is accepted as success.
     */
    public String getAnonDispatchStatus(String anonTokenId) throws GatekeeperException {

        String source = "getAnonDispatchStatus()";
        Utilities.logInfo(TAG, "getAnonymousSession");

        String urlString = String.format("%sapi/formdispatchanon/statusretrieve/%s", getBaseUrl(), Utilities.base64Encode(anonTokenId));

        GatekeeperResult results = httpGet(urlString, source);

        if (results.getCode() > HttpURLConnection.HTTP_CREATED) {
            throw new GatekeeperException(results.getError(), results.getCode());
        }

        return results.getData().optString("dispatchStatus");

    }

    /**
     * Chooses the anonymous or signed-in lookup list endpoint from the launch mode, then builds
     * LookupData from data.searchResults; a missing or non-object searchResults becomes
     * GatekeeperException.
     */
    public LookupData retrieveLookupListDefinitionById(String lookupId) throws GatekeeperException {

        String source = "retrieveLookupListDefinitionById()";
        Utilities.logInfo(TAG, "retrieveLookupListDefinitionById");

        GatekeeperResult results;

        if (GlobalState.getInstance().isAnonDispatchLaunch()) {

            String urlString = GatekeeperApiClient.getBaseUrl() + "api/lookuplistanon/" + lookupId;
            results = httpGet(urlString, source);

        }
        else {

            String urlString = GatekeeperApiClient.getBaseUrl() + "api/lookuplist/" + lookupId;
            results = httpGet(urlString, source);

        }

        if (results.getCode() != HttpURLConnection.HTTP_OK) {
            throw new GatekeeperException(results.getError(), results.getCode());
        }

        try {

            LookupData lookupData = new LookupData(results.getData().getJSONObject("searchResults"));

            return lookupData;
        } catch (Exception e) {
            throw new GatekeeperException(e);
        }

    }

    /**
     * Downloads every global list the session can see and scans them in order for the one whose
     * listId matches, ignoring case; for example a requested "ab12" matches a stored "AB12".
     * Returns null when listId is null or nothing matches. An entry that is not an object or lacks
     * listId throws, ending the search with GatekeeperException.
     */
    public GlobalListData retrieveGlobalListById(String listId) throws GatekeeperException {

        String source = "retrieveGlobalListById()";
        Utilities.logInfo(TAG, "retrieveGlobalListById");

        if (listId != null) {
            String urlString = GatekeeperApiClient.getBaseUrl() + "api/globallists";

            GatekeeperResult results = httpGet(urlString, source);

            if (results.getCode() != HttpURLConnection.HTTP_OK) {
                throw new GatekeeperException(results.getError(), results.getCode());
            }

            try {

                JSONArray resultsArray = results.getData().getJSONArray("searchResults");

                if (resultsArray != null) {

                    int len = resultsArray.length();

                    for (int i = 0; i < len; i++) {

                        JSONObject thisResult = resultsArray.optJSONObject(i);
                        String thisId = thisResult.getString("listId");
                        if (listId.equalsIgnoreCase(thisId)) {
                            // found
                            return new GlobalListData(thisResult);
                        }
                    }
                }
            } catch (Exception e) {
                throw new GatekeeperException(e);
            }
        }
        return null;
    }

    /**
     * Anonymous counterpart that fetches one list directly by id instead of scanning all of them;
     * a null listId still returns null without a request.
     */
    public GlobalListData retrieveAnonymousGlobalListById(String listId) throws GatekeeperException {

        String source = "retrieveGlobalListById()";
        Utilities.logInfo(TAG, "retrieveGlobalListById");

        if (listId != null) {
            String urlString = GatekeeperApiClient.getBaseUrl() + "api/globallistanon/" + listId;

            GatekeeperResult results = httpGet(urlString, source);

            if (results.getCode() != HttpURLConnection.HTTP_OK) {
                throw new GatekeeperException(results.getError(), results.getCode());
            }

            try {

                return new GlobalListData(results.getData().getJSONObject("searchResults"));

            } catch (Exception e) {
                throw new GatekeeperException(e);
            }
        }
        return null;
    }


    /**
     * Asks the route endpoint which regional base URL serves username and returns it with a
     * trailing slash, for example a route "host/eu" becomes "host/eu/". The request goes to the
     * current getBaseUrl(), so it runs against whatever production URL GlobalState holds at the
     * time. Any failure, whether an HTTP error, a parse error or a thrown GatekeeperException, is
     * logged and returns an empty string, so callers only need a blank check.
     */
    public String getProdRegionUrl(String username) {

        String prodUrl = "";
        try {

            String routeUrl;
            String anonTokenId = GlobalState.getInstance().getLaunchToken();
            if (! Utilities.stringIsBlank(anonTokenId)) {
                String base64 = Utilities.base64Encode(anonTokenId);
                // Uri.encode keeps characters such as + or @ in the username from changing the
                // query; the launch token, when present, is added Base64 encoded.
                routeUrl = String.format("%sapi/route?username=%s&token=%s", GatekeeperApiClient.getBaseUrl(), Uri.encode(username), base64);
            }
            else {
                routeUrl = String.format("%sapi/route?username=%s", GatekeeperApiClient.getBaseUrl(), Uri.encode(username));
            }

            GatekeeperResult results = httpGet(routeUrl, "getRegion");

            if (results != null && results.getCode() == HttpURLConnection.HTTP_OK && results.getData() != null) {

                JSONObject resultData = results.getData();

                try {

                    prodUrl = resultData.getString("route");

                    // make sure ends with a slash
                    if (! Utilities.stringIsBlank(prodUrl) ) {
                        if ( ! prodUrl.endsWith("/")) {
                            prodUrl = prodUrl + "/";
                        }
                    }
                    // A blank route is returned as it is, without a slash added.
                    return prodUrl;
                } catch (Exception e) {
                    // Caught by the outer handler below, which logs it and falls back to an empty
                    // string.
                    throw new GatekeeperException(e);
                }
            }
            else {

                String resultCode = (results != null)
                        ? String.valueOf(results.getCode()) : "result code null";

                Utilities.logError(TAG, String.format("getRegion() : Http Response Code = %s", resultCode));

                prodUrl = "";
            }
        }
        catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("getRegion() : %s", e.getMessage()));
            prodUrl = "";
        }

        return prodUrl;
    }

    /**
     * Same route request as getProdRegionUrl, but the whole reply is returned as a RouteResult
     * paired with the original, unencoded username. Every failure is logged and yields null
     * instead of throwing.
     */
    public RouteResult getUserRoutes(String username) {

        // encode for any special characters like + or @ which have special meanings at the http-level
        String encUsername = Uri.encode(username);

        try {
            String routeUrl;
            String anonTokenId = GlobalState.getInstance().getLaunchToken();
            if (! Utilities.stringIsBlank(anonTokenId)) {
                String base64 = Utilities.base64Encode(anonTokenId);
                routeUrl = String.format("%sapi/route?username=%s&token=%s", GatekeeperApiClient.getBaseUrl(), encUsername, base64);
            }
            else {
                routeUrl = String.format("%sapi/route?username=%s", GatekeeperApiClient.getBaseUrl(), encUsername);
            }

            GatekeeperResult results = httpGet(routeUrl, "getQuickbaseSsoUrl");
            if (results != null && results.getCode() == HttpURLConnection.HTTP_OK && results.getData() != null) {
                JSONObject resultData = results.getData();
                try {
                    RouteResult routeResult = new RouteResult(username, resultData);
                    return routeResult;
                } catch (Exception e) {
                    throw new GatekeeperException(e);
                }
            }
            else {
                String resultCode = (results != null) ? String.valueOf(results.getCode()) : "result code null";
                Utilities.logError(TAG, String.format("getUserRoutes() : Http Response Code = %s", resultCode));
            }
        }
        catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("getUserRoutes() error: %s", e.getMessage()));
        }
        return null;
    }

    /**
     * Logs in with either Basic credentials or an SSO session token. Depending on the code the
     * result reports, it stores the new session in GlobalState and returns it, returns a
     * two-factor or expired-password result for the caller to act on, or throws. The previous
     * session is cleared through clearAuthorization before any request is sent.
     */
    public AuthenticateResult authenticate(String username, String password, String code, boolean singleSignOnToken)
            throws GatekeeperException {

        Utilities.logRemote(TAG, "authenticate() - entry ");

        Utilities.logRemoteDebug(TAG, String.format("authenticate - Start, username: %s, isSSO: %s; Calling clearAuthorization", username, singleSignOnToken));

        clearAuthorization();

        GlobalState appState = GlobalState.getInstance();

        String authorization;
        String authType;

        // Password login encodes username:password into a Basic header, for example user a and
        // password b give "Basic YTpi". For SSO the username argument carries the session token
        // itself and the password is ignored.
        if (! singleSignOnToken) {
            String userpass = username + ":" + password;
            authorization = "Basic " + new String(Base64.encode(userpass.getBytes(), Base64.NO_WRAP));
            authType = "Authorization";
        } else {
            authType = "X-Gatekeeper-SessionToken";
            authorization = username;
        }

        // The body always carries the device id, device description and two-factor code, even when
        // no code has been entered yet.
        String query = buildTwoFactor(code);

        Utilities.logRemoteDebug(TAG, String.format("authenticate - Starting call to api/authenticate, username: %s", username));

        String urlString = GatekeeperApiClient.getBaseUrl() + "api/authenticate";

        GatekeeperResult result = httpPostAuthenticate(urlString, authType, authorization, query);

        Utilities.logRemoteDebug(TAG, String.format("authenticate - Returned from api/authenticate, username: %s, HTTP Response Code: %s", username, result.getCode()));

        // Success stores the session token and its expiry in GlobalState, so every later request
        // is authenticated and isSessionValid returns true until the expiry passes.
        if (result.getCode() == HttpURLConnection.HTTP_OK) {

            Utilities.logRemoteDebug(TAG, String.format("authenticate === DEBUG === authenticate() 200 Result, username: %s", username));

            AuthenticateResult authenticateResults = new AuthenticateResult(result.getData(), false);

            appState.setSessionToken(authenticateResults.getSessionToken());

            String sessionExpiration = authenticateResults.getSessionExpiration();
            appState.setSessionTokenExpireUtcMillis(Utilities.parse8601DateStringAsMillis(sessionExpiration));


            Utilities.logRemoteDebug(TAG, String.format("authenticate() === DEBUG === SessionExpiration string = %s, mSessionExpirationUtc = %s, username: %s",
                    sessionExpiration, appState.getSessionTokenExpireUtcMillis(), username));

            return authenticateResults;

        } else if (result.getCode() == LibraryUtils.ACCOUNT_NEED_TWOFACTOR) {
            Utilities.logRemote(TAG, String.format("authenticate() ResultCode = %s, %s", LibraryUtils.ACCOUNT_NEED_TWOFACTOR, result.getError()));
            return new AuthenticateResult(result.getCode(), result.getData());

        } else if (result.getCode() == LibraryUtils.ACCOUNT_NEED_TWOFACTOR_SETUP) {

            Utilities.logRemote(TAG, String.format("authenticate() ResultCode = %s, %s", LibraryUtils.ACCOUNT_NEED_TWOFACTOR_SETUP, result.getError()));


            AuthenticateResult authenticateResults = new AuthenticateResult();
            authenticateResults.setCode(result.getCode());
            authenticateResults.setSessionToken(result.getData().optString("sessionToken"));
            authenticateResults.setSessionExpiration(result.getData().optString("sessionExpiration"));

            // set Global session info
            String sessionToken = result.getData().optString("sessionToken");
            String sessionExpiration = authenticateResults.getSessionExpiration();
            appState.setSessionToken(sessionToken);
            appState.setSessionTokenExpireUtcMillis(Utilities.parse8601DateStringAsMillis(sessionExpiration));

            return authenticateResults;

        } else if (result.getCode() == LibraryUtils.ACCOUNT_PASSWORD_EXPIRED) {

            Utilities.logRemote(TAG, String.format("authenticate() Password Expired - ResultCode = %s, %s", LibraryUtils.ACCOUNT_PASSWORD_EXPIRED, result.getError()));
            return new AuthenticateResult(result.getCode(), result.getData());

        } else {
            Utilities.logError(TAG, String.format("authenticate() ResultCode != 200, code = %s, Error = %s", result.getCode(), result.getError()));
            Utilities.logRemoteDebug(TAG, String.format("authenticate non-200 result (logged above), username: %s", username));
            throw new GatekeeperException(result.getError(), result.getCode());
        }

    }

    /**
     * Builds the authenticate body by string concatenation from the deviceId and deviceDescription
     * saved in shared preferences, each an empty string when not saved, plus the given code. A
     * null code is written as the text null inside quotes, following Java string concatenation.
     */
    private static String buildTwoFactor(String code) {

        Utilities.logRemoteDebug(TAG,"buildTwoFactor Start. Getting sharedPrefs...");

        SharedPreferences sharedPref = GlobalState.getInstance().getSharedPreferences();

        Utilities.logRemoteDebug(TAG,"buildTwoFactor Have sharedPrefs...");

        String deviceId = sharedPref.getString("deviceId", "");
        String deviceDescription = sharedPref.getString("deviceDescription", "");
        String json = "{" +
                "    \"deviceId\" : \"" + deviceId + "\"," +
                "    \"deviceDescription\" : \"" + deviceDescription + "\"," +
                "    \"authCode\" : \"" + code + "\"" +
                "}";

        Utilities.logRemoteDebug(TAG,String.format("buildTwoFactor Done. json length: %s", json.length()));

        return json;
    }

    /**
     * Fetches credentials for a remote lookup, identified by the current account id from
     * GlobalState, formId and lookupRemoteId, and copies the password, user name and token key and
     * value from data.lookupremoteauth, each defaulting to an empty string. A missing
     * lookupremoteauth object or a code other than 200 ends in GatekeeperException.
     */
    public RemoteLookupAuth remoteLookupAuthentication(String lookupRemoteId, int formId) throws GatekeeperException
    {

        String source = "remoteLookupAuthentication()";

        Utilities.logInfo(TAG, "remoteLookupAuthentication");

        try {

            String urlString = String.format("%sapi/account/RemoteLookupAuth?accountid=%s&formid=%s&lookupremoteid=%s", getBaseUrl(), GlobalState.getInstance().getCurrentAccountId(), formId, lookupRemoteId);

            GatekeeperResult results = httpGet(urlString, source);

            if (results.getCode() == HttpURLConnection.HTTP_OK && results.getData() != null) {

                JSONObject result = results.getData();

                try {

                    JSONObject thisLookup = result.optJSONObject("lookupremoteauth");

                    RemoteLookupAuth lookups = new RemoteLookupAuth();

                    lookups.setPassword(thisLookup.optString("password", ""));
                    lookups.setUserName(thisLookup.optString("userName", ""));
                    lookups.setTokenAuthKey(thisLookup.optString("tokenAuthKey", ""));
                    lookups.setTokenAuthValue(thisLookup.optString("tokenAuthValue", ""));

                    return lookups;

                } catch (Exception e) {
                    throw new GatekeeperException(e);
                }
            } else {

                throw new GatekeeperException(results.getError(), results.getCode());
            }
        } catch (Exception e) {
            throw new GatekeeperException(e);
        }
    }


    /**
     * Returns the PDF report of form result id as a stream straight from the server; the caller
     * must read and close it.
     */
    public InputStream generatePDF(String id) throws GatekeeperException {

        Utilities.logInfo(TAG, String.format("generatePDF, id: %s", id));

        // get the input stream for the url
        String urlString = String.format("%sapi/formresult/%s/pdfreport", GatekeeperApiClient.getBaseUrl(), id);
        return httpGetInputStream(urlString);

    }

    /**
     * PUTs dispatchRecipientId to recall a dispatch. A non-positive id sends nothing and returns
     * false; otherwise it returns true for a reported code up to 201 and throws for anything else,
     * so with a positive id false is never returned.
     */
    public boolean formDispatchRecall(int dispatchId) throws GatekeeperException {

        String source = "formDispatchRecall";
        Utilities.logInfo(TAG, "formDispatchRecall");

        boolean result = false;

        if (dispatchId > 0) {

            JSONObject postData = null;
            GatekeeperResult results = null;

            try {

                postData = new JSONObject();
                postData.put("dispatchRecipientId", dispatchId);

            } catch (Exception e) {
            }

            String urlString = GatekeeperApiClient.getBaseUrl() + "api/formdispatch/recall";

            if (postData != null) {

                results = httpPostOrPut(urlString, "PUT", postData.toString(), source + "()");
            }

            if (results != null && results.getCode() <= HttpURLConnection.HTTP_CREATED) {
                result = true;
            } else {
                // A null result can only occur if the JSON body could not be built, since
                // httpPostOrPut otherwise returns a result or throws.
                throw new GatekeeperException((results == null) ? "Result Null" : results.getError());
            }
        }

        return result;
    }

    /**
     * Builds a FormDispatch from each entry of data.forms, keeping the server's order.
     */
    public List<FormDispatch> formDispatchListRetrieve() throws GatekeeperException {

        List<FormDispatch> result = new ArrayList<FormDispatch>();

        String urlString = getBaseUrl() + String.format("api/user/formdispatch?expanded=false");

        GatekeeperResult results = httpGet(urlString, "formDispatchListRetrieve()");

        if (results.getCode() != HttpURLConnection.HTTP_OK) {
            throw new GatekeeperException(results.getError(), results.getCode());
        }

        JSONArray forms = results.getData().optJSONArray("forms");
        int countDispatch = forms.length();
        for (int i = 0; i < countDispatch; i++) {
            JSONObject dispatch = forms.optJSONObject(i);
            result.add(new FormDispatch(dispatch));
        }

        return result;

    }

    /**
     * Collects the recipient ids from data.recipientIds. JSONArray.getInt also accepts numeric
     * strings, so "12" becomes 12, while an entry such as "x" is skipped silently. Missing data or
     * a missing array gives an empty list.
     */
    public List<Integer> groupDispatchIdListRetrieve() throws GatekeeperException {

        List<Integer> result = new ArrayList<>();

        String urlString = getBaseUrl() + String.format("api/user/groupdispatchsummary");

        GatekeeperResult results = httpGet(urlString, "groupDispatchIdListRetrieve()");

        if (results.getCode() != HttpURLConnection.HTTP_OK) {
            throw new GatekeeperException(results.getError(), results.getCode());
        }

        if (results.getData() != null) {
            JSONArray idsArray = results.getData().optJSONArray("recipientIds");
            if (idsArray != null) {
                int len = idsArray.length();
                for (int i = 0; i < len; i++) {
                    try {
                        int groupDispatchID = idsArray.getInt(i);
                        result.add(groupDispatchID);
                    } catch (JSONException e) {
                    }
                }
            }
        }

        return result;

    }

    /**
     * POSTs an empty body to claim group dispatch id. A GatekeeperException keeps its message and
     * status, and any other exception becomes status 500. Afterwards any reported code above 200,
     * 201 included, counts as failure.
     */
    public void groupDispatchAssign(int id) throws GatekeeperException {

        String urlString = String.format("%sapi/user/groupdispatch/assign/%s", GatekeeperApiClient.getBaseUrl(), id);

        GatekeeperResult results = null;

        try {
            results = httpPostOrPut(urlString, "POST", "", "groupDispatchAssign()");
        } catch (GatekeeperException gk) {
            throw new GatekeeperException(gk.getMessage(), gk.getStatusCode());
        } catch (Exception e) {
            throw new GatekeeperException(e.getMessage(), 500);
        }

        if (results.getCode() > HttpURLConnection.HTTP_OK) {
            throw new GatekeeperException(results.getError(), results.getCode());
        }

    }

    /**
     * Releases group dispatch id with the same empty POST as groupDispatchAssign, but every
     * exception here, even a GatekeeperException with its own status, is reported as status 500.
     */
    public void groupDispatchUnAssign(int id) throws GatekeeperException {

        String urlString = String.format("%sapi/user/groupdispatch/unassign/%s", GatekeeperApiClient.getBaseUrl(), id);

        GatekeeperResult results = null;

        try {
            results = httpPostOrPut(urlString, "POST", "", "groupDispatchUnAssign()");
        } catch (Exception e) {
            throw new GatekeeperException(e.getMessage(), 500);
        }

        if (results.getCode() > HttpURLConnection.HTTP_OK) {
            throw new GatekeeperException(results.getError(), results.getCode());
        }

    }


    /**
     * Upcoming personal dispatches from data.forms; a missing forms array gives an empty list
     * rather than an error.
     */
    public List<FormDispatch> upcomingDispatchListRetrieve() throws GatekeeperException {

        List<FormDispatch> result = new ArrayList<FormDispatch>();

        String urlString = String.format("%sapi/user/formdispatchupcoming", getBaseUrl());

        GatekeeperResult results = httpGet(urlString, "upcomingDispatchListRetrieve()");

        if (results.getCode() != HttpURLConnection.HTTP_OK) {
            throw new GatekeeperException(results.getError(), results.getCode());
        }

        JSONArray forms = results.getData().optJSONArray("forms");
        if (forms != null) {
            int countDispatch = forms.length();
            for (int i = 0; i < countDispatch; i++) {
                JSONObject dispatch = forms.optJSONObject(i);
                result.add(new FormDispatch(dispatch));
            }
        }

        return result;

    }

    /**
     * Same as upcomingDispatchListRetrieve except for the group endpoint and
     * setGroupDispatch(true) on each entry, which lets lists of both kinds be merged and still
     * told apart.
     */
    public List<FormDispatch> upcomingGroupDispatchListRetrieve() throws GatekeeperException {

        List<FormDispatch> result = new ArrayList<FormDispatch>();

        String urlString = String.format("%sapi/user/groupdispatchupcoming", getBaseUrl());

        GatekeeperResult results = httpGet(urlString, "upcomingGroupDispatchListRetrieve()");

        if (results.getCode() != HttpURLConnection.HTTP_OK) {
            throw new GatekeeperException(results.getError(), results.getCode());
        }

        JSONArray forms = results.getData().optJSONArray("forms");
        if (forms != null) {
            int countDispatch = forms.length();
            for (int i = 0; i < countDispatch; i++) {
                JSONObject dispatch = forms.optJSONObject(i);
                FormDispatch formDispatch = new FormDispatch(dispatch);
                formDispatch.setGroupDispatch(true);
                result.add(formDispatch);
            }
        }

        return result;

    }

    /**
     * Same request as formDispatchListRetrieve but only counts the entries; its exception for a
     * code other than 200 carries no status code.
     */
    public int formDispatchListCount() throws GatekeeperException {

        String source = "formDispatchListCount()";
        Utilities.logInfo(TAG, "formDispatchListCount");

        String urlString = String.format("%sapi/user/formdispatch?expanded=false", getBaseUrl());

        GatekeeperResult results = httpGet(urlString, source);

        if (results.getCode() != HttpURLConnection.HTTP_OK) {
            throw new GatekeeperException(results.getError());
        }
        JSONArray forms = results.getData().optJSONArray("forms");
        return forms.length();

    }

    /**
     * Form library groups of the current user, whose id from GlobalState goes into the path; each
     * entry of data.formLibraryList becomes a LibraryGroup.
     */
    public ArrayList<LibraryGroup> libraryGroupListRetrieve() throws GatekeeperException {

        String source = "libraryGroupListRetrieve()";
        Utilities.logInfo(TAG, "libraryGroupListRetrieve");

        ArrayList<LibraryGroup> result = new ArrayList<LibraryGroup>();

        int userId = GlobalState.getInstance().getCurrentUserId();
        String urlString = String.format("%sapi/user/%s/formlibrarylist", getBaseUrl(), userId);

        GatekeeperResult results = httpGet(urlString, source);

        if (results.getCode() != HttpURLConnection.HTTP_OK) {
            throw new GatekeeperException(results.getError(), results.getCode());
        }

        JSONArray formLibraryList = results.getData().optJSONArray("formLibraryList");
        int len = formLibraryList.length();
        for (int i = 0; i < len; i++) {

            JSONObject g = formLibraryList.optJSONObject(i);
            result.add(new LibraryGroup(g));
        }

        return result;

    }

    /**
     * Lists the user's forms and checks each one's account id against the current account in
     * GlobalState. The first mismatch aborts the whole retrieval with a 403 GatekeeperException,
     * discarding forms already collected. A missing forms array gives an empty list.
     */
    public ArrayList<FormSimple> formSimpleListRetrieve() throws GatekeeperException {

        String source = "formSimpleListRetrieve()";
        Utilities.logInfo(TAG, "formSimpleListRetrieve");

        int currentAcc = GlobalState.getInstance().getCurrentAccountId();
        ArrayList<FormSimple> result = new ArrayList<FormSimple>();

        String urlString = getBaseUrl() + String.format("api/user/form?expanded=false");

        GatekeeperResult results = httpGet(urlString, source);

        if (results.getCode() != HttpURLConnection.HTTP_OK) {
            throw new GatekeeperException(results.getError(), results.getCode());
        }

        JSONArray forms = results.getData().optJSONArray("forms");
        if (forms != null) {
            int len = forms.length();
            for (int i = 0; i < len; i++) {
                JSONObject g = forms.optJSONObject(i);
                FormSimple formSimple = new FormSimple(g);

                // ensure account ID match...
                if (formSimple.getAccountId() != currentAcc) {

                    String errDescription = "formSimpleListRetrieve: AccountId mismatch detected. Retrieved form's account ID is different than device current account. " +
                            "Form AccountId: " + formSimple.getAccountId() +
                            " Device AccountId: " + currentAcc +
                            " Possible impersonation change in portal while logged in to app. Forcing logout.";
                    Utilities.logError(TAG, errDescription);
                    throw new GatekeeperException("Account mismatch during form retrieve.", 403);
                }

                result.add(formSimple);
            }
        }
        return result;

    }

    /**
     * Forms of one library group, fetched by its id from data.forms.
     */
    public ArrayList<FormSimple> libraryGroupRetrieve(int libraryGroup) throws GatekeeperException {

        String source = "libraryGroupRetrieve()";
        Utilities.logInfo(TAG, "libraryGroupRetrieve");

        ArrayList<FormSimple> result = new ArrayList<FormSimple>();

        String urlString = String.format("%sapi/form/formpackage/%s", getBaseUrl(), libraryGroup);

        GatekeeperResult results = httpGet(urlString, source);

        if (results.getCode() != HttpURLConnection.HTTP_OK) {
            throw new GatekeeperException(results.getError(), results.getCode());
        }

        JSONArray forms = results.getData().optJSONArray("forms");
        int len = forms.length();
        for (int i = 0; i < len; i++) {
            JSONObject g = forms.optJSONObject(i);
            result.add(new FormSimple(g));
        }

        return result;

    }


    /**
     * Fetches an anonymous dispatch and flattens it into one JSON object: data.form.formJson
     * receives the dispatch id as dispatchId plus whichever of referenceId, message (as
     * dispatchMessage), name (as dispatchTitle), dueDate, formUniqueId (as formGuid), location,
     * priority and projectName (as project) are present. JSON errors are logged, not thrown, so a
     * Form is built from whatever was merged before the error; its token id is set for asset
     * downloads.
     */
    public Form formAnonDispatchRetrieve(String anonTokenId) throws GatekeeperException {

        String source = "formAnonDispatchRetrieve()";
        Utilities.logInfo(TAG, "formAnonDispatchRetrieve");

        String urlString = String.format("%sapi/formanondispatch/%s", getBaseUrl(), Utilities.base64Encode(anonTokenId));

        GatekeeperResult results = httpGet(urlString, source);

        if (results.getCode() != HttpURLConnection.HTTP_OK) {
            throw new GatekeeperException(results.getError());
        }

        JSONObject form = null;

        try {

            form = results.getData().getJSONObject("form").getJSONObject("formJson");

            form.put("dispatchId", results.getData().getJSONObject("form").getInt("id"));
            if (results.getData().getJSONObject("form").has("referenceId")) {
                String dispatchReferenceId = results.getData().getJSONObject("form").getString("referenceId");
                form.put("referenceId", dispatchReferenceId);
            }

            if (results.getData().getJSONObject("form").has("message")) {
                String dispatchMessage = results.getData().getJSONObject("form").getString("message");
                form.put("dispatchMessage", dispatchMessage);
            }

            if (results.getData().getJSONObject("form").has("name")) {
                String dispatchTitle = results.getData().getJSONObject("form").getString("name");
                form.put("dispatchTitle", dispatchTitle);
            }

            if (results.getData().getJSONObject("form").has("dueDate")) {
                String dueDate = results.getData().getJSONObject("form").getString("dueDate");
                form.put("dueDate", dueDate);
            }

            if (results.getData().getJSONObject("form").has("formUniqueId")) {
                String formGuid = results.getData().getJSONObject("form").getString("formUniqueId");
                form.put("formGuid", formGuid);
            }

            if (results.getData().getJSONObject("form").has("location")) {
                JSONObject location = results.getData().getJSONObject("form").getJSONObject("location");
                form.put("location", location);
            }

            if (results.getData().getJSONObject("form").has("priority")) {
                String priority = results.getData().getJSONObject("form").getString("priority");
                form.put("priority", priority);
            }

            if (results.getData().getJSONObject("form").has("projectName")) {
                String project = results.getData().getJSONObject("form").optString("projectName");
                form.put("project", project);
            }

            String updatedAt = "";

            try {
                updatedAt = results.getData().getJSONObject("form").getString("updatedAt");
            } catch (JSONException e1) {
                Utilities.logException(e1);
                Utilities.logError(TAG, "formAnonDispatchRetrieve(): Error parsing formJson");
            }

            // updatedAt is always written, as an empty string when the dispatch has none.
            form.put("updatedAt", updatedAt);

            // formDef is a snapshot taken before the formDef key itself is added, so it holds the
            // definition with every merged field except formDef.
            String formDef = form.toString();
            form.put("formDef", formDef);

        } catch (JSONException e) {
            Utilities.logException(e);
            Utilities.logError(TAG, "formAnonDispatchRetrieve(), Error parsing formJson");
        }

        Form formObject = new Form(form);

        // set the tokenId, important for later asset retrieve
        formObject.setTokenId(anonTokenId);

        return formObject;

    }



    /**
     * Same merge as formAnonDispatchRetrieve for a signed-in dispatch, also copying
     * workflowStatus, userGroupUniqueId and preview. The formDef snapshot is stored only when
     * storeRawFormDef is true; a null storeRawFormDef throws NullPointerException when unboxed. A
     * code other than 200 throws without a status code.
     */
    public Form formDispatchRetrieveById(int formDispatchId, Boolean storeRawFormDef) throws GatekeeperException {

        String source = "formDispatchRetrieveById()";
        Utilities.logInfo(TAG, String.format("formDispatchRetrieveById - dispatchId: %s; includeFormDef: %s", formDispatchId, storeRawFormDef));

        String urlString = String.format("%sapi/formdispatch/%s", getBaseUrl(), formDispatchId);

        GatekeeperResult results = httpGet(urlString, source);

        if (results.getCode() != HttpURLConnection.HTTP_OK) {
            Utilities.logError(TAG, String.format("formDispatchRetrieveById - Non-HTTP 200 result; dispatchId: %s; error: %s", formDispatchId, results.getError()));
            throw new GatekeeperException(results.getError());
        }

        JSONObject form = null;

        try {

            form = results.getData().getJSONObject("form").getJSONObject("formJson");

            form.put("dispatchId", results.getData().getJSONObject("form").getInt("id"));

            //referenceId
            if (results.getData().getJSONObject("form").has("referenceId")) {
                String dispatchReferenceId = results.getData().getJSONObject("form").getString("referenceId");
                form.put("referenceId", dispatchReferenceId);
            }

            //message
            if (results.getData().getJSONObject("form").has("message")) {
                String dispatchMessage = results.getData().getJSONObject("form").getString("message");
                form.put("dispatchMessage", dispatchMessage);
            }

            //name
            if (results.getData().getJSONObject("form").has("name")) {
                String dispatchTitle = results.getData().getJSONObject("form").getString("name");
                form.put("dispatchTitle", dispatchTitle);
            }

            //dueDate
            if (results.getData().getJSONObject("form").has("dueDate")) {
                String dueDate = results.getData().getJSONObject("form").getString("dueDate");
                form.put("dueDate", dueDate);
            }

            //formUniqueId
            if (results.getData().getJSONObject("form").has("formUniqueId")) {
                String formGuid = results.getData().getJSONObject("form").getString("formUniqueId");
                form.put("formGuid", formGuid);
            }

            //location
            if (results.getData().getJSONObject("form").has("location")) {
                JSONObject location = results.getData().getJSONObject("form").getJSONObject("location");
                form.put("location", location);
            }

            //priority
            if (results.getData().getJSONObject("form").has("priority")) {
                String priority = results.getData().getJSONObject("form").getString("priority");
                form.put("priority", priority);
            }

            //projectName
            if (results.getData().getJSONObject("form").has("projectName")) {
                String project = results.getData().getJSONObject("form").optString("projectName");
                form.put("project", project);
            }

            //workflowStatus
            if (results.getData().getJSONObject("form").has("workflowStatus")) {
                String workflowStatus = results.getData().getJSONObject("form").optString("workflowStatus");
                form.put("workflowStatus", workflowStatus);
            }

            //userGroupUniqueId
            if (results.getData().getJSONObject("form").has("userGroupUniqueId")) {
                String groupdispatchUniqueId = results.getData().getJSONObject("form").getString("userGroupUniqueId");
                form.put("userGroupUniqueId", groupdispatchUniqueId);
            }

            boolean preview = false;
            String updatedAt = "";

            // updatedAt and preview share one try: if updatedAt is missing, preview is never read
            // and stays false; if only preview is missing, updatedAt keeps the value already read.
            try {
                updatedAt = results.getData().getJSONObject("form").getString("updatedAt");
                preview = results.getData().getJSONObject("form").getBoolean("preview");
            } catch (JSONException e1) {
                Utilities.logException(e1);
                Utilities.logError(TAG, String.format("formDispatchRetrieveById(): Error parsing formJson, dispatchId: %s", formDispatchId));
            }

            form.put("updatedAt", updatedAt);
            form.put("preview", preview);

            if (storeRawFormDef){
                String formDef = form.toString();
                form.put("formDef", formDef);
            }

        } catch (JSONException e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("formDispatchRetrieveById(), Error parsing formJson: dispatchId: %s", formDispatchId));
        }

        return new Form(form);
    }


    /**
     * Returns data.version of the form, 0 when that field is missing or not a number, and 0 when
     * the reply has no data object.
     */
    public int formVersionRetrieveById(String formGuid) throws GatekeeperException {

        String source = "formVersionRetrieveById()";
        Utilities.logInfo(TAG, "formVersionRetrieveById");

        String urlString = String.format("%sapi/form/version/%s", getBaseUrl(), formGuid);

        GatekeeperResult results = httpGet(urlString, source);

        if (results.getCode() != HttpURLConnection.HTTP_OK) {
            throw new GatekeeperException(results.getError());
        }

        try {

            JSONObject form = results.getData();

            if (form != null) {

                int formVersion = form.optInt("version");
                return formVersion;
            }

        } catch (Exception e) {
            throw new GatekeeperException(e);
        }

        return 0;

    }


    /**
     * Fetches a form definition in the v=2 format over its own connection instead of httpGet, then
     * builds a Form from the fields ParseUtil extracts and stores data.form.formJson,
     * re-serialized by extractFormBody, as the form definition. A status other than 200 throws
     * with that status.
     */
    public Form formRetrieveById(String formGuid) throws GatekeeperException {

        HttpURLConnection httpClient;
        StringBuilder responseContent;
        int responseCode;

        try {
            String urlString = String.format("%sapi/form/%s?v=2", getBaseUrl(), formGuid);

            URL url = new URL(urlString);
            httpClient = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            httpClient.setRequestMethod("GET");
            httpClient.setRequestProperty("X-Gatekeeper-SessionToken", GlobalState.getInstance().getSessionToken());
            httpClient.setReadTimeout(TIMEOUT);
            httpClient.setConnectTimeout(TIMEOUT);
        }
        catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("formRetrieveById() : %s", e.getMessage()));
            throw new GatekeeperException(e);
        }

        try (BufferedReader rd = new BufferedReader(new InputStreamReader(httpClient.getInputStream()))) {
            // construct the json string and put into string builder
            responseContent = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null) {
                responseContent.append(line);
                responseContent.append('\n');
            }

            responseCode = httpClient.getResponseCode();
        }
        catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("formRetrieveById() : %s", e.getMessage()));
            throw new GatekeeperException(e);
        }
        finally {
            if (httpClient != null) {
                httpClient.disconnect();
            }
        }

        if (responseCode == HttpURLConnection.HTTP_OK) {

            Form form = new Form();

            try {

                ParseUtil.Result result = ParseUtil.parseFormListFields(responseContent.toString());

                ParseUtil.FormJson formJson = result.data.form.formJson;

                // formId is set only when present, leaving Form's default otherwise; a null
                // version becomes 0.
                if (formJson.formId != null) {
                    form.setFormId(formJson.formId);
                }

                form.setFormName(formJson.formName);
                form.setFormGuid(result.data.form.uniqueId);
                form.setVersion((formJson.version != null) ? formJson.version.intValue() : 0);
                form.setFormThumbnail(formJson.formThumbnailFileName);
                form.setUpdatedAt(formJson.updatedAt);

                String formDef = extractFormBody(responseContent.toString(), formJson.formName);
                form.setFormDef(formDef);

            } catch (NumberFormatException e) {
                Utilities.logError(TAG, String.format("formRetrieveById - form: %s Error: %s", formGuid, e.getMessage()));
            }

            return form;
        }
        else {
            throw new GatekeeperException("formRetrieveById() Error", responseCode);
        }

    }

    /**
     * Counts how many characters the token accounts for, which is occurrences times token length:
     * countCharacter("a,b,c", ",") is 5 - 3 = 2, while countCharacter("abab", "ab") is 4 - 0 = 4.
     */
    public static int countCharacter(String value, String token) {
        return value.length() - value.replace(token, "").length();
    }

    /**
     * Re-parses the full response and returns data.form.formJson as a compact JSON string; a JSON
     * syntax error is logged and gives an empty string.
     */
    private String extractFormBody(String json, String formName) {

        String label = "";
        try {

            JSONObject fullObject = new JSONObject(json);
            JSONObject formJsonObject = fullObject.optJSONObject("data").optJSONObject("form").optJSONObject("formJson");
            label = formJsonObject.toString();

        } catch (JSONException e) {
            Log.e(TAG, String.format("extractFormBody: Form: %s; Error: %s", formName, e.getMessage()));
        }
        return label;
    }

    /**
     * Posts the Base64 token and new status of an anonymous dispatch. Any failure inside
     * httpPostOrPut, including its own GatekeeperException, is dropped and reported only as
     * "Result Null" without a status code. A reported code up to 201 counts as success.
     */
    public void updateFormAnonDispatchStatus(String anonToken, String status) throws GatekeeperException {

        String postData = String.format("{\"tokenId\" : \"%s\"," +
                "\"dispatchStatus\" : \"%s\"" +
                "}", Utilities.base64Encode(anonToken), status);

        String urlString = String.format("%sapi/formdispatchanon/status", getBaseUrl());
        GatekeeperResult results = null;
        try {
            results = httpPostOrPut(urlString, "POST", postData, "updateFormAnonDispatchStatus()");
        } catch (Exception e) {
        }

        if (results == null) {
            throw new GatekeeperException("Result Null");
        }

        if (results.getCode() > HttpURLConnection.HTTP_CREATED) {
            throw new GatekeeperException(results.getError(), results.getCode());
        }

    }


    /**
     * Same pattern for a signed-in dispatch, but success needs a reported code of exactly 201, so
     * a 200 reply throws.
     */
    public void updateFormDispatchStatus(int userId, int dispatchId, String status) throws GatekeeperException {

        String postData = String.format("{\"userId\" : %s," +
                "\"dispatchId\" : %s," +
                "\"dispatchStatus\" : \"%s\"" +
                "}", userId, dispatchId, status);

        String urlString = getBaseUrl() + "api/formdispatch/status";
        GatekeeperResult results = null;

        try {
            results = httpPostOrPut(urlString, "POST", postData, "formDispatchStatus()");
        } catch (Exception e) {
        }

        if (results == null) {
            throw new GatekeeperException("Result Null");
        }

        if (results.getCode() != HttpURLConnection.HTTP_CREATED) {
            throw new GatekeeperException(results.getError(), results.getCode());
        }

    }

    /**
     * Reads a connection's whole error stream as one string: the \A delimiter matches only at the
     * start of input, so Scanner yields everything as a single token. An empty stream, or any
     * exception such as a connection with no error stream, yields an empty string.
     */
    public static String getErrorResponse(HttpURLConnection urlConnection) {

        try( java.io.InputStream es = urlConnection.getErrorStream() ) {
            Scanner s = new Scanner (es).useDelimiter("\\A");
            return s.hasNext() ? s.next() : "";
        }
        catch (Exception e) {
        }

        return "";
    }

    /**
     * Submits a filled form. Without a directPostUrl it writes the submission JSON into the form's
     * media directory, uploads it as a SUBMISSION, then writes and uploads a pending.marker
     * describing it; with a directPostUrl it posts the JSON to that URL through SubmissionUtils
     * instead. Returns true on the upload path and SubmissionUtils' answer on the direct path. The
     * form is first stored as GlobalState.currentForm, which retrieveWorkflowInfo reads.
     */
    public Boolean formResultCreate(Form form, JSONObject authParams, JSONObject postJsonObject, String directPostUrl, int fromAccountId, int fromUserId) throws GatekeeperException {

        Utilities.logInfo(TAG, "formResultCreate");

        GlobalState.getInstance().currentForm = form;

        Boolean success = true;

        if (Utilities.stringIsBlank(directPostUrl)) {
            // Normal, gatekeeper direct approach ...

            Utilities.logInfo(TAG, "formResultCreate - NO Post Override");

            try {

                // write JSON file to local device filesystem
                String fileName = String.format("%s_%s.json", fromAccountId, form.getSubmissionId());
                // For account 7 and submission s1 the file is 7_s1.json; the PENDING upload
                // recomputes that same name as its key, so the marker and the submission are
                // stored under matching names.
                LibraryUtils.writeToFile(postJsonObject.toString(), form.mediaDirectory(), fileName);

                String marker = "pending.marker";

                Utilities.logRemote("GatekeeperAPIClient", "formResultCreate : Saving JSON " + fileName);

                // PUT JSON File
                GatekeeperApiClient.getInstance().mediaAmazonUploadFile(fromAccountId, authParams, form.mediaDirectory(), fileName, UploadFileType.SUBMISSION, false, form.getSubmissionId());

                // The marker records account, submission, user, form and dispatch ids; for example
                // {"accountId": 7, "submissionId": "s1", "userId": 3, "formId": 10, "dispatchId":
                // 0}.
                String markerJson = String.format("{ \"accountId\": %s, " +
                        "\"submissionId\": \"%s\", " +
                        "\"userId\": %s, \"formId\": %s, \"dispatchId\": %s" +
                        "}", fromAccountId, form.getSubmissionId(), fromUserId, form.getFormId(), form.getDispatchId());

                // Written only after the submission upload has returned, so a failed submission
                // upload stops before any marker is created.
                LibraryUtils.writeToFile(markerJson, form.mediaDirectory(), marker);

                Utilities.logRemote(TAG, String.format("formResultCreate : Saving Pending Marker, JSON: %s", markerJson));

                GatekeeperApiClient.getInstance().mediaAmazonUploadFile(fromAccountId, authParams, form.mediaDirectory(), marker, UploadFileType.PENDING, false, form.getSubmissionId());

            } catch (Exception e) {

                Utilities.logException(e);
                Utilities.logError(TAG, String.format("formResultCreate() S3 write : Error HttpClient execute %s", e.getMessage()));

                // A GatekeeperException is rebuilt with the same message and status so the code
                // reaches the caller; other exceptions are wrapped.
                if (e instanceof GatekeeperException) {
                    throw new GatekeeperException(e.getMessage(), ((GatekeeperException) e).getStatusCode());
                }
                else {
                    throw new GatekeeperException(e);
                }
            }

        }
        else {
            // Direct to customer post

            Utilities.logInfo(TAG, "formResultCreate - Posting to customer URL : " + directPostUrl);

            String jsonPayload = postJsonObject.toString();
            try {
                // The customer URL receives the same JSON that would otherwise have been uploaded;
                // nothing is written locally or to S3 on this path.
                success = SubmissionUtils.directPostFormData(jsonPayload, directPostUrl, fromAccountId);
            }
            catch (Exception e) {
                if (e instanceof GatekeeperException) {
                    throw new GatekeeperException(e.getMessage(), ((GatekeeperException) e).getStatusCode());
                }
                else {
                    throw new GatekeeperException(e);
                }
            }
        }
        return success;

    }

    /**
     * Asks Gatekeeper who should receive the form at a given workflow stage, after running the
     * form's result alerts. The reply is parsed here rather than by a helper, so its code field
     * decides success. Returns a WorkflowWrapper that either names a form field holding the
     * username or lists recipients, null when there is no current form or the data object is
     * empty, and throws GatekeeperException otherwise.
     */
    public WorkflowWrapper retrieveWorkflowInfo(int formId, String state) throws GatekeeperException {

        Utilities.logInfo(TAG, "retrieveWorkflowInfo");

        boolean isAnonLaunch = GlobalState.getInstance().isAnonDispatchLaunch();
        String endPoint = isAnonLaunch ? "api/workflowinfoanonymous" : "api/workflowinfo";

        String baseUrl = getBaseUrl() + endPoint;

        try {
            // The alert step below evaluates GlobalState.currentForm, which formResultCreate sets;
            // without it nothing is sent and null is returned.
            if (GlobalState.getInstance().currentForm == null) {
                String message = String.format("retrieveWorkflowInfo: Form is null. Workflow wrapper data will be null. Form: %s", formId);
                Utilities.logError(TAG, message);
                return null;
            }
            else {

                JSONObject j = new JSONObject();
                j.put("formId", formId);
                j.put("stage", state);
                j.put("version", 2);

                // Anonymous launches add the account id and the Base64 launch token to the body,
                // since the anonymous endpoint has no user session to draw them from.
                if (isAnonLaunch) {
                    j.put("AccountId", GlobalState.getInstance().getCurrentAccountId());
                    j.put("TokenId", Utilities.base64Encode(GlobalState.getInstance().getLaunchToken()));
                }

                // add the alerts for triggers, this if for "On Results" alerts.
                List<Alert> alertsToTrigger = GlobalState.getInstance().currentForm.getAlertResults();
                // performAllAlertTriggers runs first on the same list that generateAlertJson then
                // converts, and the alerts key is left out when that gives null.
                RuleUtilities.performAllAlertTriggers(GlobalState.getInstance().currentForm, alertsToTrigger);

                JSONArray alertJsonArray = RuleUtilities.generateAlertJson(alertsToTrigger);
                if (alertJsonArray != null) {
                    j.put("alerts", alertJsonArray);
                }

                String postData = j.toString();

                String responseString = httpPostOrPutResponse(baseUrl, postData);
                // The code checked next comes from this reply body, not from the HTTP status.
                JSONObject resultJson = new JSONObject(responseString);

                if (resultJson.optInt("code") == HttpURLConnection.HTTP_OK) {

                    JSONObject data = resultJson.getJSONObject("data");
                    // An empty data object means no workflow applies and returns null.
                    if (data.length() > 0) {

                        WorkflowWrapper wrapper = new WorkflowWrapper();

                        try {

                            // With useFieldForUsername the recipient is read from the field named
                            // by fieldKey; otherwise recipients are listed, and a missing
                            // recipients array leaves the wrapper's recipients unset.
                            if (data.optBoolean("useFieldForUsername")) {
                                wrapper.setFieldKey(data.optString("fieldKey"));
                                wrapper.setUseFieldForUsername(true);
                            } else {

                                wrapper.setUseFieldForUsername(false);
                                JSONArray resultsArray = data.optJSONArray("recipients");

                                ArrayList<WorkflowInfo> recipientsList = new ArrayList<>();
                                if (resultsArray != null) {
                                    int len = resultsArray.length();
                                    for (int i = 0; i < len; i++) {
                                        JSONObject thisWorkflow = resultsArray.optJSONObject(i);
                                        if (thisWorkflow != null) {
                                            WorkflowInfo info = new WorkflowInfo(thisWorkflow);
                                            recipientsList.add(info);
                                        }
                                    }
                                    wrapper.setRecipients(recipientsList);
                                }
                            }
                            return wrapper;
                        }
                        catch (Exception e) {

                            // check if this came back as an array, if so it has all the info we need
                            ArrayList<WorkflowInfo> recipientsList = new ArrayList<>();
                            JSONArray resultsArray = resultJson.optJSONArray("data");

                            if (resultsArray != null) {

                                int len = resultsArray.length();
                                for (int i = 0; i < len; i++) {
                                    JSONObject thisWorkflow = resultsArray.optJSONObject(i);
                                    if (thisWorkflow != null) {
                                        WorkflowInfo info = new WorkflowInfo(thisWorkflow);
                                        recipientsList.add(info);
                                    }
                                }

                                wrapper.setRecipients(recipientsList);
                            }

                            return wrapper;
                        }
                    } else {
                        return null;
                    }
                } else {
                    // A code other than 200 throws with the reply's error text; the outer catch
                    // then wraps it again.
                    throw new GatekeeperException(resultJson.optString("error"), resultJson.optInt("code"));
                }
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("retrieveWorkflowInfo()%s", e.getMessage()));
            throw new GatekeeperException(e);
        }
    }


    /**
     * Posts the current user id and the form's form and dispatch ids to the tracking endpoint;
     * only a reported 201 returns true, anything else throws.
     */
    public Boolean trackCustomerSubmit(Form form) throws GatekeeperException {
        Utilities.logInfo(TAG, "formResultCreate");

        GatekeeperResult results;

        String urlString = getBaseUrl() + "api/formresult/tracking";
        try {

            JSONObject json = new JSONObject();
            json.put("userId", GlobalState.getInstance().getCurrentUserId());
            json.put("formId", form.getFormId());
            json.put("dispatchId", form.getDispatchId());

            String postData = json.toString();

            results = httpPostOrPut(urlString, "POST", postData, "trackCustomerSubmit()");

        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, "trackCustomerSubmit(), Error postMethod " + e.getMessage());
            throw new GatekeeperException(e);
        }

        if (results.getCode() != HttpURLConnection.HTTP_CREATED) {
            throw new GatekeeperException(results.getError());
        }
        return true;
    }

    /**
     * Forwards a caller-built JSON body to the download endpoint, or its anonymous variant during
     * an anonymous launch, and returns data.downloadUrl, empty when absent. The body is parsed
     * first, so invalid JSON throws before any request. Success needs code 201.
     */
    public String mediaAmazonDownloadUrlJSON(String postJSON) throws GatekeeperException {

        String urlString = String.format("%sapi/media/amazon/download", getBaseUrl());
        if (GlobalState.getInstance().isAnonDispatchLaunch()) {
            urlString = String.format("%sapi/media/amazon/downloadanon", getBaseUrl());
        }

        GatekeeperResult httpResult;

        try {
            JSONObject sendJson = new JSONObject(postJSON);
            httpResult = httpPostOrPut(urlString, "POST", sendJson.toString(), "mediaAmazonDownloadUrlJSON()");
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("mediaAmazonDownloadUrlJSON(), Error generating URL: %s", e.getMessage()));
            throw new GatekeeperException(e);
        }

        if (httpResult.getCode() != HttpURLConnection.HTTP_CREATED) {
            throw new GatekeeperException(httpResult.getError());
        }

        String downloadUrl = httpResult.getData().optString("downloadUrl");
        return downloadUrl;

    }


    /**
     * Two steps: obtain a download URL for fileName, then save that file as filePath/fileName.
     * Errors in either step are only logged and a blank URL skips the download, so the caller
     * cannot tell whether the file arrived; downloadS3FileResult reports that.
     */
    public void downloadS3File(String fileName, String filePath) {


        // acquire s3 url
        String downloadUrl = "";
        try {
            downloadUrl = getInstance().mediaAmazonDownloadUrl(fileName);
        } catch (GatekeeperException e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("downloadS3File - downloadUrl Error: %s", e.getMessage()));
        }

        // download file from s3 url
        if (!Utilities.stringIsBlank(downloadUrl)) {
            try {
                getInstance().mediaDownloadFile(downloadUrl, filePath, fileName);
            } catch (GatekeeperException e) {
                Utilities.logException(e);
                Utilities.logError(TAG, String.format("downloadS3File - mediaDownloadFile() Error:: %s", e.getMessage()));
            }
        }
    }

    /**
     * Requests a download URL for one storage key, using the anonymous endpoint during an
     * anonymous launch; success needs code 201, and the URL is empty when the reply has none.
     */
    private String mediaAmazonDownloadUrl(String key) throws GatekeeperException {

        GatekeeperResult httpResult;

        String urlString = String.format("%sapi/media/amazon/download", getBaseUrl());

        if (GlobalState.getInstance().isAnonDispatchLaunch()) {
            urlString = String.format("%sapi/media/amazon/downloadanon", getBaseUrl());
        }

        try {

            JSONObject sendJson = new JSONObject();
            sendJson.put("key", key);

            httpResult = httpPostOrPut(urlString, "POST", sendJson.toString(), "mediaAmazonDownloadUrl()");

        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("mediaAmazonDownloadUrl(), Key: %s; Error generating URL: %s", key, e.getMessage()));
            throw new GatekeeperException(e);
        }

        if (httpResult.getCode() != HttpURLConnection.HTTP_CREATED) {
            Utilities.logError(TAG, String.format("mediaAmazonDownloadUrl, Error generating URL:, Key: %s; Portal Error: %s", key, httpResult.getError()));
            throw new GatekeeperException(httpResult.getError());
        }


        String downloadUrl = httpResult.getData().optString("downloadUrl");
        return downloadUrl;
    }


    /**
     * Joins filePath and fileName with a slash and hands the transfer to HttpDownloadUtility,
     * wrapping any failure in GatekeeperException.
     */
    private void mediaDownloadFile(String url, String filePath, String fileName) throws GatekeeperException {

        String fullPath = String.format("%s/%s", filePath, fileName);

        try {
            HttpDownloadUtility.downloadFile(url, fullPath);
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("mediaDownloadFile(), Error: %s", e.getMessage()));
            throw new GatekeeperException(e);
        }
    }


    /**
     * Requests upload parameters for one key, content type, ACL choice and bucket, and returns
     * data.upload, or null when the reply has none.
     */
    public JSONObject mediaAmazonUploadAuthParams(String filename, String contentType, Boolean publicRead, String bucket) throws GatekeeperException {

        Utilities.logInfo(TAG, "mediaAmazonUploadAuthParams");

        JSONObject upload = null;

        String urlString = getBaseUrl() + "api/media/amazon/dbupload";

        GatekeeperResult results = null;

        try {
            JSONObject sendJson = new JSONObject();
            sendJson.put("key", filename);
            sendJson.put("contentType", contentType);
            sendJson.put("publicRead", publicRead);
            sendJson.put("bucket", bucket);

            results = httpPostOrPut(urlString, "POST", sendJson.toString(), "mediaAmazonUploadAuthParams()");

        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, "mediaAmazonUploadAuthParams(), Error postMethod " + e.getMessage());
            throw new GatekeeperException(e);
        }

        if (results != null && results.getCode() != HttpURLConnection.HTTP_CREATED) {
            throw new GatekeeperException(results.getError(), results.getCode());
        }

        upload = results.getData().optJSONObject("upload");

        return upload;

    }

    /**
     * Fetches the combined upload parameter set that mediaAmazonUploadFile splits by its media,
     * submission and pending prefixes. Anonymous launches pass the Base64 launch token in the
     * query. Any reported code up to 201 is accepted.
     */
    public JSONObject mediaAmazonUploadAuthParamsAll() throws GatekeeperException {

        Utilities.logInfo(TAG, "mediaAmazonUploadAuthParams");

        JSONObject upload = null;
        GatekeeperResult results;

        if (GlobalState.getInstance().isAnonDispatchLaunch()) {
            // anon dispatch launch
            String authBase64Encoded = Utilities.base64Encode(GlobalState.getInstance().getLaunchToken());
            String urlString = getBaseUrl() + "api/uploadauth_v4_anondispatch/?tokenId=" + authBase64Encoded;

            results = httpGet(urlString, "mediaAmazonUploadAuthParamsAll()");

        }
        else {

            String urlString = GatekeeperApiClient.getBaseUrl() + "api/uploadauth_v4";
            results = httpGet(urlString, "mediaAmazonUploadAuthParamsAll()");

        }

        if (results.getCode() > HttpURLConnection.HTTP_CREATED) {
            throw new GatekeeperException(results.getError(), results.getCode());
        }


        upload = results.getData().optJSONObject("upload");

        return upload;
    }


    /**
     * Uploads one local file to Amazon S3 as a POST form: the parameter group chosen by uploadType
     * supplies the URL, access key, policy, signature and region, and the credential scope is
     * built from them. A zero-byte file is logged and skipped without an error, while a missing
     * file throws. A response status of 300 or above, or any exception, ends in
     * GatekeeperException.
     */
    public void mediaAmazonUploadFile(int accountId, JSONObject params, String formMediaDirectory, String filename, UploadFileType uploadType, boolean publicRead, String submissionId) throws GatekeeperException {

        String url;
        String accessKey;
        String policy;
        String signature;
        String region;
        String contentType = "application/json";
        String s3FileName = filename;

        Utilities.logRemote(TAG, String.format("Entering mediaAmazonUploadFile : File %s, FileName = %s", uploadType, s3FileName));

        switch (uploadType) {

            case MEDIA:
                url = params.optString("mediaUrl");
                accessKey = params.optString("mediaAccessKey");
                policy = params.optString("mediaPolicy");
                signature = params.optString("mediaSignature");
                region = params.optString("mediaRegion");
                // MEDIA and the default branch take the content type from params, falling back to
                // one derived from the file name; SUBMISSION and PENDING keep application/json.
                contentType = params.optString("contentType");
                if (Utilities.stringIsBlank(contentType)) {
                    contentType = LibraryUtils.getContentType(s3FileName);
                }
                break;

            case SUBMISSION:
                url = params.optString("submissionUrl");
                accessKey = params.optString("submissionAccessKey");
                policy = params.optString("submissionPolicy");
                signature = params.optString("submissionSignature");
                region = params.optString("submissionRegion");
                break;

            case PENDING:
                url = params.optString("pendingUrl");
                accessKey = params.optString("pendingAccessKey");
                policy = params.optString("pendingPolicy");
                signature = params.optString("pendingSignature");
                region = params.optString("pendingRegion");
                // The pending marker is stored under accountId_submissionId.json instead of its
                // local name, for example account 7 and submission s1 give 7_s1.json, matching the
                // name formResultCreate gave the submission file.
                s3FileName = String.format("%s_%s.json", accountId, submissionId);
                break;

            default:
                url = params.optString("mediaUrl");
                accessKey = params.optString("mediaAccessKey");
                policy = params.optString("mediaPolicy");
                signature = params.optString("mediaSignature");
                region = params.optString("mediaRegion");
                contentType = params.optString("contentType");
                if (Utilities.stringIsBlank(contentType)) {
                    contentType = LibraryUtils.getContentType(filename);
                }
        }

        // publicRead picks the canned ACL sent with the form: public-read when true, private
        // otherwise.
        String acl = publicRead ? "public-read" : "private";

        File file = new File(formMediaDirectory, filename);
        // A zero-byte file returns here without any upload or exception, whereas a missing file
        // throws just below.
        if (file.exists() && file.length() == 0) {
            // handle zero-byte file creation
            String errMessage = String.format("mediaAmazonUploadFile(), file not created, zero-byte. Name: '%s'; Exists?: %s; size bytes: %s", filename, file.exists(), file.length());
            Utilities.logError(TAG, errMessage);
            Log.e(TAG, errMessage);
            return;
        }
        if (! file.exists()) {
            String errMessage = String.format("mediaAmazonUploadFile(), file not created, Name: '%s'; Exists?: %s; size bytes: %s", filename, file.exists(), file.length());
            Utilities.logError(TAG, errMessage);
            Log.e(TAG, errMessage);
            throw new GatekeeperException("GatekeeperApiClient, mediaAmazonUploadFile(), file not created ");
        }

        try {

            MultipartLargeUtility multipart = new MultipartLargeUtility(url, "UTF-8", false, null, null, null);

            multipart.addFormField("Content-Type", contentType);
            multipart.addFormField("Policy", policy);
            multipart.addFormField("key", s3FileName);
            multipart.addFormField("acl", acl);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            SimpleTimeZone utcTimeZone = new SimpleTimeZone(2, "UTC");
            dateFormat.setTimeZone(utcTimeZone);
            String date = dateFormat.format(new Date());
            // X-Amz-Date is the current day in yyyyMMdd followed by T000000Z, and the same day
            // string goes into the credential scope accessKey/day/region/s3/aws4_request, so the
            // date field and the credential agree on the day.
            String xamzdate = String.format("%sT000000Z", date);
            String credential = String.format("%s/%s/%s/s3/aws4_request", accessKey, date, region);

            multipart.addFormField("X-Amz-Signature", signature);
            multipart.addFormField("X-Amz-Credential", credential);
            multipart.addFormField("X-Amz-Date", xamzdate);

            multipart.addFormField("x-amz-meta-uuid", "14365123651274");
            multipart.addFormField("x-amz-server-side-encryption", "AES256");
            multipart.addFormField("X-Amz-Algorithm", "AWS4-HMAC-SHA256");
            multipart.addFormField("x-amz-meta-tag", "");

            // The file part comes after every form field, as S3 POST uploads ignore fields placed
            // after the file.
            multipart.addFilePart("file", file);

            // When finish() returns null the status is not checked; only a non-null reply with
            // status 300 or above is treated as a failure.
            if (multipart.finish() != null && multipart.getResponseCode() >= HttpURLConnection.HTTP_MULT_CHOICE) {

                Utilities.logRemote(TAG, String.format("mediaAmazonUploadFile : StatusCode = %s,Reason = %s, FileName = %s", multipart.getResponseCode(), multipart.getResponseMessage(), filename));
                Utilities.logError(TAG, String.format("mediaAmazonUploadFile() : StatusCode = %s, Reason = %s Media Upload Failed ", multipart.getResponseCode(), multipart.getResponseMessage()));

                String errorMessage = String.format("HTTP Error  mediaAmazonUploadFile() - HttpResponseException - Media Upload Failed , Reason = %s", multipart.getResponseMessage());
                throw new GatekeeperException(errorMessage, multipart.getResponseCode());
            }
        }
        catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("mediaAmazonUploadFile() : Error uploading file : %s, Exception : %s", filename, e.getMessage()));

            String errorMessage = String.format("HTTP Error - mediaAmazonUploadFile() : Error uploading file : %s, Exception : %s", filename, e.getMessage());
            throw new GatekeeperException(errorMessage);
        }
    }



    /**
     * Variant that takes every field, including key and acl, straight from one flat params object
     * and sends AWSAccessKeyId and signature fields instead of the X-Amz credential set; it does
     * not check whether the file exists or is empty before uploading.
     */
    public void mediaAmazonUploadFileOriginal(JSONObject params, String formMediaDirectory, String filename) throws GatekeeperException {

        String url = params.optString("url");
        String key = params.optString("key");
        String contentType = params.optString("contentType");
        String accessKey = params.optString("accessKey");
        String policy = params.optString("policy");
        String signature = params.optString("signature");
        String acl = params.optString("acl");

        File file = new File(formMediaDirectory, filename);

        try {

            MultipartLargeUtility multipart = new MultipartLargeUtility(url, "UTF-8", false, null, null, null);

            multipart.addFormField("AWSAccessKeyId", accessKey);
            multipart.addFormField("Content-Type", contentType);
            multipart.addFormField("policy", policy);
            multipart.addFormField("key", key);
            multipart.addFormField("acl", acl);
            multipart.addFormField("signature", signature);

            multipart.addFilePart("file", file);

            if (multipart.finish() != null && multipart.getResponseCode() >= HttpURLConnection.HTTP_MULT_CHOICE) {

                Utilities.logRemote(TAG, String.format("mediaAmazonUploadFile : StatusCode = %s,Reason = %s, FileName = %s", multipart.getResponseCode(), multipart.getResponseMessage(), filename));
                Utilities.logError(TAG, String.format("mediaAmazonUploadFile() : StatusCode = %s, Reason = %s Media Upload Failed ", multipart.getResponseCode(), multipart.getResponseMessage()));

                String errorMessage = String.format("HTTP Error  mediaAmazonUploadFile() - HttpResponseException - Media Upload Failed , Reason = %s", multipart.getResponseMessage());
                throw new GatekeeperException(errorMessage, multipart.getResponseCode());
            }

        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("mediaAmazonUploadFileOriginal() : Error uploading file : %s, Exception : %s", filename, e.getMessage()));

            String errorMessage = String.format("HTTP Error - mediaAmazonUploadFileOriginal() : Error uploading file : %s, Exception : %s", filename, e.getMessage());
            throw new GatekeeperException(errorMessage);
        }

    }


    /**
     * Looks up the single sign-on login URL for ssoConfigKey. It passes isSSO true to httpGet so
     * the result exposes getSsoUrl. Success needs a reported code of exactly 201, and a blank URL
     * also throws.
     */
    public String retrieveSSOUrl(String ssoConfigKey) throws GatekeeperException {

        String source = "retrieveSSOUrl()";

        Utilities.logInfo(TAG, String.format("retrieveSSOUrl - orgCode: %s", ssoConfigKey));

        String urlString = String.format("%sapi/%s/ssourl", getBaseUrl(), ssoConfigKey);

        GatekeeperResult results = httpGet(urlString, source, true);

        if (results.getCode() != 201) {
            Utilities.logError(TAG, String.format("retrieveSSOUrl - error for ssoConfigKey '%s'; resultCode: %s", ssoConfigKey, results.getCode()));
            throw new GatekeeperException(results.getError(), results.getCode());
        }

        String url = results.getSsoUrl();

        if (Utilities.stringIsBlank(url)) {
            throw new GatekeeperException("retrieveSSOUrl result is empty.");
        }

        Utilities.logInfo(TAG, String.format("retrieveSSOUrl - result: %s", url));
        return url;
    }

    /**
     * Delegates to GlobalState.clearSession; authenticate calls this before each login attempt.
     */
    public void clearAuthorization() {
        GlobalState appState = GlobalState.getInstance();
        Utilities.logRemoteDebug(TAG, "clearAuthorization() === DEBUG ===, Clearing SessionToken");
        appState.clearSession();
    }



    /**
     * A session counts as valid only with a non-blank token and a non-zero expiry that has not yet
     * passed; an expiry equal to now still counts. For example with an expiry of 5000 ms, now =
     * 5000 gives true and now = 5001 gives false.
     */
    public Boolean isSessionValid() {

        GlobalState globalState = GlobalState.getInstance();
        Long sessionExpireMillis = globalState.getSessionTokenExpireUtcMillis();

        Utilities.logRemoteDebug(TAG, String.format("isSessionTokenValid(), sessionExpireMillis: %s", sessionExpireMillis));

        // An expiry of zero is read as no expiry ever stored, so such a session is invalid even
        // with a token present.
        if (Utilities.stringIsBlank( GlobalState.getInstance().getSessionToken()) || GlobalState.getInstance().getSessionTokenExpireUtcMillis() == 0) {

            Utilities.logRemoteDebug(TAG, "isSessionTokenValid(), SessionToken is null or blank");
            return false;

        } else {

            long utcNowMillis = Utilities.getUTCInstant().toEpochMilli();
            long sessionExpiresUtcMillis = GlobalState.getInstance().getSessionTokenExpireUtcMillis();

            if (utcNowMillis > sessionExpiresUtcMillis) {

                Utilities.logRemoteDebug(TAG, String.format("isSessionTokenValid(), SessionToken INVALID Expires = %s NowUtc = %s", sessionExpiresUtcMillis, utcNowMillis));
                return false;

            } else {

                Utilities.logRemoteDebug(TAG, String.format("isSessionTokenValid(), SessionToken Valid. ExpiresUtc = %s NowUtc = %s", GlobalState.getInstance().getSessionTokenExpireUtcMillis(), Utilities.getUTCInstant().toEpochMilli()));
                return true;
            }
        }

    }


    /**
     * Builds a FloatingUserAccount from each entry of data.accounts; success needs code 200.
     */
    public ArrayList<FloatingUserAccount> getFloatingUserAccounts() throws GatekeeperException {

        Utilities.logInfo(TAG, "getFloatingUserAccounts");

        ArrayList<FloatingUserAccount> result = new ArrayList<>();

        String urlString = GatekeeperApiClient.getBaseUrl() + "api/floatinguser";

        GatekeeperResult results = httpGet(urlString, "getFloatingUserAssociations()");

        if (results.getCode() != HttpURLConnection.HTTP_OK) {
            throw new GatekeeperException(results.getError(), results.getCode());
        }

        JSONArray accounts = results.getData().optJSONArray("accounts");

        for (int i =0; i<accounts.length(); i++) {

            JSONObject account = accounts.optJSONObject(i);
            result.add(new FloatingUserAccount(account));
        }

        return result;

    }

    public boolean setFloatingUserAccount(FloatingUserAccount floatingUserAccount) throws GatekeeperException {
        // The activation flag is the inverse of isHomeAccount: choosing the home account sends
        // false, any other account sends true.
        return setFloatingUserAccount(floatingUserAccount.getUserId(), floatingUserAccount.getAccountId(), !floatingUserAccount.isHomeAccount());
    }

    /**
     * PUTs userId, accountId and isActivateFloat; a JSONException while building the body is only
     * logged, and success needs a reported code of 200.
     */
    public boolean setFloatingUserAccount(int userId, int accountId, boolean isActivateFloat) throws GatekeeperException {
        Utilities.logInfo(TAG, "setFloatingUserAccount");

        JSONObject accountJson = new JSONObject();

        try {

            accountJson.put("userId", userId);
            accountJson.put("accountId", accountId);
            accountJson.put("isActivateFloat", isActivateFloat);

        } catch (JSONException e) {
            Utilities.logError(TAG,"setFloatingUserAccount: " + e.getMessage());
        }

        String jsonString = accountJson.toString();

        String urlString = GatekeeperApiClient.getBaseUrl() + "api/floatinguser";

        GatekeeperResult results = httpPostOrPut(urlString, "PUT", jsonString,"getFloatingUserAssociations()");

        if (results.getCode() != HttpURLConnection.HTTP_OK) {
            throw new GatekeeperException(results.getError(), results.getCode());
        }

        return true;
    }


    /**
     * Fetches the data post override of a floating user account and builds it from
     * data.dataPostOverride; a missing or non-object value throws GatekeeperException.
     */
    public DataPostOverride getDataPostOverride(int floatingUserAccountId) throws GatekeeperException {

        Utilities.logInfo(TAG, "getDataPostOverride");

        String urlString = GatekeeperApiClient.getBaseUrl() + "api/floatinguserpostoverride/" + floatingUserAccountId;

        GatekeeperResult results = httpGet(urlString, "getDataPostOverride()");

        if (results.getCode() != HttpURLConnection.HTTP_OK) {
            throw new GatekeeperException(results.getError(), results.getCode());
        }


        try {
            DataPostOverride dataPostOverride = new DataPostOverride(results.getData().getJSONObject("dataPostOverride"));
            return dataPostOverride;
        } catch (JSONException e) {
            throw new GatekeeperException("getDataPostOverride error converting result: " + e.getMessage());
        }

    }

    /**
     * Flattens data.groups into one list with an entry per group membership: each UserGroupUser
     * carries its group's name and uniqueId plus the user's first name, last name and username, so
     * a user in two groups appears twice. A group without a users array adds nothing.
     */
    public List<UserGroupUser> getUserGroupUsers() throws GatekeeperException {

        List<UserGroupUser> result = new ArrayList<UserGroupUser>();

        String urlString = String.format("%sapi/account/usergroupsusers", getBaseUrl());

        GatekeeperResult results = httpGet(urlString, "getUserGroupUsers()");

        if (results.getCode() != HttpURLConnection.HTTP_OK || results.getData() == null) {
            throw new GatekeeperException(results.getError(), results.getCode());
        }

        JSONArray groups = results.getData().optJSONArray("groups");
        if (groups != null) {
            for (int i=0; i<groups.length(); i++) {

                JSONObject groupObj = groups.optJSONObject(i);
                JSONArray users = groupObj.optJSONArray("users");
                if (users != null) {
                    for (int j=0; j<users.length(); j++) {

                        UserGroupUser user = new UserGroupUser();

                        JSONObject user1Object = users.optJSONObject(j);

                        user.setGroupName(groupObj.optString("name"));
                        user.setGroupUniqueId(groupObj.optString("uniqueId"));

                        user.setFirstName(user1Object.optString("firstName"));
                        user.setLastName(user1Object.optString("lastName"));
                        user.setUserName(user1Object.optString("username"));

                        result.add(user);
                    }
                }
            }
        }

        return result;

    }

    /**
     * Returns the whole data object as a JSON string when the code is 200 and data is present,
     * null otherwise, leaving its parsing to the caller.
     */
    public String getTaskStatuses() throws GatekeeperException {

        String urlString = String.format("%sapi/user/formstatus", getBaseUrl());

        GatekeeperResult results = httpGet(urlString, "getTaskStatuses()");

        if (results.getCode() == HttpURLConnection.HTTP_OK && results.getData() != null) {

            int defaultStatusVal = results.getData().optInt("defaultTaskFormId");

            return results.getData().toString();
        }

        return null;

    }


    /**
     * The accounts the current user can switch to (GET api/user/availableaccounts, data.accounts[]).
     */
    public List<AvailableAccount> getAvailableAccounts() throws GatekeeperException {

        Utilities.logInfo(TAG, "getAvailableAccounts");

        List<AvailableAccount> result = new ArrayList<>();

        String urlString = GatekeeperApiClient.getBaseUrl() + "api/user/availableaccounts";

        GatekeeperResult results = httpGet(urlString, "getAvailableAccounts()");

        if (results.getCode() != HttpURLConnection.HTTP_OK || results.getData() == null) {
            throw new GatekeeperException(results.getError(), results.getCode());
        }

        // Entries that are not JSON objects are skipped and a missing accounts array gives an
        // empty list; AvailableAccount.Companion.fromJson converts each remaining entry.
        JSONArray accounts = results.getData().optJSONArray("accounts");
        if (accounts != null) {
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.optJSONObject(i);
                if (account != null) {
                    result.add(AvailableAccount.Companion.fromJson(account));
                }
            }
        }

        return result;
    }

    /**
     * Asks to switch the session to another account (POST api/user/switchaccount). The envelope code
     * tells the outcome: 200 with data.sessionToken, a two-factor code with data.hasGA/hasSMS/hasBU,
     * or 200 with data.url for an SSO account. Null values are left out of the body.
     */
    public GatekeeperResult switchAccount(String accountGuid, String switchType, String password, String authCode, String deviceId, String firebaseIdToken) throws GatekeeperException {

        Utilities.logInfo(TAG, "switchAccount");

        JSONObject switchJson = new JSONObject();

        try {
            switchJson.put("accountGuid", accountGuid);
            switchJson.put("switchType", switchType);
            switchJson.putOpt("password", password);
            switchJson.putOpt("authCode", authCode);
            switchJson.putOpt("deviceId", deviceId);
            switchJson.putOpt("firebaseIdToken", firebaseIdToken);
        } catch (JSONException e) {
            Utilities.logError(TAG, "switchAccount: " + e.getMessage());
        }

        String urlString = GatekeeperApiClient.getBaseUrl() + "api/user/switchaccount";

        // The result is returned without checking its code, leaving the caller to branch on the
        // outcomes; transport failures still throw.
        return httpPostOrPut(urlString, "POST", switchJson.toString(), "switchAccount()");
    }

    /**
     * Alias that delegates to isSessionValid.
     */
    public Boolean isSessionTokenValid() {
        return isSessionValid();
    }

    /**
     * Like downloadS3File, but tells whether the file arrived.
     */
    public boolean downloadS3FileResult(String fileName, String filePath) {

        // Both steps share one try, so a failure to get the URL skips the download. Success needs
        // the file to exist with at least one byte afterwards, which also rejects a transfer that
        // wrote nothing.
        try {
            String downloadUrl = getInstance().mediaAmazonDownloadUrl(fileName);
            if (Utilities.stringIsBlank(downloadUrl)) {
                return false;
            }
            getInstance().mediaDownloadFile(downloadUrl, filePath, fileName);
            File file = new File(filePath, fileName);
            return file.exists() && file.length() > 0;
        } catch (GatekeeperException e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("downloadS3FileResult - Error: %s", e.getMessage()));
            return false;
        }
    }

    /**
     * The draft (unpublished) forms waiting for a preview (GET api/form/pending, data.pendingForms[]).
     */
    public ArrayList<PendingForm> pendingFormListRetrieve() throws GatekeeperException {

        Utilities.logInfo(TAG, "pendingFormListRetrieve");

        ArrayList<PendingForm> result = new ArrayList<>();

        String urlString = String.format("%sapi/form/pending", getBaseUrl());

        GatekeeperResult results = httpGet(urlString, "pendingFormListRetrieve()");

        if (results.getCode() != HttpURLConnection.HTTP_OK || results.getData() == null) {
            throw new GatekeeperException(results.getError(), results.getCode());
        }

        // Entries that are not JSON objects are skipped, and a missing pendingForms array gives an
        // empty list.
        JSONArray pendingForms = results.getData().optJSONArray("pendingForms");
        if (pendingForms != null) {
            for (int i = 0; i < pendingForms.length(); i++) {
                JSONObject pendingForm = pendingForms.optJSONObject(i);
                if (pendingForm != null) {
                    result.add(new PendingForm(pendingForm));
                }
            }
        }

        return result;
    }

    /**
     * A draft form and whether it still is one.
     */
    public static class DraftPreviewResult {
        public boolean isDraft;
        /**
         * Left null unless isDraft is true and the reply contained a form object.
         */
        public Form form;
    }

    /**
     * Retrieves the draft of a pending form (GET api/form/draft/{formId}?path={jsonPath}): data
     * {isDraft, form: {uniqueId, formJson}}. When the form has been published since, isDraft is
     * false and no form is built.
     */
    public DraftPreviewResult draftFormPreviewRetrieve(int formId, PendingForm pendingForm) throws GatekeeperException {

        Utilities.logInfo(TAG, "draftFormPreviewRetrieve");

        String urlString = String.format("%sapi/form/draft/%s", getBaseUrl(), formId);
        // The pending form's JSON path, when present, is URL-encoded into the path query; for
        // example "a/b c" becomes "a%2Fb%20c".
        if (pendingForm != null && !Utilities.stringIsBlank(pendingForm.getJsonPath())) {
            urlString = urlString + "?path=" + Uri.encode(pendingForm.getJsonPath());
        }

        GatekeeperResult results = httpGet(urlString, "draftFormPreviewRetrieve()");

        if (results.getCode() != HttpURLConnection.HTTP_OK || results.getData() == null) {
            throw new GatekeeperException(results.getError(), results.getCode());
        }

        DraftPreviewResult result = new DraftPreviewResult();
        result.isDraft = results.getData().optBoolean("isDraft");

        JSONObject jForm = results.getData().optJSONObject("form");
        // isDraft true without a form object still returns a result whose form is null, whereas a
        // form object lacking formJson throws.
        if (result.isDraft && jForm != null) {
            JSONObject formJson = jForm.optJSONObject("formJson");
            if (formJson == null) {
                throw new GatekeeperException("draftFormPreviewRetrieve() no form", results.getCode());
            }
            Form form = new Form();
            // Fields missing from formJson fall back to the formId argument and the pending form's
            // name and version, or to an empty name and version 0 when no pending form was given.
            form.setFormId(formJson.optInt("formId", formId));
            form.setFormName(formJson.optString("formName", pendingForm != null ? pendingForm.getName() : ""));
            form.setFormGuid(jForm.optString("uniqueId"));
            form.setVersion(formJson.optInt("version", pendingForm != null ? pendingForm.getVersion() : 0));
            form.setFormThumbnail(formJson.optString("formThumbnailFileName"));
            form.setUpdatedAt(formJson.optString("updatedAt"));
            // The whole formJson, serialized, becomes the form definition, as formRetrieveById
            // does with its reply.
            form.setFormDef(formJson.toString());
            result.form = form;
        }

        return result;
    }

}
