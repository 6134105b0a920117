package com.sydadex.fastfield.stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's own backend server, which cannot be had here. One loopback HTTP server
 * (JDK com.sun.net.httpserver) answers every server call the app makes, from state it keeps:
 * <ul>
 *   <li>the gatekeeper API under /api/ (gatekeeper/GatekeeperApiClient: sign-in, sessions, forms,
 *       library groups, draft previews, dispatches, lists, workflow, floating users, account
 *       switching, push tokens, upload auth and download URLs) - see {@link Gatekeeper};</li>
 *   <li>the file store those hand out: POST /s3upload/{media|submission|pending|db} (multipart
 *       policy upload) and signed GET /files/{bucket}/{key}, plus /datapost for data-post overrides;</li>
 *   <li>the portal API under /fffapi/ (network/PortalApiNetwork: token, data tables, location events,
 *       AI vision extract and AI photo insights), trial sign-up (/trial, /portal/trialcommand,
 *       /portal/command) and the web service of a form's remote lookup (/remotelookup/{table})
 *       - see {@link Portal};</li>
 *   <li>the maps Directions web service the dispatch overview asks for a route - see {@link Directions}.</li>
 * </ul>
 * The app reaches it only through its server-URL setting (GlobalState prodUrl = {@link #baseUrl()}).
 * Seed data comes from stubs/server/seed (override with -Dstubserver.seed=DIR).
 * Seeded sign-in: {@link #SEED_USER} / {@link #SEED_PASSWORD}.
 */
public final class StubServer {

    public static final String SEED_USER = "field.user@sample.test";
    public static final String SEED_PASSWORD = "FieldPass#1";
    public static final String SEED_USER_2 = "crew.lead@sample.test";
    public static final String SEED_PASSWORD_2 = "LeadPass#2";
    /** Signs in with a second factor (authenticator app, text message, backup codes). */
    public static final String SEED_2FA_USER = "secure.user@sample.test";
    public static final String SEED_2FA_PASSWORD = "SecurePass#3";
    /** Must set up a second factor before signing in. */
    public static final String SEED_2FA_SETUP_USER = "setup.user@sample.test";
    public static final String SEED_2FA_SETUP_PASSWORD = "SetupPass#4";
    /** Has an expired password (1010). */
    public static final String SEED_EXPIRED_USER = "expired.user@sample.test";
    public static final String SEED_EXPIRED_PASSWORD = "ExpiredPass#5";
    public static final int SEED_ACCOUNT_ID = 1001;
    public static final int SEED_USER_ID = 501;
    public static final String ANON_LAUNCH_TOKEN = "anon-link-4004";

    private final HttpServer http;
    private final ExecutorService pool;
    private final State st;
    private final Gatekeeper gatekeeper;
    private final Portal portal;
    private final Directions directions;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        st = new State(base, seedDir());
        gatekeeper = new Gatekeeper(st);
        portal = new Portal(st);
        directions = new Directions(st);
        pool = Executors.newFixedThreadPool(8);
        http.setExecutor(pool);
        http.createContext("/", ex -> {
            Http h = new Http(ex);
            st.requestLog.add(h.method + " /" + h.path);
            try {
                dispatch(h);
            } catch (Http.Halt halt) {
                if (!h.isSent()) h.send(halt.status, "text/plain", halt.getMessage().getBytes(StandardCharsets.UTF_8), null);
            } catch (Exception e) {
                e.printStackTrace();
                if (!h.isSent()) h.send(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
            }
        });
        http.start();
    }

    private void dispatch(Http h) throws IOException {
        String p = h.path;
        if (p.startsWith("api/")) gatekeeper.handle(h, p.substring(4));
        else if (p.startsWith("sso/")) gatekeeper.ssoPage(h, p.substring(4));
        else if (p.startsWith("fffapi/")) portal.handle(h, p.substring(7));
        else if (p.equals("trial") || p.startsWith("portal/")) portal.trial(h, p);
        else if (p.startsWith("remotelookup/") && h.method.equals("POST")) portal.remoteLookup(h, p.substring(13));
        else if (p.startsWith("s3upload/") && h.method.equals("POST")) gatekeeper.upload(h, p.substring(9));
        else if (p.startsWith("files/") && h.method.equals("GET")) gatekeeper.download(h, p.substring(6));
        else if (p.equals("maps/api/directions/json") && h.method.equals("GET")) directions.handle(h);
        else if ((p.equals("datapost") || p.equals("datapost/media")) && h.method.equals("POST")) gatekeeper.directPost(h, p.endsWith("media"));
        else h.send(404, "text/plain", ("Not found: /" + p).getBytes(StandardCharsets.UTF_8), null);
    }

    private static Path seedDir() {
        String prop = System.getProperty("stubserver.seed");
        if (prop != null) return Paths.get(prop);
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path p = dir.resolve("stubs/server/seed");
            if (Files.isRegularFile(p.resolve("seed.json"))) return p;
        }
        throw new IllegalStateException("stubs/server/seed not found from " + Paths.get("").toAbsolutePath() + "; set -Dstubserver.seed");
    }

    // --- start / stop -----------------------------------------------------------------------

    /** Starts on a free loopback port with fresh seed state. */
    public static StubServer start() throws IOException { return new StubServer(0); }

    /** Starts on the given loopback port (0 = any free port). */
    public static StubServer start(int port) throws IOException { return new StubServer(port); }

    /** e.g. http://127.0.0.1:PORT (no trailing slash): the value for the app's server-URL setting. */
    public String baseUrl() { return st.baseUrl; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StubServer s = start(port);
        System.out.println("Stand-in server listening on " + s.baseUrl());
        System.out.println("Sign in as " + SEED_USER + " / " + SEED_PASSWORD);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }

    // --- what tests may look at or change ---------------------------------------------------

    /** Every request as "METHOD /path", in arrival order. */
    public List<String> requestLog() { return new ArrayList<>(st.requestLog); }

    /** Completed submissions: {submissionId, accountId, userId, formId, dispatchId, key, receivedAt, submission}. */
    public List<JsonObject> submissions() { return new ArrayList<>(st.submissions); }

    /** Keys stored in a bucket: "media", "submission", "pending", "db" or "datapost". */
    public Set<String> storedKeys(String bucket) { return new TreeSet<>(st.bucket(bucket).keySet()); }

    /** Bytes stored under a key, or null. */
    public byte[] storedFile(String bucket, String key) {
        State.StoredFile f = st.file(bucket, key);
        return f == null ? null : f.data.clone();
    }

    /** Puts a file into the store (e.g. a dispatch attachment the app will download). */
    public void putFile(String bucket, String key, byte[] data, String contentType) { st.putFile(bucket, key, data, contentType); }

    public String dispatchStatus(int dispatchId) {
        synchronized (st) {
            JsonObject d = st.dispatches.get(dispatchId);
            return d == null ? null : State.str(d, "dispatchStatus");
        }
    }

    /** A copy of every dispatch, including ones made by workflow forwarding. */
    public List<JsonObject> dispatches() {
        synchronized (st) {
            List<JsonObject> out = new ArrayList<>();
            st.dispatches.values().forEach(d -> out.add(d.deepCopy()));
            return out;
        }
    }

    /** Current (not deleted) items of a data table as {id, data}. */
    public List<JsonObject> dataTableItems(String tableId) {
        synchronized (st) {
            List<JsonObject> out = new ArrayList<>();
            for (State.Item it : st.tables.get(tableId).items.values()) {
                if (it.deleted) continue;
                JsonObject o = new JsonObject();
                o.addProperty("id", it.id);
                o.add("data", it.data.deepCopy());
                out.add(o);
            }
            return out;
        }
    }

    /** Adds or changes an item on the server side (shows up in the next delta); returns its id. */
    public String putDataTableItem(String tableId, String itemId, JsonObject data) {
        synchronized (st) {
            State.Table t = st.tables.get(tableId);
            State.Item it = itemId == null ? null : t.items.get(itemId);
            if (it == null) {
                it = new State.Item();
                it.id = itemId != null ? itemId : java.util.UUID.randomUUID().toString();
                it.data = new JsonObject();
                t.items.put(it.id, it);
            }
            for (String k : data.keySet()) it.data.add(k, data.get(k));
            it.deleted = false;
            it.modified = Instant.now();
            return it.id;
        }
    }

    /** Deletes an item on the server side (a tombstone in the next delta). */
    public void deleteDataTableItem(String tableId, String itemId) {
        synchronized (st) {
            State.Item it = st.tables.get(tableId).items.get(itemId);
            it.deleted = true;
            it.modified = Instant.now();
        }
    }

    /** Rebuilds a table's seeds from its current items; deltas from before now answer 409. */
    public void rebuildDataTable(String tableId) {
        synchronized (st) {
            State.Table t = st.tables.get(tableId);
            t.items.values().removeIf(it -> it.deleted);
            t.seedTime = Instant.now();
            t.resetAt = t.seedTime;
            st.snapshotSeeds(t);
        }
    }

    /** Caps every page the portal API hands out (the app always asks for 1000). */
    public void setMaxPageSize(int size) { synchronized (st) { st.maxPageSize = size; } }

    /** How many AI calls are allowed before 403 (quota exceeded). */
    public void setAiQuota(int calls) { synchronized (st) { st.aiQuota = calls; st.aiUsed = 0; } }

    public void setAllowDirectSignup(boolean allow) { synchronized (st) { st.allowDirectSignup = allow; } }

    /** Location events accepted by the portal API, each with receivedAt, accountId and userId added. */
    public List<JsonObject> assetEvents() { return new ArrayList<>(st.assetEvents); }

    /** Submissions posted to a data-post override URL. */
    public List<JsonObject> directPosts() { return new ArrayList<>(st.directPosts); }

    /** Bodies of POST api/formresult/tracking. */
    public List<JsonObject> trackingPosts() { return new ArrayList<>(st.trackingPosts); }

    /** Push tokens registered by devices: {userId, accountId, token, deviceId, platform}. */
    public List<JsonObject> pushTokens() { return new ArrayList<>(st.pushTokens); }

    /** Publishes a draft: it leaves the pending list and becomes a form of its account. */
    public void publishDraft(int formId) {
        synchronized (st) {
            State.Draft d = st.drafts.remove(formId);
            if (d != null) st.forms.put(d.form.id, d.form);
        }
    }

    /** Emails for which a password reset was asked. */
    public List<String> passwordResets() { return new ArrayList<>(st.passwordResets); }

    /** Trial sign-ups as {email, orgId, accountId, companyName, social}. */
    public List<JsonObject> trialAccounts() {
        synchronized (st) {
            List<JsonObject> out = new ArrayList<>();
            for (State.Trial t : st.trials.values()) {
                JsonObject o = new JsonObject();
                o.addProperty("email", t.email);
                o.addProperty("orgId", t.orgId);
                o.addProperty("accountId", t.accountId);
                o.addProperty("companyName", t.companyName);
                o.addProperty("estimatedNumberOfUsers", t.estimatedUsers);
                o.addProperty("social", t.social);
                out.add(o);
            }
            return out;
        }
    }

    /** The code a user's authenticator app shows now, or null without one. */
    public String authenticatorCode(String username) {
        synchronized (st) {
            State.User u = st.userByName(username);
            String secret = u == null ? null : u.gaSecret != null ? u.gaSecret : u.pendingGaSecret;
            return secret == null ? null : State.totp(secret, Instant.now().getEpochSecond());
        }
    }

    /** The last code texted to a user (sign-in or a new phone number), or null. */
    public String textedCode(String username) {
        synchronized (st) {
            State.User u = st.userByName(username);
            return u == null ? null : u.smsCode;
        }
    }

    /** Ends every session of a user, so the next call with their token gets 401. */
    public void expireSessions(String username) {
        synchronized (st) {
            State.User u = st.userByName(username);
            st.sessions.values().removeIf(s -> u != null && s.userId == u.id);
        }
    }
}
