/*
 * Answers the calls that follow "api/" by matching the path against the routes the constructor
 * registers, in that order, together with the HTTP method. The first route that matches runs while
 * holding the shared State's lock. Any Http.Halt thrown on the way becomes the {code, error, data}
 * envelope. Beside the API, the same class stores uploads sent through the upload auth it signs,
 * and serves them through the signed download URLs it hands out.
 */
package com.sydadex.fastfield.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.sydadex.fastfield.stubserver.State.str;

/**
 * Stand-in for the app's gatekeeper API (what gatekeeper/GatekeeperApiClient calls under
 * "<server url>/api/..."), plus the file store that api/uploadauth_v4 and api/media/amazon/* hand
 * out URLs for (POST /s3upload/{bucket}, GET /files/{bucket}/{key}) and the sink for a floating
 * account's data-post override (POST /datapost, /datapost/media).
 *
 * The envelope is {code, error, data}. GET answers carry the outcome in the HTTP status too (the
 * client throws on any non-200 GET status, so 401 for a bad session reaches it as a status code);
 * POST/PUT answers are HTTP 200 with the outcome in "code", which is what the client reads there.
 */
final class Gatekeeper {

    private interface Route { void handle(Http h, Matcher m) throws IOException; }

    private record Entry(String method, Pattern pattern, Route route) {}

    private static final Set<String> CLOSED = Set.of("completed", "recalled");

    private final State st;
    private final List<Entry> routes = new ArrayList<>();

    Gatekeeper(State st) {
        this.st = st;
        on("POST", "authenticate", this::authenticate);
        on("POST", "authenticate/firebase", this::authenticateFirebase);
        on("GET", "sessiontoken", this::anonSession);
        on("GET", "route", this::route);
        on("GET", "([^/]+)/ssourl", this::ssoUrl);
        on("POST", "user/resetpass", this::resetPassword);
        on("POST", "resendcode", this::resendCode);
        on("GET", "user/twofactor", this::twoFactorSettings);
        on("GET", "user/twofactor/ga", this::gaSecret);
        on("POST", "user/twofactor/ga/validate", this::gaValidate);
        on("POST", "user/twofactor/sms", this::smsPhone);
        on("POST", "user/twofactor/sms/validate", this::smsValidate);
        on("POST", "user/twofactor/backupcodes", this::newBackupCodes);
        on("DELETE", "user/twofactor/(ga|sms|backupcodes)", this::twoFactorDelete);
        on("GET", "account/(\\d+)/LookupGlobalLists", this::listDefinitions);
        on("GET", "lookuplist(anon)?/([^/]+)", this::lookupList);
        on("GET", "globallists", this::globalLists);
        on("GET", "globallistanon/([^/]+)", this::globalListAnon);
        on("GET", "formresult/([^/]+)/pdfreport", this::pdfReport);
        on("POST", "formresult/tracking", this::tracking);
        on("PUT", "formdispatch/recall", this::recall);
        on("GET", "user/formdispatch", (h, m) -> dispatchList(h, "inbox"));
        on("GET", "user/formdispatchupcoming", (h, m) -> dispatchList(h, "upcoming"));
        on("GET", "user/groupdispatchupcoming", (h, m) -> dispatchList(h, "group"));
        on("GET", "user/groupdispatchsummary", this::groupSummary);
        on("POST", "user/groupdispatch/(assign|unassign)/(\\d+)", this::groupAssign);
        on("GET", "user/(\\d+)/formlibrarylist", this::libraryList);
        on("GET", "user/form", this::userForms);
        on("GET", "form/formpackage/(\\d+)", this::formPackage);
        on("GET", "form/version/([^/]+)", this::formVersion);
        on("GET", "form/pending", this::pendingForms);
        on("GET", "form/draft/(\\d+)", this::draftForm);
        on("GET", "form/([^/]+)", this::formByGuid);
        on("POST", "formdispatch/status", this::dispatchStatus);
        on("POST", "formdispatchanon/status", this::anonDispatchStatus);
        on("GET", "formdispatchanon/statusretrieve/([^/]+)", this::anonStatusRetrieve);
        on("GET", "formdispatch/(\\d+)", this::dispatchForm);
        on("GET", "formanondispatch/([^/]+)", this::anonDispatchForm);
        on("POST", "workflowinfo(anonymous)?", this::workflowInfo);
        on("POST", "media/amazon/download(anon)?", this::downloadUrl);
        on("POST", "media/amazon/dbupload", this::dbUpload);
        on("GET", "uploadauth_v4(_anondispatch)?/?", this::uploadAuth);
        on("GET", "floatinguser", this::floatingAccounts);
        on("PUT", "floatinguser", this::setFloating);
        on("GET", "floatinguserpostoverride/(\\d+)", this::postOverride);
        on("GET", "account/usergroupsusers", this::groupUsers);
        on("GET", "user/formstatus", this::taskStatuses);
        on("GET", "user/availableaccounts", this::availableAccounts);
        on("POST", "user/switchaccount", this::switchAccount);
        on("POST", "user/pushtoken", this::pushToken);
    }

    private void on(String method, String regex, Route r) {
        routes.add(new Entry(method, Pattern.compile(regex, Pattern.CASE_INSENSITIVE), r));
    }

    /** path is what follows "api/". */
    void handle(Http h, String path) throws IOException {
        try {
            for (Entry e : routes) {
                Matcher m = e.pattern.matcher(path);
                if (m.matches() && e.method.equals(h.method)) {
                    synchronized (st) { e.route.handle(h, m); }
                    return;
                }
            }
            throw new Http.Halt(404, "No such endpoint: " + h.method + " api/" + path);
        } catch (Http.Halt halt) {
            boolean bodyCarriesCode = h.method.equals("POST") || h.method.equals("PUT");
            h.envelope(bodyCarriesCode ? 200 : halt.status, halt.status, halt.getMessage(), JsonNull.INSTANCE);
        }
    }

    // --- shared helpers ---------------------------------------------------------------------

    private static void ok(Http h, int code, JsonElement data) throws IOException { h.envelope(200, code, "", data); }

    private State.Session session(Http h) {
        State.Session s = st.session(h.header("X-Gatekeeper-SessionToken"));
        if (s == null) throw new Http.Halt(401, "Session token missing, unknown or expired.");
        return s;
    }

    /** A signed-in (not anonymous) session and its user. */
    private State.User user(State.Session s) {
        State.User u = st.users.get(s.userId);
        if (u == null) throw new Http.Halt(401, "This call needs a signed-in user.");
        return u;
    }

    /** The anonymous dispatch named by a Base64 launch token (path, query, body or X-TokenId). */
    private JsonObject anonDispatch(String b64) {
        JsonObject d = st.dispatchByToken(State.decodeB64(b64));
        if (d == null) throw new Http.Halt(401, "Unknown launch token.");
        return d;
    }

    private JsonObject formSimple(State.Form f) {
        JsonObject o = new JsonObject();
        o.addProperty("id", f.id);
        o.addProperty("accountId", f.accountId);
        o.addProperty("uniqueId", f.uniqueId);
        o.addProperty("name", f.name);
        o.addProperty("version", f.version);
        o.addProperty("createdAt", f.createdAt);
        o.addProperty("updatedAt", f.updatedAt);
        o.addProperty("formThumbnailFileName", f.thumbnail == null ? "" : f.thumbnail);
        o.addProperty("displayMask", java.util.Objects.toString(str(f.json, "displayReferenceMask"), ""));
        o.addProperty("preview", false);
        return o;
    }

    private static final String[] DISPATCH_KEYS = {"id", "formId", "name", "message", "referenceId", "dispatchDate", "dueDate",
            "updatedAt", "location", "priority", "projectName", "dispatchStatus", "workflowStatus", "userGroupUniqueId", "sequenceNumber"};

    private JsonObject dispatchItem(JsonObject d) {
        JsonObject o = new JsonObject();
        for (String k : DISPATCH_KEYS) if (d.has(k)) o.add(k, d.get(k));
        State.Form f = st.forms.get(d.get("formId").getAsInt());
        o.addProperty("accountId", f.accountId);
        o.addProperty("formName", f.name);
        o.addProperty("version", f.version);
        o.addProperty("displayMask", java.util.Objects.toString(str(f.json, "displayReferenceMask"), ""));
        o.addProperty("isGroupDispatch", d.has("userGroupUniqueId"));
        return o;
    }

    private boolean inGroup(State.User u, String groupGuid) {
        for (JsonObject g : st.groupsOf(u)) if (str(g, "uniqueId").equalsIgnoreCase(groupGuid)) return true;
        return false;
    }

    /** Whether the user may open the dispatch: its recipient, or (for a group dispatch) a free or own claim. */
    private boolean visible(JsonObject d, State.User u, int accountId) {
        if (d.get("accountId").getAsInt() != accountId) return false;
        if (d.has("userId")) return d.get("userId").getAsInt() == u.id;
        if (d.has("userGroupUniqueId") && inGroup(u, str(d, "userGroupUniqueId"))) {
            return !d.has("assignedUserId") || d.get("assignedUserId").getAsInt() == u.id;
        }
        return false;
    }

    private static boolean closed(JsonObject d) {
        return CLOSED.contains(String.valueOf(str(d, "dispatchStatus")).toLowerCase(Locale.ROOT));
    }

    private static boolean released(JsonObject d) {
        String at = str(d, "dispatchDate");
        return at == null || !Instant.parse(at).isAfter(Instant.now());
    }

    /** The form JSON with the dispatch's prefilled values written into the matching fields. */
    static JsonObject withValues(JsonObject formJson, JsonObject values) {
        JsonObject copy = formJson.deepCopy();
        if (values == null) return copy;
        for (JsonElement page : copy.getAsJsonArray("page")) {
            for (JsonElement sec : page.getAsJsonObject().getAsJsonArray("section")) {
                JsonArray fields = sec.getAsJsonObject().getAsJsonArray("field");
                if (fields == null) continue;
                for (JsonElement fe : fields) {
                    JsonObject f = fe.getAsJsonObject();
                    String key = str(f, "fieldKey");
                    if (key != null && values.has(key)) f.add("value", values.get(key));
                }
            }
        }
        return copy;
    }

    // --- sign in, sessions, accounts --------------------------------------------------------

    private void authenticate(Http h, Matcher m) throws IOException {
        JsonObject body = h.json(); // {deviceId, deviceDescription, authCode}
        String basic = h.header("Authorization");
        State.User u;
        int accountId;
        if (basic != null && basic.startsWith("Basic ")) {
            String pair = State.decodeB64(basic.substring(6));
            int i = pair == null ? -1 : pair.indexOf(':');
            u = i < 0 ? null : st.userByName(pair.substring(0, i));
            if (u == null || !u.password.equals(pair.substring(i + 1))) {
                throw new Http.Halt(401, "Invalid username or password.");
            }
            accountId = u.currentAccountId;
            if (u.passwordExpired) {
                ok(h, 1010, twoFactorData(u));
                return;
            }
            if (u.hasTwoFactor() && !twoFactorPasses(u, str(body, "authCode"))) {
                ok(h, 1008, twoFactorData(u));
                return;
            }
            if (!u.hasTwoFactor() && u.twoFactorRequired) {
                // a session only for setting up a method (api/user/twofactor/...)
                State.Session setup = st.newSession(u, accountId);
                JsonObject d = twoFactorData(u);
                d.addProperty("sessionToken", setup.token);
                d.addProperty("sessionExpiration", setup.expires.toString());
                ok(h, 1011, d);
                return;
            }
        } else {
            // re-authentication with a session token (after an account switch or SSO)
            State.Session old = session(h);
            u = user(old);
            accountId = old.accountId;
        }
        State.Session s = st.newSession(u, accountId);
        if (body.has("deviceId")) st.requestLog.add("device " + str(body, "deviceId") + " signed in as " + u.username);
        ok(h, 200, authData(u, st.accounts.get(accountId), s));
    }

    /**
     * A social sign-in: the Firebase ID token is exchanged for a session. The token names its user
     * by the email claim of its payload (a JWT), or is the token a social trial sign-up was made with.
     */
    private void authenticateFirebase(Http h, Matcher m) throws IOException {
        String idToken = str(h.json(), "idToken"); // {idToken, authCode, deviceId}
        if (idToken == null || idToken.isBlank()) throw new Http.Halt(400, "idToken is required.");
        State.User u = st.userByName("social-" + st.sign(idToken).substring(0, 10) + "@trial.invalid");
        String[] parts = idToken.split("\\.");
        if (u == null && parts.length >= 2) {
            String claims = State.decodeB64(parts[1]);
            try {
                JsonObject c = claims == null ? null : JsonParser.parseString(claims).getAsJsonObject();
                if (c != null) u = st.userByName(str(c, "email"));
            } catch (RuntimeException e) {
                u = null; // not a JWT payload
            }
        }
        if (u == null) throw new Http.Halt(401, "The social sign-in is not linked to any user.");
        State.Session s = st.newSession(u, u.currentAccountId);
        ok(h, 200, authData(u, st.accounts.get(s.accountId), s));
    }

    private JsonObject authData(State.User u, State.Account a, State.Session s) {
        JsonObject d = new JsonObject();
        d.addProperty("sessionToken", s.token);
        d.addProperty("sessionExpiration", s.expires.toString());
        d.addProperty("userId", u.id);
        d.addProperty("uniqueId", u.uniqueId);
        d.addProperty("accountId", a.id);
        d.addProperty("accountUniqueId", a.uniqueId);
        d.addProperty("accountName", a.name);
        d.addProperty("orgId", a.orgId);
        d.addProperty("orgAlias", a.orgId);
        d.addProperty("firstName", u.firstName);
        d.addProperty("lastName", u.lastName);
        d.addProperty("userName", u.username);
        d.addProperty("email", u.email);
        JsonArray roles = new JsonArray();
        u.roles.forEach(roles::add);
        d.add("roles", roles);
        a.features.entrySet().forEach(e -> d.add(e.getKey(), e.getValue()));
        if (a.dataPostOverride != null && a.id != u.homeAccountId) {
            a.dataPostOverride.entrySet().forEach(e -> d.add(e.getKey(), e.getValue()));
        }
        JsonObject lists = listDefs(a.id);
        d.add("globalLists", lists.get("globalLists"));
        d.add("lookupLists", lists.get("lookupLists"));
        return d;
    }

    private JsonObject listDefs(int accountId) {
        JsonObject o = new JsonObject();
        JsonArray g = new JsonArray(), l = new JsonArray();
        st.globalLists.stream().filter(x -> x.get("accountId").getAsInt() == accountId).forEach(g::add);
        st.lookupLists.stream().filter(x -> x.get("accountId").getAsInt() == accountId).forEach(l::add);
        o.add("globalLists", g);
        o.add("lookupLists", l);
        return o;
    }

    private void anonSession(Http h, Matcher m) throws IOException {
        JsonObject d = anonDispatch(h.q("tokenId"));
        if (closed(d)) throw new Http.Halt(410, "This dispatch is no longer open.");
        State.Session s = st.newSession(null, d.get("accountId").getAsInt());
        s.anonDispatchId = d.get("id").getAsInt();
        JsonObject data = new JsonObject();
        data.addProperty("sessionToken", s.token);
        data.addProperty("sessionExpiration", s.expires.toString());
        data.addProperty("accountId", s.accountId);
        data.addProperty("accountUniqueId", st.accounts.get(s.accountId).uniqueId);
        ok(h, 200, data);
    }

    private void route(Http h, Matcher m) throws IOException {
        State.User u = st.userByName(h.q("username"));
        if (u == null) throw new Http.Halt(404, "Unknown user.");
        JsonObject d = new JsonObject();
        d.addProperty("route", st.baseUrl + "/");
        d.addProperty("username", u.username);
        d.addProperty("orgId", st.accounts.get(u.homeAccountId).orgId);
        String sso = st.accounts.get(u.homeAccountId).ssoConfigKey;
        if (sso != null) d.addProperty("ssoUrl", st.baseUrl + "/sso/" + sso); // the account's SSO page
        ok(h, 200, d);
    }

    /** The SSO page of an org's SSO code: data is the page's URL as a plain string. */
    private void ssoUrl(Http h, Matcher m) throws IOException {
        State.Account a = ssoAccount(m.group(1));
        if (a == null) throw new Http.Halt(404, "No SSO configuration for this code.");
        ok(h, 201, new JsonPrimitive(st.baseUrl + "/sso/" + a.ssoConfigKey));
    }

    private State.Account ssoAccount(String code) {
        for (State.Account a : st.accounts.values()) {
            if (a.ssoConfigKey != null && a.ssoConfigKey.equalsIgnoreCase(code)) return a;
        }
        return null;
    }

    /**
     * The identity provider's pages: GET sso/{code} is the sign-in form; POST sso/{code} (form
     * username, password of a user of that account) opens a session and redirects to sso/return
     * with the session token in the __ff cookie, which the app's SSO screen reads.
     */
    void ssoPage(Http h, String path) throws IOException {
        synchronized (st) {
            if (path.equals("return")) {
                h.send(200, "text/html; charset=utf-8", "<html><body>Signed in.</body></html>".getBytes(StandardCharsets.UTF_8), null);
                return;
            }
            State.Account a = ssoAccount(path);
            if (a == null) throw new Http.Halt(404, "No SSO configuration for this code.");
            if (h.method.equals("GET")) {
                String page = "<html><body><form method=\"post\"><input name=\"username\"/>"
                        + "<input name=\"password\" type=\"password\"/><button type=\"submit\">Sign in</button></form></body></html>";
                h.send(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), null);
                return;
            }
            Map<String, String> form = h.form();
            State.User u = st.userByName(form.get("username"));
            if (u == null || !u.password.equals(form.get("password")) || u.homeAccountId != a.id) {
                throw new Http.Halt(401, "Invalid username or password.");
            }
            State.Session s = st.newSession(u, a.id);
            h.send(302, "text/html; charset=utf-8", new byte[0], Map.of(
                    "Location", st.baseUrl + "/sso/return",
                    "Set-Cookie", "__ff=" + s.token + "; Path=/"));
        }
    }

    private void resetPassword(Http h, Matcher m) throws IOException {
        String email = str(h.json(), "email");
        if (email == null || email.isBlank()) throw new Http.Halt(400, "Email is required.");
        State.User u = st.userByName(email);
        if (u != null) st.passwordResets.add(u.email); // the answer is the same either way
        ok(h, 201, JsonNull.INSTANCE);
    }

    private void resendCode(Http h, Matcher m) throws IOException {
        State.User u = st.userByName(str(h.json(), "username"));
        if (u == null) throw new Http.Halt(404, "Unknown user.");
        if (u.smsPhone == null) throw new Http.Halt(400, "Two-factor sign-in by text message is not set up for this user.");
        u.smsCode = State.digits(6);
        ok(h, 200, JsonNull.INSTANCE);
    }

    // --- two-factor sign-in -----------------------------------------------------------------

    /** The methods a user has, as api/authenticate (1008/1010/1011) and api/user/twofactor give them. */
    private static JsonObject twoFactorData(State.User u) {
        JsonObject d = new JsonObject();
        d.addProperty("mode", u.gaSecret != null ? "ga" : u.smsPhone != null ? "sms" : u.backupCodes.isEmpty() ? "" : "backup");
        d.addProperty("hasGA", u.gaSecret != null);
        d.addProperty("hasSMS", u.smsPhone != null);
        d.addProperty("hasBU", !u.backupCodes.isEmpty());
        d.addProperty("smsLastFour", u.smsPhone == null ? "" : u.smsPhone.substring(Math.max(0, u.smsPhone.length() - 4)));
        d.addProperty("allowUserTFA", true);
        return d;
    }

    /** An authenticator code of now (or the step before or after), the last text-message code, or an unused backup code. */
    private static boolean twoFactorPasses(State.User u, String code) {
        if (code == null || code.isBlank() || code.equals("null")) {
            // a user who signs in by text message only gets a code sent now
            if (u.gaSecret == null && u.smsPhone != null) u.smsCode = State.digits(6);
            return false;
        }
        code = code.trim();
        if (u.gaSecret != null && totpMatches(u.gaSecret, code)) return true;
        if (u.smsCode != null && u.smsCode.equals(code)) {
            u.smsCode = null;
            return true;
        }
        return u.backupCodes.remove(code);
    }

    private static boolean totpMatches(String secret, String code) {
        long now = Instant.now().getEpochSecond();
        for (long step = -1; step <= 1; step++) if (State.totp(secret, now + step * 30).equals(code)) return true;
        return false;
    }

    private void twoFactorSettings(Http h, Matcher m) throws IOException {
        ok(h, 200, twoFactorData(user(session(h))));
    }

    /** A new authenticator secret to add to the app; it counts once a code of it is validated. */
    private void gaSecret(Http h, Matcher m) throws IOException {
        State.User u = user(session(h));
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        StringBuilder secret = new StringBuilder();
        java.security.SecureRandom r = new java.security.SecureRandom();
        for (int i = 0; i < 16; i++) secret.append(alphabet.charAt(r.nextInt(32)));
        u.pendingGaSecret = secret.toString();
        JsonObject d = new JsonObject();
        d.addProperty("code", u.pendingGaSecret); // no QR image is drawn here; the secret is entered by hand
        ok(h, 200, d);
    }

    private void gaValidate(Http h, Matcher m) throws IOException {
        State.User u = user(session(h));
        String code = str(h.json(), "code");
        if (u.pendingGaSecret == null || code == null || !totpMatches(u.pendingGaSecret, code.trim())) {
            throw new Http.Halt(400, "Invalid authenticator code.");
        }
        u.gaSecret = u.pendingGaSecret;
        u.pendingGaSecret = null;
        ok(h, 200, twoFactorData(u));
    }

    /** Sends a code to a new phone number; the number counts once that code is validated. */
    private void smsPhone(Http h, Matcher m) throws IOException {
        State.User u = user(session(h));
        String phone = str(h.json(), "phoneNumber");
        if (phone == null || !phone.matches("\\+?[0-9]{7,15}")) throw new Http.Halt(400, "Invalid phone number.");
        u.pendingSmsPhone = phone;
        u.smsCode = State.digits(6);
        ok(h, 200, JsonNull.INSTANCE);
    }

    private void smsValidate(Http h, Matcher m) throws IOException {
        State.User u = user(session(h));
        String code = str(h.json(), "code");
        if (u.pendingSmsPhone == null || u.smsCode == null || code == null || !u.smsCode.equals(code.trim())) {
            throw new Http.Halt(400, "Invalid text-message code.");
        }
        u.smsPhone = u.pendingSmsPhone;
        u.pendingSmsPhone = null;
        u.smsCode = null;
        ok(h, 200, twoFactorData(u));
    }

    private void newBackupCodes(Http h, Matcher m) throws IOException {
        State.User u = user(session(h));
        u.backupCodes.clear();
        JsonArray codes = new JsonArray();
        for (int i = 0; i < 8; i++) {
            String c = State.digits(8);
            u.backupCodes.add(c);
            codes.add(c);
        }
        JsonObject d = new JsonObject();
        d.add("backupCodes", codes);
        ok(h, 200, d);
    }

    private void twoFactorDelete(Http h, Matcher m) throws IOException {
        State.User u = user(session(h));
        switch (m.group(1).toLowerCase(Locale.ROOT)) {
            case "ga" -> u.gaSecret = null;
            case "sms" -> { u.smsPhone = null; u.smsCode = null; }
            default -> u.backupCodes.clear();
        }
        ok(h, 200, twoFactorData(u));
    }

    private void floatingAccounts(Http h, Matcher m) throws IOException {
        State.Session s = session(h);
        State.User u = user(s);
        JsonArray arr = new JsonArray();
        for (State.Account a : st.accountsOf(u)) {
            JsonObject o = new JsonObject();
            o.addProperty("userId", u.id);
            o.addProperty("accountId", a.id);
            o.addProperty("accountUniqueId", a.uniqueId);
            o.addProperty("accountName", a.name);
            o.addProperty("isHomeAccount", a.id == u.homeAccountId);
            o.addProperty("isSelected", a.id == s.accountId);
            o.addProperty("hasDataPostUrlOverride", a.dataPostOverride != null && str(a.dataPostOverride, "dataPostURLOverride") != null);
            o.addProperty("hasMediaPostUrlOverride", a.dataPostOverride != null && str(a.dataPostOverride, "dataPostMediaURLOverride") != null);
            arr.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("accounts", arr);
        ok(h, 200, d);
    }

    private void setFloating(Http h, Matcher m) throws IOException {
        State.Session s = session(h);
        State.User u = user(s);
        JsonObject b = h.json();
        if (!b.has("userId") || b.get("userId").getAsInt() != u.id) throw new Http.Halt(403, "userId is not the signed-in user.");
        int accountId = b.has("accountId") ? b.get("accountId").getAsInt() : 0;
        boolean activate = b.has("isActivateFloat") && b.get("isActivateFloat").getAsBoolean();
        if (activate) {
            if (!u.floatingAccountIds.contains(accountId)) throw new Http.Halt(403, "The user may not float into that account.");
            u.currentAccountId = accountId;
        } else {
            u.currentAccountId = u.homeAccountId;
        }
        s.accountId = u.currentAccountId;
        ok(h, 200, JsonNull.INSTANCE);
    }

    private void postOverride(Http h, Matcher m) throws IOException {
        State.User u = user(session(h));
        State.Account a = st.accounts.get(Integer.parseInt(m.group(1)));
        if (a == null || !st.accountsOf(u).contains(a)) throw new Http.Halt(403, "Not an account of this user.");
        JsonObject d = new JsonObject();
        d.add("dataPostOverride", a.dataPostOverride == null ? new JsonObject() : a.dataPostOverride);
        ok(h, 200, d);
    }

    /** Registers a device's push token for the signed-in user; a device has one token per user. */
    private void pushToken(Http h, Matcher m) throws IOException {
        State.Session s = session(h);
        State.User u = user(s);
        JsonObject b = h.json(); // {token, deviceId, platform}
        if (str(b, "token") == null || str(b, "token").isBlank()) throw new Http.Halt(400, "token is required.");
        boolean known = st.pushTokens.removeIf(t -> t.get("userId").getAsInt() == u.id
                && String.valueOf(str(t, "deviceId")).equals(String.valueOf(str(b, "deviceId"))));
        JsonObject t = new JsonObject();
        t.addProperty("userId", u.id);
        t.addProperty("accountId", s.accountId);
        t.addProperty("token", str(b, "token"));
        t.addProperty("deviceId", str(b, "deviceId"));
        t.addProperty("platform", str(b, "platform"));
        st.pushTokens.add(t);
        ok(h, known ? 200 : 201, JsonNull.INSTANCE);
    }

    private void availableAccounts(Http h, Matcher m) throws IOException {
        State.Session s = session(h);
        State.User u = user(s);
        JsonArray arr = new JsonArray();
        for (State.Account a : st.accountsOf(u)) {
            JsonObject o = new JsonObject();
            o.addProperty("accountGuid", a.uniqueId);
            o.addProperty("accountName", a.name);
            o.addProperty("accountId", a.id);
            o.addProperty("switchType", "password");
            o.addProperty("isCurrentAccount", a.id == s.accountId);
            o.addProperty("isHomeAccount", a.id == u.homeAccountId);
            o.addProperty("orgId", a.orgId);
            o.add("linkedProviders", new JsonArray());
            o.addProperty("allowsSocial", false);
            arr.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("accounts", arr);
        ok(h, 200, d);
    }

    private void switchAccount(Http h, Matcher m) throws IOException {
        State.Session s = session(h);
        State.User u = user(s);
        JsonObject b = h.json(); // {accountGuid, switchType, password, authCode, deviceId, firebaseIdToken}
        State.Account a = st.accountByGuid(str(b, "accountGuid"));
        if (a == null || !st.accountsOf(u).contains(a)) throw new Http.Halt(404, "Unknown account.");
        String type = String.valueOf(str(b, "switchType")).toLowerCase(Locale.ROOT);
        if (!type.equals("password") && !type.equals("credentials")) throw new Http.Halt(400, "Unsupported switch type: " + type);
        if (str(b, "firebaseIdToken") != null) throw new Http.Halt(401, "Social sign-in is not linked to this account.");
        if (!u.password.equals(str(b, "password"))) throw new Http.Halt(401, "Invalid password.");
        State.Session next = st.newSession(u, a.id);
        JsonObject d = new JsonObject();
        d.addProperty("sessionToken", next.token);
        d.addProperty("sessionExpiration", next.expires.toString());
        d.addProperty("accountId", a.id);
        d.addProperty("accountGuid", a.uniqueId);
        ok(h, 200, d);
    }

    // --- lists ------------------------------------------------------------------------------

    private void listDefinitions(Http h, Matcher m) throws IOException {
        State.Session s = session(h);
        if (Integer.parseInt(m.group(1)) != s.accountId) throw new Http.Halt(403, "Not the session's account.");
        ok(h, 200, listDefs(s.accountId));
    }

    private int listAccount(Http h, boolean anon) {
        if (!anon) return session(h).accountId;
        State.Session s = st.session(h.header("X-Gatekeeper-SessionToken"));
        if (s != null) return s.accountId;
        return anonDispatch(h.header("X-TokenId")).get("accountId").getAsInt();
    }

    private void lookupList(Http h, Matcher m) throws IOException {
        int accountId = listAccount(h, m.group(1) != null);
        for (JsonObject l : st.lookupLists) {
            if (str(l, "listId").equalsIgnoreCase(m.group(2)) && l.get("accountId").getAsInt() == accountId) {
                JsonObject d = new JsonObject();
                d.add("searchResults", l);
                ok(h, 200, d);
                return;
            }
        }
        throw new Http.Halt(404, "Unknown lookup list.");
    }

    private void globalLists(Http h, Matcher m) throws IOException {
        JsonObject d = new JsonObject();
        d.add("searchResults", listDefs(session(h).accountId).get("globalLists"));
        ok(h, 200, d);
    }

    private void globalListAnon(Http h, Matcher m) throws IOException {
        int accountId = listAccount(h, true);
        for (JsonObject g : st.globalLists) {
            if (str(g, "listId").equalsIgnoreCase(m.group(1)) && g.get("accountId").getAsInt() == accountId) {
                JsonObject d = new JsonObject();
                d.add("searchResults", g);
                ok(h, 200, d);
                return;
            }
        }
        throw new Http.Halt(404, "Unknown global list.");
    }

    private void groupUsers(Http h, Matcher m) throws IOException {
        State.Session s = session(h);
        JsonArray groups = new JsonArray();
        for (JsonObject g : st.userGroups) {
            if (g.get("accountId").getAsInt() != s.accountId) continue;
            JsonObject o = new JsonObject();
            o.addProperty("name", str(g, "name"));
            o.addProperty("uniqueId", str(g, "uniqueId"));
            JsonArray us = new JsonArray();
            for (JsonElement id : g.getAsJsonArray("userIds")) {
                State.User u = st.users.get(id.getAsInt());
                JsonObject uo = new JsonObject();
                uo.addProperty("firstName", u.firstName);
                uo.addProperty("lastName", u.lastName);
                uo.addProperty("username", u.username);
                us.add(uo);
            }
            o.add("users", us);
            groups.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("groups", groups);
        ok(h, 200, d);
    }

    private void taskStatuses(Http h, Matcher m) throws IOException {
        session(h);
        ok(h, 200, st.taskStatuses);
    }

    // --- forms and library ------------------------------------------------------------------

    private void userForms(Http h, Matcher m) throws IOException {
        State.Session s = session(h);
        JsonArray arr = new JsonArray();
        st.forms.values().stream().filter(f -> f.accountId == s.accountId).forEach(f -> arr.add(formSimple(f)));
        JsonObject d = new JsonObject();
        d.add("forms", arr);
        ok(h, 200, d);
    }

    private void libraryList(Http h, Matcher m) throws IOException {
        State.Session s = session(h);
        if (Integer.parseInt(m.group(1)) != s.userId) throw new Http.Halt(403, "Not the signed-in user.");
        JsonArray arr = new JsonArray();
        for (JsonObject g : st.libraryGroups) {
            if (g.get("accountId").getAsInt() != s.accountId) continue;
            JsonObject o = new JsonObject();
            o.addProperty("libraryId", g.get("id").getAsInt());
            o.addProperty("libraryName", str(g, "name"));
            o.addProperty("formCount", g.getAsJsonArray("formIds").size());
            JsonArray fs = new JsonArray();
            g.getAsJsonArray("formIds").forEach(id -> fs.add(formSimple(st.forms.get(id.getAsInt()))));
            o.add("forms", fs);
            arr.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("formLibraryList", arr);
        ok(h, 200, d);
    }

    private void formPackage(Http h, Matcher m) throws IOException {
        State.Session s = session(h);
        for (JsonObject g : st.libraryGroups) {
            if (g.get("id").getAsInt() == Integer.parseInt(m.group(1)) && g.get("accountId").getAsInt() == s.accountId) {
                JsonArray fs = new JsonArray();
                g.getAsJsonArray("formIds").forEach(id -> fs.add(formSimple(st.forms.get(id.getAsInt()))));
                JsonObject d = new JsonObject();
                d.add("forms", fs);
                ok(h, 200, d);
                return;
            }
        }
        throw new Http.Halt(404, "Unknown library group.");
    }

    private State.Form formByGuid(State.Session s, String guid) {
        for (State.Form f : st.forms.values()) {
            if (f.uniqueId.equalsIgnoreCase(guid) && f.accountId == s.accountId) return f;
        }
        throw new Http.Halt(404, "Unknown form.");
    }

    /** The drafts of the session's account waiting to be published: data.pendingForms[]. */
    private void pendingForms(Http h, Matcher m) throws IOException {
        State.Session s = session(h);
        user(s);
        JsonArray arr = new JsonArray();
        for (State.Draft d : st.drafts.values()) {
            if (d.form.accountId != s.accountId) continue;
            JsonObject o = new JsonObject();
            o.addProperty("formId", d.form.id);
            o.addProperty("name", d.form.name);
            o.addProperty("accountId", d.form.accountId);
            o.addProperty("version", d.form.version);
            o.addProperty("pendingAt", d.pendingAt);
            o.addProperty("pendingBy", d.pendingBy);
            o.addProperty("jsonPath", d.jsonPath);
            o.addProperty("formThumbnailFileName", d.form.thumbnail == null ? "" : d.form.thumbnail);
            arr.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("pendingForms", arr);
        ok(h, 200, data);
    }

    /** A draft's form JSON ({isDraft, form: {uniqueId, formJson}}); isDraft false once it is published. */
    private void draftForm(Http h, Matcher m) throws IOException {
        State.Session s = session(h);
        int formId = Integer.parseInt(m.group(1));
        State.Draft d = st.drafts.get(formId);
        JsonObject data = new JsonObject();
        if (d == null || d.form.accountId != s.accountId) {
            State.Form f = st.forms.get(formId);
            if (f == null || f.accountId != s.accountId) throw new Http.Halt(404, "Unknown form.");
            data.addProperty("isDraft", false);
            ok(h, 200, data);
            return;
        }
        String path = h.q("path");
        if (path != null && !path.equals(d.jsonPath)) throw new Http.Halt(404, "No draft at " + path);
        JsonObject form = new JsonObject();
        form.addProperty("uniqueId", d.form.uniqueId);
        form.add("formJson", d.form.json);
        data.addProperty("isDraft", true);
        data.add("form", form);
        ok(h, 200, data);
    }

    private void formVersion(Http h, Matcher m) throws IOException {
        State.Form f = formByGuid(session(h), m.group(1));
        JsonObject d = new JsonObject();
        d.addProperty("version", f.version);
        ok(h, 200, d);
    }

    private void formByGuid(Http h, Matcher m) throws IOException {
        State.Form f = formByGuid(session(h), m.group(1));
        JsonObject form = new JsonObject();
        form.addProperty("uniqueId", f.uniqueId);
        JsonObject json = f.json.deepCopy();
        json.addProperty("accountId", f.accountId);
        form.add("formJson", json);
        JsonObject d = new JsonObject();
        d.add("form", form);
        ok(h, 200, d);
    }

    // --- dispatches -------------------------------------------------------------------------

    private void dispatchList(Http h, String which) throws IOException {
        State.Session s = session(h);
        State.User u = user(s);
        JsonArray arr = new JsonArray();
        for (JsonObject d : st.dispatches.values()) {
            if (!visible(d, u, s.accountId) || closed(d)) continue;
            boolean group = d.has("userGroupUniqueId");
            boolean show = switch (which) {
                case "inbox" -> released(d);
                case "upcoming" -> !released(d) && !group;
                default -> !released(d) && group;
            };
            if (show) arr.add(dispatchItem(d));
        }
        JsonObject data = new JsonObject();
        data.add("forms", arr);
        ok(h, 200, data);
    }

    /** The open group dispatches nobody has taken yet: the app flags these as group dispatches. */
    private void groupSummary(Http h, Matcher m) throws IOException {
        State.Session s = session(h);
        State.User u = user(s);
        JsonArray ids = new JsonArray();
        for (JsonObject d : st.dispatches.values()) {
            if (d.has("userGroupUniqueId") && !d.has("assignedUserId") && visible(d, u, s.accountId) && !closed(d) && released(d)) ids.add(d.get("id"));
        }
        JsonObject data = new JsonObject();
        data.add("recipientIds", ids);
        ok(h, 200, data);
    }

    private void groupAssign(Http h, Matcher m) throws IOException {
        State.Session s = session(h);
        State.User u = user(s);
        JsonObject d = st.dispatches.get(Integer.parseInt(m.group(2)));
        if (d == null || !d.has("userGroupUniqueId") || !inGroup(u, str(d, "userGroupUniqueId"))) throw new Http.Halt(404, "Unknown group dispatch.");
        boolean takenByOther = d.has("assignedUserId") && d.get("assignedUserId").getAsInt() != u.id;
        if (takenByOther) throw new Http.Halt(409, "This task was already taken by another user.");
        if (m.group(1).equalsIgnoreCase("assign")) {
            if (closed(d)) throw new Http.Halt(409, "This task is closed.");
            d.addProperty("assignedUserId", u.id);
            d.addProperty("dispatchStatus", "Assigned");
        } else {
            d.remove("assignedUserId");
            d.addProperty("dispatchStatus", "Dispatched");
        }
        d.addProperty("updatedAt", Instant.now().toString());
        ok(h, 200, JsonNull.INSTANCE);
    }

    private JsonObject dispatchFormData(JsonObject d) {
        State.Form f = st.forms.get(d.get("formId").getAsInt());
        JsonObject form = new JsonObject();
        form.addProperty("id", d.get("id").getAsInt());
        JsonObject json = withValues(f.json, d.has("prefill") ? d.getAsJsonObject("prefill") : null);
        json.addProperty("accountId", f.accountId);
        // The dispatcher's attached files travel in the form JSON, where the app's Form reads them.
        if (d.has("dispatchAttachments")) json.add("dispatchAttachments", d.get("dispatchAttachments"));
        form.add("formJson", json);
        form.addProperty("formUniqueId", f.uniqueId);
        for (String k : new String[]{"referenceId", "message", "name", "dueDate", "location", "priority", "projectName",
                "workflowStatus", "userGroupUniqueId", "updatedAt"}) {
            if (d.has(k)) form.add(k, d.get(k));
        }
        form.addProperty("preview", d.has("preview") && d.get("preview").getAsBoolean());
        JsonObject data = new JsonObject();
        data.add("form", form);
        return data;
    }

    private void dispatchForm(Http h, Matcher m) throws IOException {
        State.Session s = session(h);
        State.User u = user(s);
        JsonObject d = st.dispatches.get(Integer.parseInt(m.group(1)));
        if (d == null || !visible(d, u, s.accountId)) throw new Http.Halt(404, "Unknown dispatch.");
        ok(h, 200, dispatchFormData(d));
    }

    private void anonDispatchForm(Http h, Matcher m) throws IOException {
        JsonObject d = anonDispatch(m.group(1));
        if (closed(d)) throw new Http.Halt(410, "This dispatch is no longer open.");
        ok(h, 200, dispatchFormData(d));
    }

    private void dispatchStatus(Http h, Matcher m) throws IOException {
        State.Session s = session(h);
        State.User u = user(s);
        JsonObject b = h.json();
        if (!b.has("dispatchId") || !b.has("dispatchStatus")) throw new Http.Halt(400, "dispatchId and dispatchStatus are required.");
        if (b.has("userId") && b.get("userId").getAsInt() != u.id) throw new Http.Halt(403, "userId is not the signed-in user.");
        JsonObject d = st.dispatches.get(b.get("dispatchId").getAsInt());
        if (d == null || !visible(d, u, s.accountId)) throw new Http.Halt(404, "Unknown dispatch.");
        d.addProperty("dispatchStatus", str(b, "dispatchStatus"));
        d.addProperty("updatedAt", Instant.now().toString());
        ok(h, 201, JsonNull.INSTANCE);
    }

    private void anonDispatchStatus(Http h, Matcher m) throws IOException {
        JsonObject b = h.json();
        JsonObject d = anonDispatch(str(b, "tokenId"));
        if (str(b, "dispatchStatus") == null) throw new Http.Halt(400, "dispatchStatus is required.");
        d.addProperty("dispatchStatus", str(b, "dispatchStatus"));
        d.addProperty("updatedAt", Instant.now().toString());
        ok(h, 201, JsonNull.INSTANCE);
    }

    private void anonStatusRetrieve(Http h, Matcher m) throws IOException {
        JsonObject d = anonDispatch(m.group(1));
        JsonObject data = new JsonObject();
        data.addProperty("dispatchStatus", str(d, "dispatchStatus"));
        ok(h, 200, data);
    }

    private void recall(Http h, Matcher m) throws IOException {
        State.Session s = session(h);
        State.User u = user(s);
        JsonObject b = h.json();
        JsonObject d = b.has("dispatchRecipientId") ? st.dispatches.get(b.get("dispatchRecipientId").getAsInt()) : null;
        if (d == null || !visible(d, u, s.accountId)) throw new Http.Halt(404, "Unknown dispatch.");
        d.addProperty("dispatchStatus", "Recalled");
        d.addProperty("updatedAt", Instant.now().toString());
        ok(h, 200, JsonNull.INSTANCE);
    }

    // --- workflow, tracking, reports --------------------------------------------------------

    private void workflowInfo(Http h, Matcher m) throws IOException {
        JsonObject b = h.json(); // {formId, stage, version, [AccountId, TokenId], alerts}
        int accountId;
        if (m.group(1) != null) {
            accountId = anonDispatch(str(b, "TokenId")).get("accountId").getAsInt();
        } else {
            accountId = session(h).accountId;
        }
        State.Form f = b.has("formId") ? st.forms.get(b.get("formId").getAsInt()) : null;
        if (f == null || f.accountId != accountId) throw new Http.Halt(404, "Unknown form.");
        JsonObject wf = st.workflows.get(f.id);
        JsonObject data = new JsonObject();
        if (wf != null) {
            boolean byField = wf.has("useFieldForUsername") && wf.get("useFieldForUsername").getAsBoolean();
            data.addProperty("useFieldForUsername", byField);
            if (byField) {
                data.addProperty("fieldKey", str(wf, "fieldKey"));
            } else {
                JsonArray rs = new JsonArray();
                for (JsonElement id : wf.getAsJsonArray("recipients")) {
                    State.User r = st.users.get(id.getAsInt());
                    JsonObject o = new JsonObject();
                    o.addProperty("userId", r.id);
                    o.addProperty("email", r.email);
                    o.addProperty("fullName", r.fullName());
                    o.addProperty("firstName", r.firstName);
                    o.addProperty("lastName", r.lastName);
                    o.addProperty("userName", r.username);
                    rs.add(o);
                }
                data.add("recipients", rs);
            }
        }
        ok(h, 200, data);
    }

    private void tracking(Http h, Matcher m) throws IOException {
        State.Session s = session(h);
        JsonObject b = h.json();
        if (!b.has("formId")) throw new Http.Halt(400, "formId is required.");
        b.addProperty("accountId", s.accountId);
        b.addProperty("receivedAt", Instant.now().toString());
        st.trackingPosts.add(b);
        ok(h, 201, JsonNull.INSTANCE);
    }

    private void pdfReport(Http h, Matcher m) throws IOException {
        State.Session s = session(h);
        for (JsonObject sub : st.submissions) {
            if (m.group(1).equals(str(sub, "submissionId")) && sub.get("accountId").getAsInt() == s.accountId) {
                h.send(200, "application/pdf", Pdf.report(sub), null);
                return;
            }
        }
        throw new Http.Halt(404, "Unknown submission.");
    }

    // --- file store: upload auth, uploads, signed downloads ---------------------------------

    private JsonObject policy(String bucket, int accountId, int userId, String fixedKey) {
        JsonObject p = new JsonObject();
        p.addProperty("bucket", bucket);
        p.addProperty("accountId", accountId);
        p.addProperty("userId", userId);
        p.addProperty("accessKey", "STUB" + accountId + bucket.toUpperCase(Locale.ROOT));
        p.addProperty("expiration", Instant.now().plusSeconds(3600).toString());
        if (fixedKey != null) p.addProperty("key", fixedKey);
        return p;
    }

    private void uploadAuth(Http h, Matcher m) throws IOException {
        int accountId, userId;
        if (m.group(1) != null) {
            JsonObject d = anonDispatch(h.q("tokenId"));
            accountId = d.get("accountId").getAsInt();
            userId = 0;
        } else {
            State.Session s = session(h);
            accountId = s.accountId;
            userId = s.userId;
        }
        JsonObject up = new JsonObject();
        for (String bucket : new String[]{"media", "submission", "pending"}) {
            JsonObject p = policy(bucket, accountId, userId, null);
            String policyB64 = java.util.Base64.getEncoder().encodeToString(p.toString().getBytes(StandardCharsets.UTF_8));
            up.addProperty(bucket + "Url", st.baseUrl + "/s3upload/" + bucket);
            up.addProperty(bucket + "AccessKey", str(p, "accessKey"));
            up.addProperty(bucket + "Policy", policyB64);
            up.addProperty(bucket + "Signature", st.sign(policyB64));
            up.addProperty(bucket + "Region", "local-1");
        }
        up.addProperty("contentType", "");
        JsonObject data = new JsonObject();
        data.add("upload", up);
        ok(h, 200, data);
    }

    private void dbUpload(Http h, Matcher m) throws IOException {
        State.Session s = session(h);
        JsonObject b = h.json(); // {key, contentType, publicRead, bucket}
        String key = str(b, "key");
        if (key == null || key.isBlank()) throw new Http.Halt(400, "key is required.");
        JsonObject p = policy("db", s.accountId, s.userId, key);
        String policyB64 = java.util.Base64.getEncoder().encodeToString(p.toString().getBytes(StandardCharsets.UTF_8));
        JsonObject up = new JsonObject();
        up.addProperty("url", st.baseUrl + "/s3upload/db");
        up.addProperty("key", key);
        up.addProperty("contentType", str(b, "contentType"));
        up.addProperty("accessKey", str(p, "accessKey"));
        up.addProperty("policy", policyB64);
        up.addProperty("signature", st.sign(policyB64));
        up.addProperty("acl", b.has("publicRead") && b.get("publicRead").getAsBoolean() ? "public" : "private");
        JsonObject data = new JsonObject();
        data.add("upload", up);
        ok(h, 201, data);
    }

    private void downloadUrl(Http h, Matcher m) throws IOException {
        if (m.group(1) != null) {
            if (st.session(h.header("X-Gatekeeper-SessionToken")) == null) anonDispatch(h.header("X-TokenId"));
        } else {
            session(h);
        }
        String key = str(h.json(), "key");
        String bucket = null;
        for (String b : new String[]{"media", "db"}) if (key != null && st.file(b, key) != null) { bucket = b; break; }
        if (bucket == null) throw new Http.Halt(404, "No stored file with key " + key);
        long expires = Instant.now().plusSeconds(900).getEpochSecond();
        String sig = st.sign(bucket + "/" + key + "/" + expires);
        JsonObject data = new JsonObject();
        data.addProperty("downloadUrl", st.baseUrl + "/files/" + bucket + "/" + URLEncoder.encode(key, StandardCharsets.UTF_8).replace("+", "%20")
                + "?expires=" + expires + "&signature=" + sig);
        ok(h, 201, data);
    }

    /** GET files/{bucket}/{key}?expires=&signature= : the signed download URL. */
    void download(Http h, String rest) throws IOException {
        int slash = rest.indexOf('/');
        String bucket = slash < 0 ? rest : rest.substring(0, slash);
        String key = slash < 0 ? "" : rest.substring(slash + 1);
        String expires = h.q("expires");
        if (expires == null || !st.sign(bucket + "/" + key + "/" + expires).equals(h.q("signature"))) {
            h.send(403, "text/plain", "Signature does not match.".getBytes(StandardCharsets.UTF_8), null);
        } else if (Long.parseLong(expires) < Instant.now().getEpochSecond()) {
            h.send(403, "text/plain", "Request has expired.".getBytes(StandardCharsets.UTF_8), null);
        } else {
            State.StoredFile f = st.file(bucket, key);
            if (f == null) h.send(404, "text/plain", "No such key.".getBytes(StandardCharsets.UTF_8), null);
            else h.send(200, f.contentType == null ? "application/octet-stream" : f.contentType, f.data, null);
        }
    }

    /** POST s3upload/{bucket}: the policy form upload the client builds from the upload auth. */
    void upload(Http h, String bucket) throws IOException {
        try {
            Map<String, Http.Part> parts = h.multipart();
            String policyB64 = text(parts, "Policy", "policy");
            String signature = text(parts, "X-Amz-Signature", "signature");
            String key = text(parts, "key");
            Http.Part file = parts.get("file");
            if (policyB64 == null || signature == null || key == null || file == null) throw new Http.Halt(400, "Policy, signature, key and file are required.");
            if (!st.sign(policyB64).equals(signature)) throw new Http.Halt(403, "Signature does not match.");
            JsonObject p = JsonParser.parseString(State.decodeB64(policyB64)).getAsJsonObject();
            if (!bucket.equals(str(p, "bucket"))) throw new Http.Halt(403, "Policy is for another bucket.");
            if (Instant.parse(str(p, "expiration")).isBefore(Instant.now())) throw new Http.Halt(403, "Policy expired.");
            String credential = text(parts, "X-Amz-Credential", "AWSAccessKeyId");
            if (credential == null || !credential.split("/")[0].equals(str(p, "accessKey"))) throw new Http.Halt(403, "Invalid access key.");
            if (p.has("key") && !key.equals(str(p, "key"))) throw new Http.Halt(403, "Key not allowed by policy.");
            String acct = p.get("accountId").getAsString();
            if ((bucket.equals("submission") || bucket.equals("pending")) && !key.startsWith(acct + "_")) {
                throw new Http.Halt(403, "Key must start with the account id.");
            }
            String type = text(parts, "Content-Type");
            if (bucket.equals("pending")) receiveSubmission(key, file.data); // refuses a marker without its submission
            st.putFile(bucket, key, file.data, type != null ? type : file.contentType);
            h.send(204, null, new byte[0], null);
        } catch (Http.Halt halt) {
            h.send(halt.status, "text/plain", halt.getMessage().getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private static String text(Map<String, Http.Part> parts, String... names) {
        for (String n : names) if (parts.containsKey(n)) return parts.get(n).text();
        return null;
    }

    /** A pending marker completes a submission: its JSON is taken from the submission bucket. */
    private void receiveSubmission(String key, byte[] markerBytes) {
        synchronized (st) {
            JsonObject marker = JsonParser.parseString(new String(markerBytes, StandardCharsets.UTF_8)).getAsJsonObject();
            State.StoredFile sub = st.file("submission", key);
            if (sub == null) throw new Http.Halt(409, "Submission file " + key + " has not been uploaded.");
            JsonObject json = JsonParser.parseString(new String(sub.data, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject rec = new JsonObject();
            for (String k : new String[]{"submissionId", "accountId", "userId", "formId", "dispatchId"}) rec.add(k, marker.get(k));
            rec.addProperty("key", key);
            rec.addProperty("receivedAt", Instant.now().toString());
            rec.add("submission", json);
            st.submissions.removeIf(x -> String.valueOf(str(x, "submissionId")).equals(str(marker, "submissionId")));
            st.submissions.add(rec);
            JsonElement did = marker.get("dispatchId");
            JsonObject d = did == null || did.isJsonNull() ? null : st.dispatches.get(did.getAsInt());
            if (d != null) {
                d.addProperty("dispatchStatus", "Completed");
                d.addProperty("updatedAt", Instant.now().toString());
            }
            forwardWorkflow(marker, json);
        }
    }

    /**
     * A submission forwarded to another user (workflowData.forwardTo, a user id picked from the
     * recipients, or forwardToEmail) becomes a dispatch for that user, prefilled with its values.
     */
    private void forwardWorkflow(JsonObject marker, JsonObject json) {
        JsonObject wd = json.has("workflowData") && json.get("workflowData").isJsonObject() ? json.getAsJsonObject("workflowData") : null;
        State.User to = wd == null ? null : wd.has("forwardTo") && st.users.containsKey(wd.get("forwardTo").getAsInt())
                ? st.users.get(wd.get("forwardTo").getAsInt()) : st.userByName(str(wd, "forwardToEmail"));
        State.Form f = st.forms.get(marker.get("formId").getAsInt());
        if (to == null || f == null) return;
        JsonObject prefill = new JsonObject();
        json.entrySet().forEach(e -> { if (e.getValue().isJsonPrimitive()) prefill.add(e.getKey(), e.getValue()); });
        JsonObject d = new JsonObject();
        d.addProperty("id", ++st.nextId);
        d.addProperty("formId", f.id);
        d.addProperty("accountId", f.accountId);
        d.addProperty("userId", to.id);
        d.addProperty("name", f.name + " - workflow");
        d.addProperty("message", "Forwarded submission " + str(marker, "submissionId"));
        d.addProperty("workflowStatus", str(wd, "stage"));
        d.addProperty("dispatchStatus", "Dispatched");
        d.addProperty("dispatchDate", Instant.now().toString());
        d.addProperty("updatedAt", Instant.now().toString());
        d.add("prefill", prefill);
        st.dispatches.put(d.get("id").getAsInt(), d);
    }

    /** POST datapost[/media]: where a floating account's data-post override sends submissions. */
    void directPost(Http h, boolean media) throws IOException {
        State.Account target = null;
        for (State.Account a : st.accounts.values()) {
            if (a.dataPostOverride != null && String.valueOf(str(a.dataPostOverride, "dataPostURLOverride")).startsWith(st.baseUrl)) target = a;
        }
        JsonObject o = target == null ? null : target.dataPostOverride;
        String expected = o == null ? null : "Basic " + java.util.Base64.getEncoder().encodeToString(
                (str(o, "dataPostUserName") + ":" + str(o, "dataPostPassword")).getBytes(StandardCharsets.UTF_8));
        String apiKey = o == null ? null : str(o, "dataPostAPIKey");
        if (o == null || !expected.equals(h.header("Authorization")) || (apiKey != null && !apiKey.isBlank() && !apiKey.equals(h.header("X-API-KEY")))) {
            h.send(401, "text/plain", "Bad credentials.".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        JsonObject rec = new JsonObject();
        rec.addProperty("accountId", target.id);
        rec.addProperty("receivedAt", Instant.now().toString());
        if (media) {
            Http.Part file = h.multipart().get("file");
            if (file == null) throw new Http.Halt(400, "file part missing");
            st.putFile("datapost", file.fileName, file.data, file.contentType);
            rec.addProperty("file", file.fileName);
        } else {
            rec.add("submission", h.json());
        }
        st.directPosts.add(rec);
        h.json(200, new JsonPrimitive("ok"));
    }
}
