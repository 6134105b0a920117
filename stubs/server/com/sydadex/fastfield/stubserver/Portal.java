package com.sydadex.fastfield.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.sydadex.fastfield.stubserver.State.str;

/**
 * Stand-in for the app's portal API (network/PortalApiNetwork, under "<server url>/fffapi/...":
 * token exchange, data tables with paging, continuation tokens, seeds and deltas, location events,
 * AI vision extract and AI photo insights), for the web service of a form's remote lookup, and
 * for the trial sign-up calls (network/TrialSignupApi:
 * GET /trial, POST /portal/trialcommand, POST /portal/command). Answers use real HTTP statuses, as
 * the Retrofit client reads them.
 */
final class Portal {

    private static final Set<String> SCOPES = Set.of("datatable.item:write", "datatable:read", "location.user.event:write",
            "location.user.event:bulk_write", "intelligence.vision:extract");
    private static final Set<String> EVENT_TYPES = Set.of("CheckIn", "CheckOut", "LocationUpdate", "FormAction", "BreakStart", "BreakEnd");
    private static final Pattern TABLE = Pattern.compile("datatables/([^/]+)(?:/(items|delta|seeds)(?:/([^/]+))?)?");

    private final State st;

    Portal(State st) { this.st = st; }

    private static void error(Http h, int status, String message, Map<String, String> headers) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("statusCode", status);
        o.addProperty("errorMessage", message);
        h.json(status, o, headers);
    }

    /** path is what follows "fffapi/". */
    void handle(Http h, String path) throws IOException {
        try {
            synchronized (st) { route(h, path); }
        } catch (Http.Halt halt) {
            error(h, halt.status, halt.getMessage(), null);
        }
    }

    private void route(Http h, String path) throws IOException {
        if (path.equals("auth/token") && h.method.equals("POST")) { token(h); return; }
        if (path.equals("datatables") && h.method.equals("GET")) { tableList(h); return; }
        Matcher m = TABLE.matcher(path);
        if (m.matches()) { table(h, m.group(1), m.group(2), m.group(3)); return; }
        if (path.startsWith("locations/user-events") && h.method.equals("POST")) { events(h, path.substring(21)); return; }
        if (path.equals("intelligence/vision/extract") && h.method.equals("POST")) { extract(h); return; }
        if (path.equals("intelligence/vision/insights") && h.method.equals("POST")) { insights(h); return; }
        throw new Http.Halt(404, "No such endpoint: " + h.method + " fffapi/" + path);
    }

    // --- token ------------------------------------------------------------------------------

    private void token(Http h) throws IOException {
        State.Session s = st.session(h.header("X-Gatekeeper-SessionToken"));
        if (s == null) throw new Http.Halt(401, "A valid session token is required.");
        Map<String, String> form = h.form();
        if (!"Session".equals(form.get("grant_type"))) throw new Http.Halt(400, "unsupported_grant_type");
        String scope = form.getOrDefault("scope", "").trim();
        State.PortalToken t = new State.PortalToken();
        for (String sc : scope.split("\\s+")) {
            if (sc.isEmpty()) continue;
            if (!SCOPES.contains(sc)) throw new Http.Halt(400, "invalid_scope: " + sc);
            t.scopes.add(sc);
        }
        if (t.scopes.isEmpty()) throw new Http.Halt(400, "invalid_scope");
        t.token = st.newToken(); t.userId = s.userId; t.accountId = s.accountId;
        // The token lifetime is fixed at one hour, and the expires_in field below reports the same
        // 3600 seconds.
        t.expires = Instant.now().plusSeconds(3600);
        st.portalTokens.put(t.token, t);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", t.token);
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", 3600);
        h.json(200, o);
    }

    private State.PortalToken bearer(Http h, String scope) {
        String auth = h.header("Authorization");
        State.PortalToken t = auth == null || !auth.startsWith("Bearer ") ? null : st.portalTokens.get(auth.substring(7).trim());
        if (t == null || t.expires.isBefore(Instant.now())) throw new Http.Halt(401, "Bearer token missing, unknown or expired.");
        if (!t.scopes.contains(scope)) throw new Http.Halt(403, "Token lacks scope " + scope);
        return t;
    }

    // --- data tables ------------------------------------------------------------------------

    private int pageSize(Http h) {
        int asked = h.q("pageSize") == null ? 1000 : Integer.parseInt(h.q("pageSize"));
        return Math.max(1, Math.min(asked, st.maxPageSize));
    }

    private JsonObject definition(State.Table t) {
        JsonObject o = new JsonObject();
        o.addProperty("listId", t.id);
        o.addProperty("name", t.name);
        o.addProperty("accountUniqueId", st.accounts.get(t.accountId).uniqueId);
        o.addProperty("schemaVersion", t.schemaVersion);
        o.addProperty("updatedAt", t.updatedAt);
        o.addProperty("lastSyncAt", lastChange(t).toString());
        o.addProperty("buttonAlias", t.alias != null);
        o.addProperty("alias", t.alias);
        o.addProperty("columnNames", String.join(",", t.keys));
        List<String> db = new ArrayList<>();
        t.keys.forEach(k -> db.add("col_" + k.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_")));
        o.addProperty("dbColumnNames", String.join(",", db));
        JsonObject config = new JsonObject();
        config.addProperty("allowDevicesToContribute", t.allowDevicesToContribute);
        config.add("fields", t.fields);
        o.add("config", config);
        return o;
    }

    private static Instant lastChange(State.Table t) {
        Instant last = t.seedTime;
        for (State.Item it : t.items.values()) if (it.modified.isAfter(last)) last = it.modified;
        return last;
    }

    private static JsonObject record(State.Item it) {
        JsonObject o = new JsonObject();
        o.addProperty("id", it.id);
        o.addProperty("deleted", it.deleted);
        o.add("data", it.data);
        return o;
    }

    private static JsonObject wrap(JsonElement data) {
        JsonObject o = new JsonObject();
        o.add("data", data);
        return o;
    }

    /** One page: {pageNumber, pageSize, totalCount, totalPages, continuationToken, records}. */
    private JsonObject page(List<JsonObject> all, int offset, int size, String tokenKind, State.Table t, String since) {
        JsonArray recs = new JsonArray();
        for (int i = offset; i < Math.min(all.size(), offset + size); i++) recs.add(all.get(i));
        JsonObject p = new JsonObject();
        p.addProperty("pageNumber", offset / size + 1);
        p.addProperty("pageSize", recs.size());
        p.addProperty("totalCount", all.size());
        p.addProperty("totalPages", Math.max(1, (all.size() + size - 1) / size));
        int next = offset + size;
        p.addProperty("continuationToken", next < all.size() && t != null ? continuation(tokenKind, t, next, since) : null);
        p.add("records", recs);
        return p;
    }

    private String continuation(String kind, State.Table t, int offset, String since) {
        String payload = kind + "|" + offset + "|" + since + "|" + t.resetAt.toEpochMilli();
        String raw = payload + "|" + st.sign(t.id + "|" + payload).substring(0, 16);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw.getBytes(StandardCharsets.UTF_8));
    }

    /** The offset a continuation token stands for, or -1 when it is not one of ours for this table. */
    private int offsetOf(String token, String kind, State.Table t, String since) {
        String raw = State.decodeB64(token);
        if (raw == null) return -1;
        String[] p = raw.split("\\|");
        if (p.length != 5 || !p[0].equals(kind) || !p[2].equals(since)) return -1;
        String payload = p[0] + "|" + p[1] + "|" + p[2] + "|" + p[3];
        if (!st.sign(t.id + "|" + payload).substring(0, 16).equals(p[4])) return -1;
        if (Long.parseLong(p[3]) != t.resetAt.toEpochMilli()) return -1;
        return Integer.parseInt(p[1]);
    }

    private void tableList(Http h) throws IOException {
        State.PortalToken tok = bearer(h, "datatable:read");
        int size = pageSize(h);
        int page = h.q("page") == null ? 1 : Math.max(1, Integer.parseInt(h.q("page")));
        List<JsonObject> defs = new ArrayList<>();
        st.tables.values().stream().filter(t -> t.accountId == tok.accountId).forEach(t -> defs.add(definition(t)));
        JsonObject p = page(defs, (page - 1) * size, size, "defs", null, "") ;
        p.addProperty("continuationToken", (String) null);
        h.json(200, wrap(p));
    }

    private void table(Http h, String id, String sub, String subId) throws IOException {
        boolean write = h.method.equals("POST") && "items".equals(sub) || h.method.equals("PUT");
        State.PortalToken tok = bearer(h, write ? "datatable.item:write" : "datatable:read");
        State.Table t = st.tables.get(id);
        if (t == null || t.accountId != tok.accountId) throw new Http.Halt(404, "Unknown data table " + id);
        if (sub == null && h.method.equals("GET")) {
            h.json(200, wrap(definition(t)));
        } else if ("items".equals(sub) && subId == null && h.method.equals("GET")) {
            List<JsonObject> live = new ArrayList<>();
            t.items.values().stream().filter(it -> !it.deleted).forEach(it -> live.add(record(it)));
            String token = h.header("x-fff-continuation-token");
            int offset = token == null || token.isBlank() ? 0 : offsetOf(token, "items", t, "");
            if (offset < 0) throw new Http.Halt(400, "Invalid continuation token.");
            h.json(200, wrap(page(live, offset, pageSize(h), "items", t, "")));
        } else if ("items".equals(sub) && subId != null && h.method.equals("GET")) {
            State.Item it = t.items.get(subId);
            if (it == null) throw new Http.Halt(404, "Unknown item " + subId);
            h.json(200, record(it));
        } else if ("items".equals(sub) && subId == null && (h.method.equals("POST") || h.method.equals("PUT"))) {
            writeItem(h, t, h.method.equals("POST"));
        } else if ("delta".equals(sub) && h.method.equals("POST")) {
            delta(h, t);
        } else if ("seeds".equals(sub) && subId == null && h.method.equals("GET")) {
            JsonObject o = new JsonObject();
            o.addProperty("dataTableGuid", t.id);
            o.addProperty("accountGuid", st.accounts.get(t.accountId).uniqueId);
            JsonArray seeds = new JsonArray();
            int total = 0;
            for (int i = 0; i < t.seeds.size(); i++) {
                JsonObject s = new JsonObject();
                s.addProperty("id", t.id + "-seed-" + (i + 1));
                s.addProperty("itemCount", t.seeds.get(i).size());
                seeds.add(s);
                total += t.seeds.get(i).size();
            }
            o.add("seeds", seeds);
            o.addProperty("lastSync", t.seedTime.toString());
            o.addProperty("totalItemCount", total);
            h.json(200, o);
        } else if ("seeds".equals(sub) && h.method.equals("GET")) {
            String prefix = t.id + "-seed-";
            int n = subId.startsWith(prefix) ? Integer.parseInt(subId.substring(prefix.length())) : 0;
            if (n < 1 || n > t.seeds.size()) throw new Http.Halt(404, "Unknown seed " + subId);
            JsonObject o = new JsonObject();
            o.addProperty("dataTableGuid", t.id);
            o.addProperty("accountGuid", st.accounts.get(t.accountId).uniqueId);
            JsonArray items = new JsonArray();
            t.seeds.get(n - 1).forEach(items::add);
            o.add("items", items);
            o.addProperty("pageItemCount", items.size());
            o.addProperty("page", n);
            JsonArray mapping = new JsonArray();
            for (String k : t.keys) {
                JsonObject mp = new JsonObject();
                mp.addProperty("sourceField", k);
                mp.addProperty("destinationField", k);
                mapping.add(mp);
            }
            o.add("fieldMapping", mapping);
            h.json(200, o);
        } else {
            throw new Http.Halt(405, "Method not allowed");
        }
    }

    private void delta(Http h, State.Table t) throws IOException {
        String since = h.q("since");
        Instant from;
        try {
            from = OffsetDateTime.parse(since).toInstant();
        } catch (Exception e) {
            throw new Http.Halt(400, "since must be an ISO-8601 time");
        }
        // Changes before the table was rebuilt are gone: the device must reload the whole table.
        if (from.isBefore(t.resetAt)) throw new Http.Halt(409, "Table was rebuilt after " + since + "; reload it.");
        String token = str(h.json(), "continuationToken");
        int offset = token == null || token.isBlank() ? 0 : offsetOf(token, "delta", t, since);
        if (offset < 0) throw new Http.Halt(409, "Continuation token no longer valid; reload the table.");
        List<State.Item> changed = new ArrayList<>();
        t.items.values().stream().filter(it -> it.modified.isAfter(from)).forEach(changed::add);
        changed.sort(Comparator.comparing(it -> it.modified));
        List<JsonObject> recs = new ArrayList<>();
        changed.forEach(it -> recs.add(record(it)));
        h.json(200, wrap(page(recs, offset, pageSize(h), "delta", t, since)));
    }

    private void writeItem(Http h, State.Table t, boolean insert) throws IOException {
        String deviceItemId = h.q("deviceItemId");
        Map<String, String> errHeader = deviceItemId == null ? null : Map.of("X-FFF-DataTable-ItemError-Id", deviceItemId);
        if (!t.allowDevicesToContribute) { error(h, 403, "This table does not take changes from devices.", errHeader); return; }
        JsonObject body = h.json();
        JsonObject data = body.has("data") && body.get("data").isJsonObject() ? body.getAsJsonObject("data") : new JsonObject();
        boolean deleted = body.has("deleted") && !body.get("deleted").isJsonNull() && body.get("deleted").getAsBoolean();
        State.Item it;
        if (insert) {
            for (State.Item x : t.items.values()) {
                if (deviceItemId != null && deviceItemId.equals(x.deviceItemId)) { h.json(201, wrap(record(x))); return; } // a retry
            }
            it = new State.Item();
            it.id = UUID.randomUUID().toString();
            it.data = new JsonObject();
        } else {
            String remoteId = str(body, "id");
            it = remoteId == null ? null : t.items.get(remoteId);
            if (it == null) { error(h, 404, "Unknown item " + remoteId, errHeader); return; }
            if (it.deleted) {
                error(h, 409, "Item was deleted on the server.", Map.of("X-FFF-DataTable-ItemError-Id", it.id));
                return;
            }
        }
        JsonObject merged = it.data.deepCopy();
        data.entrySet().forEach(e -> merged.add(e.getKey(), e.getValue()));
        for (JsonElement fe : t.fields) {
            JsonObject f = fe.getAsJsonObject();
            String key = str(f, "key");
            JsonElement v = merged.get(key);
            boolean empty = v == null || v.isJsonNull() || (v.isJsonPrimitive() && v.getAsString().isBlank());
            if (!deleted && f.get("isRequired").getAsBoolean() && empty) { error(h, 400, "Field " + key + " is required.", errHeader); return; }
            if (empty) continue;
            String type = str(f, "type").toUpperCase(Locale.ROOT);
            if (type.equals("NUMERIC")) {
                try { Double.parseDouble(v.getAsString()); } catch (Exception e) { error(h, 400, "Field " + key + " must be a number.", errHeader); return; }
            }
            if (type.equals("LIST") && f.has("allowedValues")) {
                boolean allowed = false;
                for (JsonElement av : f.getAsJsonArray("allowedValues")) allowed |= av.getAsJsonObject().get("value").getAsString().equals(v.getAsString());
                if (!allowed) { error(h, 400, "Field " + key + " must be one of the allowed values.", errHeader); return; }
            }
            if (f.get("isLookupKey").getAsBoolean() && !deleted) {
                for (State.Item other : t.items.values()) {
                    if (other != it && !other.deleted && v.equals(other.data.get(key))) {
                        error(h, 409, "Another item already has " + key + " = " + v.getAsString(), Map.of("X-FFF-DataTable-ItemError-Id", other.id));
                        return;
                    }
                }
            }
        }
        for (String k : merged.keySet()) if (!t.keys.contains(k)) { error(h, 400, "Unknown column " + k, errHeader); return; }
        it.data = merged;
        it.deleted = deleted;
        it.modified = Instant.now();
        it.sourceReferenceId = h.q("sourceReferenceId");
        if (insert) {
            it.deviceItemId = deviceItemId;
            t.items.put(it.id, it);
        }
        h.json(insert ? 201 : 200, wrap(record(it)));
    }

    // --- location events --------------------------------------------------------------------

    private void events(Http h, String rest) throws IOException {
        boolean batch = rest.equals("/batch");
        State.PortalToken tok = bearer(h, batch ? "location.user.event:bulk_write" : "location.user.event:write");
        String required = switch (rest) {
            case "/check-ins" -> "CheckIn";
            case "/check-outs" -> "CheckOut";
            case "", "/batch" -> null;
            default -> throw new Http.Halt(404, "No such endpoint");
        };
        JsonObject body = h.json();
        List<JsonObject> events = new ArrayList<>();
        if (batch) {
            if (!body.has("events") || !body.get("events").isJsonArray()) throw new Http.Halt(400, "events array is required.");
            body.getAsJsonArray("events").forEach(e -> events.add(e.getAsJsonObject()));
        } else {
            events.add(body);
        }
        JsonArray results = new JsonArray();
        int ok = 0;
        for (JsonObject ev : events) {
            JsonArray errors = new JsonArray();
            String guid = str(ev, "eventGuid");
            String type = str(ev, "eventType");
            try { UUID.fromString(String.valueOf(guid)); } catch (Exception e) { errors.add(apiError("eventGuid", "Invalid", "eventGuid must be a UUID")); }
            if (!EVENT_TYPES.contains(String.valueOf(type)) || (required != null && !required.equals(type))) {
                errors.add(apiError("eventType", "Invalid", "eventType " + type + " is not accepted here"));
            }
            if (!"User".equals(str(ev, "assetType"))) errors.add(apiError("assetType", "Invalid", "assetType must be User"));
            try { OffsetDateTime.parse(String.valueOf(str(ev, "updatedAt"))); } catch (Exception e) { errors.add(apiError("updatedAt", "Invalid", "updatedAt must be ISO-8601")); }
            JsonObject loc = ev.has("location") && ev.get("location").isJsonObject() ? ev.getAsJsonObject("location") : null;
            if (loc != null && (Math.abs(num(loc, "latitude")) > 90 || Math.abs(num(loc, "longitude")) > 180)) {
                errors.add(apiError("location", "OutOfRange", "latitude/longitude out of range"));
            }
            boolean duplicate = errors.isEmpty() && st.assetEvents.stream().anyMatch(x -> guid.equals(str(x, "eventGuid")));
            JsonObject r = new JsonObject();
            JsonObject id = new JsonObject();
            id.addProperty("eventGuid", guid);
            r.add("id", id);
            int code = !errors.isEmpty() ? 400 : duplicate ? 409 : 201;
            r.addProperty("status", code == 201 ? "Created" : code == 409 ? "Duplicate" : "Invalid");
            r.addProperty("statusCode", code);
            r.add("errors", errors);
            results.add(r);
            if (code == 201) {
                JsonObject stored = ev.deepCopy();
                stored.addProperty("receivedAt", Instant.now().toString());
                stored.addProperty("accountId", tok.accountId);
                stored.addProperty("userId", tok.userId);
                st.assetEvents.add(stored);
                ok++;
            }
        }
        int status = batch ? 207 : results.get(0).getAsJsonObject().get("statusCode").getAsInt();
        JsonObject summary = new JsonObject();
        summary.addProperty("total", events.size());
        summary.addProperty("succeeded", ok);
        summary.addProperty("failed", events.size() - ok);
        // No failure is ever reported as retryable, so this count is always 0.
        summary.addProperty("retryable", 0);
        JsonObject o = new JsonObject();
        o.add("summary", summary);
        o.add("results", results);
        o.add("errorMessage", JsonNull.INSTANCE);
        o.addProperty("statusCode", status);
        o.add("errors", new JsonArray());
        h.json(status, o);
    }

    private static double num(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : 0;
    }

    private static JsonObject apiError(String field, String code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("field", field);
        e.addProperty("code", code);
        e.addProperty("message", message);
        return e;
    }

    // --- remote lookup ----------------------------------------------------------------------

    /**
     * POST remotelookup/{tableId}?{fieldKey}={column}&...: the web service a form's remote lookup
     * calls (its remoteUrl). The body maps search field keys to values; the data-table item whose
     * lookup key equals one of them gives each asked field the value of its column.
     */
    void remoteLookup(Http h, String tableId) throws IOException {
        synchronized (st) {
            State.Table t = st.tables.get(tableId);
            if (t == null) { error(h, 404, "Unknown data table " + tableId, null); return; }
            String key = null;
            for (JsonElement f : t.fields) if (f.getAsJsonObject().get("isLookupKey").getAsBoolean()) key = str(f.getAsJsonObject(), "key");
            JsonObject body = h.json();
            JsonArray out = new JsonArray();
            for (State.Item it : t.items.values()) {
                String itemKey = String.valueOf(str(it.data, key));
                // An item matches when its lookup-key column equals any value in the body,
                // ignoring case. Only the first matching item is used. Each query parameter maps a
                // field key to the column whose value it gets.
                if (it.deleted || body.entrySet().stream().noneMatch(e -> e.getValue().getAsString().equalsIgnoreCase(itemKey))) continue;
                h.query.forEach((fieldKey, column) -> {
                    JsonObject r = new JsonObject();
                    r.addProperty("fieldKey", fieldKey);
                    r.addProperty("value", str(it.data, column));
                    out.add(r);
                });
                break;
            }
            JsonObject o = new JsonObject();
            o.add("resultMappings", out);
            h.json(200, o);
        }
    }

    // --- AI stand-ins: answers computed from the image that was sent -------------------------

    private byte[] image(JsonObject body) {
        String b64 = str(body, "imageBase64");
        if (b64 == null || b64.isBlank()) throw new Http.Halt(400, "imageBase64 is required.");
        try {
            return Base64.getMimeDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            throw new Http.Halt(400, "imageBase64 is not Base64.");
        }
    }

    private void spendQuota() {
        // Each extract or insights call spends one unit of aiQuota before OCR runs, even when OCR
        // then finds nothing. Once aiUsed reaches aiQuota, the answer is 403.
        if (st.aiUsed >= st.aiQuota) throw new Http.Halt(403, "AI quota exceeded.");
        st.aiUsed++;
    }

    /** The lines of text in the image, as Debian's tesseract-ocr reads them from the decoded file. */
    private static List<String> textLines(byte[] img) throws IOException {
        List<String> lines = new ArrayList<>();
        Path file = Files.createTempFile("stubserver-ocr", ".img");
        try {
            Files.write(file, img);
            // This needs a tesseract executable on the PATH. If it cannot be started, start throws
            // IOException, which propagates out of handle.
            ProcessBuilder pb = new ProcessBuilder("tesseract", file.toString(), "stdout").redirectError(ProcessBuilder.Redirect.DISCARD);
            pb.environment().put("OMP_THREAD_LIMIT", "1"); // one thread reads a label in a tenth of the time
            Process p = pb.start();
            for (String l : new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\\r?\\n")) {
                if (!l.isBlank()) lines.add(l.trim());
            }
            p.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            Files.delete(file);
        }
        return lines;
    }

    private static String describe(byte[] img) {
        if (img.length > 24 && (img[0] & 0xff) == 0x89 && img[1] == 'P') {
            int w = ((img[16] & 0xff) << 24) | ((img[17] & 0xff) << 16) | ((img[18] & 0xff) << 8) | (img[19] & 0xff);
            int hgt = ((img[20] & 0xff) << 24) | ((img[21] & 0xff) << 16) | ((img[22] & 0xff) << 8) | (img[23] & 0xff);
            return "PNG image " + w + "x" + hgt;
        }
        for (int i = 2; i + 8 < img.length && (img[0] & 0xff) == 0xff && (img[1] & 0xff) == 0xd8; ) {
            if ((img[i] & 0xff) != 0xff) break;
            int marker = img[i + 1] & 0xff;
            int len = ((img[i + 2] & 0xff) << 8) | (img[i + 3] & 0xff);
            if (marker >= 0xc0 && marker <= 0xc3) {
                int hgt = ((img[i + 5] & 0xff) << 8) | (img[i + 6] & 0xff);
                int w = ((img[i + 7] & 0xff) << 8) | (img[i + 8] & 0xff);
                return "JPEG image " + w + "x" + hgt;
            }
            i += 2 + len;
        }
        return img.length + "-byte image";
    }

    private void extract(Http h) throws IOException {
        bearer(h, "intelligence.vision:extract");
        JsonObject body = h.json();
        byte[] img = image(body);
        if (!body.has("fields") || body.getAsJsonArray("fields").isEmpty()) throw new Http.Halt(400, "fields are required.");
        spendQuota();
        List<String> lines = textLines(img);
        JsonArray out = new JsonArray();
        for (JsonElement fe : body.getAsJsonArray("fields")) {
            JsonObject f = fe.getAsJsonObject();
            String value = null;
            for (String label : new String[]{str(f, "fieldName"), str(f, "fieldKey"), str(f, "hintText")}) {
                if (label == null || value != null) continue;
                for (String l : lines) {
                    int i = l.indexOf(':');
                    if (i > 0 && l.substring(0, i).trim().equalsIgnoreCase(label.trim())) { value = l.substring(i + 1).trim(); break; }
                }
            }
            JsonObject r = new JsonObject();
            r.addProperty("value", value);
            r.addProperty("fieldKey", str(f, "fieldKey"));
            r.addProperty("displayName", str(f, "fieldName"));
            // Confidence is fixed: 0.9 when a value was found and 0.0 when none was. A value is
            // found only on an OCR line of the form "label: value" whose label matches fieldName,
            // fieldKey or hintText, tried in that order.
            r.addProperty("confidence", value == null ? 0.0 : 0.9);
            out.add(r);
        }
        JsonObject o = new JsonObject();
        o.addProperty("statusCode", 200);
        o.add("data", out);
        o.add("errorMessage", JsonNull.INSTANCE);
        h.json(200, o);
    }

    private void insights(Http h) throws IOException {
        bearer(h, "intelligence.vision:extract");
        JsonObject body = h.json();
        byte[] img = image(body);
        spendQuota();
        String aiType = str(body, "aiType") == null ? "Issues" : str(body, "aiType");
        JsonArray findings = new JsonArray();
        List<String> lines = textLines(img);
        for (String l : lines) {
            String lower = l.toLowerCase(Locale.ROOT);
            // Severity comes only from keywords in each OCR line, and confidence follows from it:
            // 0.85 for High or Medium, 0.6 for Low. Only High findings get a hazardType.
            String severity = lower.matches(".*(danger|hazard|leak|fire|exposed).*") ? "High"
                    : lower.matches(".*(wear|rust|crack|loose).*") ? "Medium" : "Low";
            JsonObject f = new JsonObject();
            f.addProperty("id", UUID.nameUUIDFromBytes(l.getBytes(StandardCharsets.UTF_8)).toString());
            f.addProperty("title", l.length() > 40 ? l.substring(0, 40) : l);
            f.addProperty("description", l);
            f.addProperty("severity", severity);
            f.addProperty("confidence", severity.equals("Low") ? 0.6 : 0.85);
            f.addProperty("correctiveAction", severity.equals("Low") ? null : "Inspect and repair: " + l);
            f.addProperty("category", aiType);
            f.addProperty("hazardType", severity.equals("High") ? "Safety" : null);
            findings.add(f);
        }
        // When no text is read, the only finding is a Low one naming the image format and size
        // (PNG or JPEG header dimensions, else the byte count). The answer therefore always holds
        // at least one finding.
        if (lines.isEmpty()) {
            JsonObject f = new JsonObject();
            f.addProperty("id", UUID.nameUUIDFromBytes(img).toString());
            f.addProperty("title", describe(img));
            f.addProperty("plainTextResult", describe(img) + " analysed for " + aiType + ": no notable findings.");
            f.addProperty("severity", "Low");
            f.addProperty("confidence", 0.5);
            f.addProperty("category", aiType);
            findings.add(f);
        }
        JsonObject o = new JsonObject();
        o.addProperty("statusCode", 200);
        o.add("data", findings);
        o.add("errorMessage", JsonNull.INSTANCE);
        h.json(200, o);
    }

    // --- trial sign-up ----------------------------------------------------------------------

    /** GET trial, POST portal/trialcommand, POST portal/command. */
    void trial(Http h, String path) throws IOException {
        synchronized (st) {
            if (path.equals("trial") && h.method.equals("GET")) {
                JsonObject o = new JsonObject();
                // The environment and prefix are fixed values. apiBaseUrl points back at this
                // server's own base URL.
                o.addProperty("environment", "local");
                o.addProperty("environmentPrefix", "");
                o.addProperty("apiBaseUrl", st.baseUrl + "/");
                o.addProperty("allowDirectSignup", st.allowDirectSignup);
                h.json(200, o);
            } else if (path.equals("portal/trialcommand") && h.method.equals("POST")) {
                trialSignup(h, h.json());
            } else if (path.equals("portal/command") && h.method.equals("POST")) {
                teamInfo(h, h.json());
            } else {
                error(h, 404, "No such endpoint", null);
            }
        }
    }

    private void trialSignup(Http h, JsonObject b) throws IOException {
        String command = String.valueOf(str(b, "commandName"));
        boolean social = command.equals("Trial.SignupWithSocial");
        if (!social && !command.equals("Trial.SignupWithEmail")) { error(h, 400, "Unknown command " + command, null); return; }
        if (!st.allowDirectSignup) { trialFailed(h, "Direct sign-up is turned off.", false); return; }
        // The reCAPTCHA token is only checked for being non-blank; it is not verified.
        if (str(b, "recaptchaToken") == null || str(b, "recaptchaToken").isBlank()) { trialFailed(h, "reCAPTCHA token is required.", false); return; }
        String email, name, password;
        if (social) {
            String idToken = str(b, "idToken");
            if (idToken == null || idToken.isBlank()) { trialFailed(h, "idToken is required.", false); return; }
            // The idToken is not verified. Any non-blank value is accepted and turned into a
            // synthetic address under trial.invalid, with a generated password.
            email = "social-" + st.sign(idToken).substring(0, 10) + "@trial.invalid";
            name = "Social Trial";
            password = st.newToken();
        } else {
            email = String.valueOf(str(b, "email")).trim();
            name = String.valueOf(str(b, "name")).trim();
            password = String.valueOf(str(b, "password"));
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) { trialFailed(h, "Enter a valid email address.", false); return; }
            if (password.length() < 8) { trialFailed(h, "Password must be at least 8 characters.", false); return; }
        }
        if (st.userByName(email) != null) { trialFailed(h, "An account already exists for this email.", true); return; }
        State.Account a = new State.Account();
        a.id = ++st.nextId; a.uniqueId = UUID.randomUUID().toString(); a.name = name + " (trial)"; a.orgId = "trial" + a.id;
        st.accounts.put(a.id, a);
        State.User u = new State.User();
        u.id = ++st.nextId; u.uniqueId = UUID.randomUUID().toString(); u.username = email; u.email = email; u.password = password;
        String[] parts = name.split(" ", 2);
        u.firstName = parts[0]; u.lastName = parts.length > 1 ? parts[1] : "";
        u.homeAccountId = a.id; u.currentAccountId = a.id; u.roles.add("Admin");
        st.users.put(u.id, u);
        State.Trial t = new State.Trial();
        t.token = st.newToken(); t.email = email; t.orgId = a.orgId; t.accountId = a.id; t.social = social;
        st.trials.put(t.token, t);
        JsonObject o = new JsonObject();
        o.addProperty("trialCreateFailed", false);
        o.addProperty("orgId", a.orgId);
        o.addProperty("token", t.token);
        o.add("error", JsonNull.INSTANCE);
        o.addProperty("goToLogin", false);
        h.json(200, o, Map.of("Set-Cookie", "trial_session=" + t.token + "; Path=/; HttpOnly"));
    }

    private void trialFailed(Http h, String error, boolean goToLogin) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("trialCreateFailed", true);
        o.add("orgId", JsonNull.INSTANCE);
        o.add("token", JsonNull.INSTANCE);
        o.addProperty("error", error);
        o.addProperty("goToLogin", goToLogin);
        h.json(200, o);
    }

    private void teamInfo(Http h, JsonObject b) throws IOException {
        State.Trial t = st.trials.get(String.valueOf(h.header("__RequestVerificationToken")));
        String cookie = h.header("Cookie");
        if (t == null || (cookie != null && cookie.contains("trial_session=") && !cookie.contains("trial_session=" + t.token))) {
            error(h, 400, "Verification token missing or invalid.", null);
            return;
        }
        JsonObject o = new JsonObject();
        String company = str(b, "companyName");
        if (!"Trial.UpdateTeamInfo".equals(str(b, "commandName")) || company == null || company.isBlank()) {
            o.addProperty("success", false);
            o.add("route", JsonNull.INSTANCE);
            o.addProperty("error", "Company name is required.");
        } else {
            t.companyName = company.trim();
            t.estimatedUsers = str(b, "estimatedNumberOfUsers");
            st.accounts.get(t.accountId).name = t.companyName;
            o.addProperty("success", true);
            o.addProperty("route", st.baseUrl + "/");
            o.add("error", JsonNull.INSTANCE);
        }
        h.json(200, o);
    }
}
