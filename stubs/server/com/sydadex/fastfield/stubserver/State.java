package com.sydadex.fastfield.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Everything the stand-in for the app's backend keeps (see StubServer): accounts, users with
 * passwords, sessions, forms, library groups, dispatches, lists, workflow, task statuses, data
 * tables, stored files, submissions, asset events, trial accounts. Loaded from seed/ at start and
 * changed only by the calls the app makes. Handlers lock on this object while they read or change it.
 */
final class State {

    static final class Account {
        int id; String uniqueId, name, orgId;
        String ssoConfigKey; // may be null: the account signs in with its own SSO page under this code
        JsonObject features = new JsonObject();
        JsonObject dataPostOverride; // may be null
    }

    static final class User {
        int id; String uniqueId, username, password, firstName, lastName, email;
        int homeAccountId;
        int currentAccountId;        // home account, or the floating account chosen with PUT api/floatinguser
        List<String> roles = new ArrayList<>();
        List<Integer> floatingAccountIds = new ArrayList<>();
        // two-factor sign-in: an authenticator-app secret (Base32), an SMS phone, one-time backup codes
        String gaSecret, smsPhone, pendingGaSecret, pendingSmsPhone, smsCode;
        List<String> backupCodes = new ArrayList<>();
        boolean twoFactorRequired;   // must set up a method before signing in (1011)
        boolean passwordExpired;     // the password must be reset before signing in (1010)
        boolean hasTwoFactor() { return gaSecret != null || smsPhone != null || !backupCodes.isEmpty(); }
        String fullName() { return (firstName + " " + lastName).trim(); }
    }

    static final class Session {
        String token; int userId; int accountId; Instant expires;
        Integer anonDispatchId;      // set for an anonymous dispatch launch session
    }

    static final class PortalToken {
        String token; int userId; int accountId; Instant expires;
        List<String> scopes = new ArrayList<>();
    }

    static final class Form {
        int id, accountId, version; String uniqueId, name, createdAt, updatedAt, thumbnail;
        JsonObject json;
    }

    /** A form saved as a draft and waiting to be published: the preview list and draft download. */
    static final class Draft {
        Form form; int pendingBy; String pendingAt, jsonPath;
    }

    static final class StoredFile {
        final byte[] data; final String contentType; final Instant at;
        StoredFile(byte[] data, String contentType) { this.data = data; this.contentType = contentType; this.at = Instant.now(); }
    }

    static final class Item {
        String id; JsonObject data; boolean deleted; Instant modified;
        String deviceItemId, sourceReferenceId;
    }

    static final class Table {
        String id, name, alias, updatedAt; int accountId, schemaVersion, seedSize;
        boolean allowDevicesToContribute;
        JsonArray fields;
        List<String> keys = new ArrayList<>();
        Map<String, Item> items = new LinkedHashMap<>();
        List<List<JsonObject>> seeds = new ArrayList<>(); // snapshot taken at load: lists of {id, data}
        Instant seedTime, resetAt;
    }

    static final class Trial {
        String token, email, orgId, companyName, estimatedUsers; int accountId; boolean social;
    }

    // --- the stored state -------------------------------------------------------------------
    final String baseUrl;
    final byte[] secret = new byte[32];
    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final Map<String, PortalToken> portalTokens = new ConcurrentHashMap<>();
    final Map<Integer, Form> forms = new LinkedHashMap<>();
    final Map<Integer, Draft> drafts = new LinkedHashMap<>();
    final List<JsonObject> libraryGroups = new ArrayList<>();
    final List<JsonObject> userGroups = new ArrayList<>();
    final Map<Integer, JsonObject> dispatches = new LinkedHashMap<>();
    final List<JsonObject> lookupLists = new ArrayList<>();
    final List<JsonObject> globalLists = new ArrayList<>();
    final Map<Integer, JsonObject> workflows = new LinkedHashMap<>();
    JsonObject taskStatuses = new JsonObject();
    final Map<String, Table> tables = new LinkedHashMap<>();
    /** bucket ("media", "submission", "pending", "db", "datapost") -> key -> file */
    final Map<String, Map<String, StoredFile>> files = new ConcurrentHashMap<>();
    final List<JsonObject> submissions = new CopyOnWriteArrayList<>();
    final List<JsonObject> directPosts = new CopyOnWriteArrayList<>();
    final List<JsonObject> trackingPosts = new CopyOnWriteArrayList<>();
    final List<JsonObject> assetEvents = new CopyOnWriteArrayList<>();
    final List<String> passwordResets = new CopyOnWriteArrayList<>();
    /** Push tokens registered with POST api/user/pushtoken: {userId, accountId, token, deviceId, platform}. */
    final List<JsonObject> pushTokens = new CopyOnWriteArrayList<>();
    final Map<String, Trial> trials = new LinkedHashMap<>();
    final List<String> requestLog = new CopyOnWriteArrayList<>();
    int nextId = 9000;
    int maxPageSize = 1000;
    int aiQuota = 100;
    int aiUsed;
    boolean allowDirectSignup = true;

    State(String baseUrl, Path seedDir) throws IOException {
        this.baseUrl = baseUrl;
        new SecureRandom().nextBytes(secret);
        load(seedDir);
    }

    // --- seed loading -----------------------------------------------------------------------

    private void load(Path dir) throws IOException {
        JsonObject seed = JsonParser.parseString(Files.readString(dir.resolve("seed.json"))).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("accounts")) {
            JsonObject o = e.getAsJsonObject();
            Account a = new Account();
            a.id = o.get("id").getAsInt(); a.uniqueId = str(o, "uniqueId"); a.name = str(o, "name"); a.orgId = str(o, "orgId");
            a.ssoConfigKey = str(o, "ssoConfigKey");
            if (o.has("features")) a.features = o.getAsJsonObject("features");
            if (o.has("dataPostOverride")) {
                a.dataPostOverride = JsonParser.parseString(o.get("dataPostOverride").toString().replace("${baseUrl}", baseUrl)).getAsJsonObject();
            }
            accounts.put(a.id, a);
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = o.get("id").getAsInt(); u.uniqueId = str(o, "uniqueId"); u.username = str(o, "username");
            u.password = str(o, "password"); u.firstName = str(o, "firstName"); u.lastName = str(o, "lastName");
            u.email = str(o, "email"); u.homeAccountId = o.get("accountId").getAsInt(); u.currentAccountId = u.homeAccountId;
            o.getAsJsonArray("roles").forEach(r -> u.roles.add(r.getAsString()));
            if (o.has("floatingAccountIds")) o.getAsJsonArray("floatingAccountIds").forEach(r -> u.floatingAccountIds.add(r.getAsInt()));
            if (o.has("twoFactor")) {
                JsonObject tf = o.getAsJsonObject("twoFactor");
                u.gaSecret = str(tf, "gaSecret"); u.smsPhone = str(tf, "smsPhone");
                if (tf.has("backupCodes")) tf.getAsJsonArray("backupCodes").forEach(c -> u.backupCodes.add(c.getAsString()));
                u.twoFactorRequired = tf.has("required") && tf.get("required").getAsBoolean();
            }
            u.passwordExpired = o.has("passwordExpired") && o.get("passwordExpired").getAsBoolean();
            users.put(u.id, u);
        }
        seed.getAsJsonArray("userGroups").forEach(e -> userGroups.add(e.getAsJsonObject()));
        for (JsonElement e : seed.getAsJsonArray("forms")) {
            JsonObject o = e.getAsJsonObject();
            // A form's remote lookup URL names this server as ${baseUrl}.
            JsonObject def = JsonParser.parseString(Files.readString(dir.resolve(str(o, "file"))).replace("${baseUrl}", baseUrl)).getAsJsonObject();
            Form f = new Form();
            f.id = def.get("formId").getAsInt(); f.name = str(def, "formName"); f.uniqueId = str(def, "formGuid");
            f.version = def.get("version").getAsInt(); f.accountId = o.get("accountId").getAsInt();
            f.createdAt = str(o, "createdAt"); f.updatedAt = str(o, "updatedAt"); f.thumbnail = str(def, "formThumbnailFileName");
            def.addProperty("updatedAt", f.updatedAt);
            f.json = def;
            forms.put(f.id, f);
        }
        if (seed.has("pendingForms")) {
            for (JsonElement e : seed.getAsJsonArray("pendingForms")) {
                JsonObject o = e.getAsJsonObject();
                JsonObject def = JsonParser.parseString(Files.readString(dir.resolve(str(o, "file")))).getAsJsonObject();
                Draft d = new Draft();
                d.form = new Form();
                d.form.id = def.get("formId").getAsInt(); d.form.name = str(def, "formName"); d.form.uniqueId = str(def, "formGuid");
                d.form.version = def.get("version").getAsInt(); d.form.accountId = o.get("accountId").getAsInt();
                d.form.createdAt = str(o, "pendingAt"); d.form.updatedAt = str(o, "pendingAt"); d.form.thumbnail = str(def, "formThumbnailFileName");
                def.addProperty("updatedAt", d.form.updatedAt);
                d.form.json = def;
                d.pendingBy = o.get("pendingBy").getAsInt(); d.pendingAt = str(o, "pendingAt");
                d.jsonPath = "drafts/" + d.form.accountId + "/" + d.form.id + "/v" + d.form.version + ".json";
                drafts.put(d.form.id, d);
            }
        }
        for (JsonElement e : seed.getAsJsonArray("media")) {
            JsonObject o = e.getAsJsonObject();
            putFile("media", str(o, "key"), Files.readAllBytes(dir.resolve(str(o, "file"))), str(o, "contentType"));
        }
        seed.getAsJsonArray("libraryGroups").forEach(e -> libraryGroups.add(e.getAsJsonObject()));
        seed.getAsJsonArray("dispatches").forEach(e -> {
            JsonObject d = e.getAsJsonObject();
            if (!d.has("accountId")) d.addProperty("accountId", forms.get(d.get("formId").getAsInt()).accountId);
            d.addProperty("updatedAt", str(d, "dispatchDate"));
            dispatches.put(d.get("id").getAsInt(), d);
        });
        for (String kind : new String[]{"lookupLists", "globalLists"}) {
            for (JsonElement e : seed.getAsJsonArray(kind)) {
                JsonObject o = e.getAsJsonObject();
                // A lookup list is stored as CSV rows, a global list as the JSON array of values the app reads.
                boolean lookup = kind.equals("lookupLists");
                String key = (lookup ? "lookuplists/" : "globallists/") + str(o, "listId") + (lookup ? ".csv" : ".json");
                putFile("media", key, Files.readAllBytes(dir.resolve(str(o, "file"))), lookup ? "text/csv" : "application/json");
                JsonObject path = new JsonObject();
                path.addProperty("key", key);
                o.remove("file");
                o.addProperty("path", path.toString()); // the client posts this text as-is to api/media/amazon/download
                (kind.equals("lookupLists") ? lookupLists : globalLists).add(o);
            }
        }
        seed.getAsJsonArray("workflows").forEach(e -> workflows.put(e.getAsJsonObject().get("formId").getAsInt(), e.getAsJsonObject()));
        taskStatuses = seed.getAsJsonObject("taskStatuses");
        Instant now = Instant.now();
        for (JsonElement e : seed.getAsJsonArray("dataTables")) {
            JsonObject o = e.getAsJsonObject();
            Table t = new Table();
            t.id = str(o, "listId"); t.name = str(o, "name"); t.alias = str(o, "alias"); t.updatedAt = str(o, "updatedAt");
            t.accountId = o.get("accountId").getAsInt(); t.schemaVersion = o.get("schemaVersion").getAsInt();
            t.seedSize = o.has("seedSize") ? o.get("seedSize").getAsInt() : 1000;
            t.allowDevicesToContribute = o.get("allowDevicesToContribute").getAsBoolean();
            t.fields = o.getAsJsonArray("fields");
            t.fields.forEach(f -> t.keys.add(f.getAsJsonObject().get("key").getAsString()));
            for (JsonElement ie : o.getAsJsonArray("items")) {
                Item it = new Item();
                it.id = str(ie.getAsJsonObject(), "id"); it.data = ie.getAsJsonObject().getAsJsonObject("data"); it.modified = now;
                t.items.put(it.id, it);
            }
            t.seedTime = now; t.resetAt = now;
            snapshotSeeds(t);
            tables.put(t.id, t);
        }
    }

    /** Cuts the current items into seed files of seedSize items, values in column order. */
    void snapshotSeeds(Table t) {
        t.seeds.clear();
        List<JsonObject> page = new ArrayList<>();
        for (Item it : t.items.values()) {
            if (it.deleted) continue;
            JsonObject rec = new JsonObject();
            rec.addProperty("id", it.id);
            JsonObject data = new JsonObject();
            for (String k : t.keys) {
                JsonElement v = it.data.get(k);
                data.add(k, v == null || v.isJsonNull() ? new com.google.gson.JsonPrimitive("") : v);
            }
            rec.add("data", data);
            page.add(rec);
            if (page.size() == t.seedSize) { t.seeds.add(page); page = new ArrayList<>(); }
        }
        if (!page.isEmpty()) t.seeds.add(page);
    }

    // --- helpers ----------------------------------------------------------------------------

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    String newToken() {
        byte[] b = new byte[24];
        new SecureRandom().nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    Session newSession(User u, int accountId) {
        Session s = new Session();
        s.token = newToken(); s.userId = u == null ? 0 : u.id; s.accountId = accountId;
        s.expires = Instant.now().plusSeconds(12 * 3600);
        sessions.put(s.token, s);
        return s;
    }

    Session session(String token) {
        if (token == null) return null;
        Session s = sessions.get(token);
        if (s == null || s.expires.isBefore(Instant.now())) return null;
        return s;
    }

    User userByName(String name) {
        if (name == null) return null;
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(name.trim()) || (u.email != null && u.email.equalsIgnoreCase(name.trim()))) return u;
        }
        return null;
    }

    Account accountByGuid(String guid) {
        for (Account a : accounts.values()) if (a.uniqueId.equalsIgnoreCase(String.valueOf(guid))) return a;
        return null;
    }

    /** Accounts a user may work in: the home account first, then the floating ones. */
    List<Account> accountsOf(User u) {
        List<Account> out = new ArrayList<>();
        out.add(accounts.get(u.homeAccountId));
        for (int id : u.floatingAccountIds) if (accounts.containsKey(id)) out.add(accounts.get(id));
        return out;
    }

    List<JsonObject> groupsOf(User u) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject g : userGroups) {
            for (JsonElement id : g.getAsJsonArray("userIds")) if (id.getAsInt() == u.id) { out.add(g); break; }
        }
        return out;
    }

    JsonObject dispatchByToken(String plainToken) {
        for (JsonObject d : dispatches.values()) if (plainToken != null && plainToken.equals(str(d, "tokenId"))) return d;
        return null;
    }

    void putFile(String bucket, String key, byte[] data, String contentType) {
        files.computeIfAbsent(bucket, b -> new ConcurrentHashMap<>()).put(key, new StoredFile(data, contentType));
    }

    StoredFile file(String bucket, String key) {
        Map<String, StoredFile> m = files.get(bucket);
        return m == null ? null : m.get(key);
    }

    Map<String, StoredFile> bucket(String bucket) {
        return Collections.unmodifiableMap(files.getOrDefault(bucket, Map.of()));
    }

    /** A six-digit time-based one-time code (RFC 6238, 30 s steps, HMAC-SHA1) of a Base32 secret. */
    static String totp(String base32Secret, long epochSeconds) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        java.io.ByteArrayOutputStream key = new java.io.ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (char c : base32Secret.toUpperCase(java.util.Locale.ROOT).toCharArray()) {
            int v = alphabet.indexOf(c);
            if (v < 0) continue;
            buffer = (buffer << 5) | v; bits += 5;
            if (bits >= 8) { key.write((buffer >> (bits - 8)) & 0xff); bits -= 8; }
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.toByteArray(), "HmacSHA1"));
            byte[] h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(epochSeconds / 30).array());
            int off = h[h.length - 1] & 0x0f;
            int bin = ((h[off] & 0x7f) << 24) | ((h[off + 1] & 0xff) << 16) | ((h[off + 2] & 0xff) << 8) | (h[off + 3] & 0xff);
            return String.format("%06d", bin % 1_000_000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new random code of the given number of digits. */
    static String digits(int n) {
        SecureRandom r = new SecureRandom();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(r.nextInt(10));
        return b.toString();
    }

    static String decodeB64(String s) {
        if (s == null) return null;
        try {
            return new String(Base64.getDecoder().decode(s.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            try {
                return new String(Base64.getUrlDecoder().decode(s.trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e2) {
                return null;
            }
        }
    }
}
