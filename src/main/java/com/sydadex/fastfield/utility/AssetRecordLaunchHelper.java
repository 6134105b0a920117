/*
 * Turns a scanned or linked text value into a pair of data table ID and record ID, and builds the
 * Intent that opens AssetRecordActivity for that pair. parseAssetRecordUri tries its routes in a
 * fixed order. It first reads named query parameters on a trusted host, then path forms under a
 * supported host. For hostless or trusted URIs it then tries a datatables/records path, dt/r
 * markers and an inline host segment. Last, it pairs a bare value with a default table ID. Each ID
 * goes through normalizeIdentifier, which puts GUIDs in canonical form. Input that matches no
 * route, or that throws while being parsed, gives null.
 */
package com.sydadex.fastfield.utility;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.sydadex.fastfield.AssetRecordActivity;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Defensive parser for asset-record deep links and launch intents.
 */
public final class AssetRecordLaunchHelper {
    /**
     * These three hosts select the host-based path routes and are also trusted for query
     * parameters; they are compared without regard to case.
     */
    public static final String ASSET_RECORD_HOST = "assetrecord";
    public static final String OPEN_RECORD_HOST = "openrecord";
    public static final String OPEN_DT_RECORD_HOST = "opendtrecord";

    /**
     * Query parameter names are matched case-sensitively, so each accepted spelling is listed as
     * its own name.
     */
    private static final String QUERY_DATA_TABLE_ID_LOWER = "datatableId";
    private static final String QUERY_DATA_TABLE_GUID = "dataTableGuid";
    private static final String QUERY_RECORD_ID = "recordId";
    private static final String QUERY_RECORD_GUID = "recordGuid";
    private static final String QUERY_DATA_TABLE_RECORD_ID_LOWER = "datatablerecordid";
    private static final String PATH_DATA_TABLES = "datatables";
    private static final String PATH_ITEMS = "items";
    private static final String PATH_RECORDS = "records";
    private static final String PATH_DT = "dt";
    private static final String PATH_R = "r";

    private AssetRecordLaunchHelper() {
    }

    public static AssetRecordLaunchInfo parseAssetRecordUri(String rawValue) {
        return parseAssetRecordUri(rawValue, null);
    }

    public static AssetRecordLaunchInfo parseAssetRecordUri(String rawValue, String defaultDataTableId) {
        // Blank input returns null without any parsing.
        if (Utilities.stringIsBlank(rawValue))
            return null;

        try {
            String trimmedValue = rawValue.trim();
            Uri uri = Uri.parse(trimmedValue);

            // The first non-blank value wins in the order listed; for example,
            // ?dataTableGuid=a&dataTableId=b gives b.
            String dataTableId = getFirstNonBlankQueryParameter(uri, "dataTableId", QUERY_DATA_TABLE_GUID, QUERY_DATA_TABLE_ID_LOWER);
            String dataTableRecordId = getFirstNonBlankQueryParameter(uri, "dataTableRecordId", QUERY_RECORD_ID, QUERY_RECORD_GUID, QUERY_DATA_TABLE_RECORD_ID_LOWER);
            // Query parameters are used only on a supported or portal host and only when both IDs
            // are present; otherwise parsing goes on to the path routes.
            if (isTrustedQueryParameterHost(uri.getHost()) && !Utilities.stringIsBlank(dataTableId) && !Utilities.stringIsBlank(dataTableRecordId)) {
                return new AssetRecordLaunchInfo(dataTableId, dataTableRecordId);
            }

            String host = uri.getHost();
            List<String> pathSegments = uri.getPathSegments();

            AssetRecordLaunchInfo hostAwareRoute = parseSupportedHostPath(host, pathSegments);
            if (hostAwareRoute != null)
                return hostAwareRoute;

            // Hostless input such as "datatables/5/records/6", or a portal URL with that path, can
            // still match the path-only routes below.
            if (host == null || isTrustedQueryParameterHost(host)) {
                AssetRecordLaunchInfo pathBasedRoute = parseDataTablesRecordsPath(pathSegments);
                if (pathBasedRoute != null)
                    return pathBasedRoute;

                AssetRecordLaunchInfo markerRoute = parseDtAndRMarkers(pathSegments);
                if (markerRoute != null)
                    return markerRoute;

                AssetRecordLaunchInfo inlineRoute = parseInlineSupportedHostPath(pathSegments);
                if (inlineRoute != null)
                    return inlineRoute;
            }

            // Last resort: a bare token with no '/', '?' or ':', such as "ABC123", becomes the
            // record ID under the default table; without a default the method returns null.
            if (!Utilities.stringIsBlank(defaultDataTableId) && !trimmedValue.contains("/") && !trimmedValue.contains("?") && !trimmedValue.contains(":"))
                return new AssetRecordLaunchInfo(defaultDataTableId, trimmedValue);
        } catch (Exception ex) {
            // Any exception is logged and the method returns null, so callers never see a parse
            // exception.
            Utilities.logError("AssetRecordLaunchHelper", "parseAssetRecordUri: " + ex.getMessage());
        }

        return null;
    }

    /**
     * Example: with host assetrecord, "/datatables/5/items/6" gives (5, 6) and "/5/6" also gives
     * (5, 6).
     */
    private static AssetRecordLaunchInfo parseSupportedHostPath(String host, List<String> pathSegments) {
        if (!isSupportedHost(host))
            return null;

        if (pathSegments.size() >= 4 && PATH_DATA_TABLES.equalsIgnoreCase(pathSegments.get(0)) && PATH_ITEMS.equalsIgnoreCase(pathSegments.get(2)))
            return new AssetRecordLaunchInfo(pathSegments.get(1), pathSegments.get(3));

        // Without the four-segment form, the first two segments are taken by position, whatever
        // their text.
        if (pathSegments.size() >= 2)
            return new AssetRecordLaunchInfo(pathSegments.get(0), pathSegments.get(1));

        return null;
    }

    /**
     * Finds a supported host name used as a path segment, for example ".../openrecord/5/6", which
     * gives (5, 6). If a match has too few segments after it, the scan moves on to later segments.
     */
    private static AssetRecordLaunchInfo parseInlineSupportedHostPath(List<String> pathSegments) {
        for (int i = 0; i < pathSegments.size(); i++) {
            if (!isSupportedHost(pathSegments.get(i)))
                continue;

            if (i + 4 < pathSegments.size() && PATH_DATA_TABLES.equalsIgnoreCase(pathSegments.get(i + 1)) && PATH_ITEMS.equalsIgnoreCase(pathSegments.get(i + 3)))
                return new AssetRecordLaunchInfo(pathSegments.get(i + 2), pathSegments.get(i + 4));

            if (i + 2 < pathSegments.size())
                return new AssetRecordLaunchInfo(pathSegments.get(i + 1), pathSegments.get(i + 2));
        }

        return null;
    }

    private static AssetRecordLaunchInfo parseDataTablesRecordsPath(List<String> pathSegments) {
        int datatablesIndex = findPathSegmentIndex(pathSegments, PATH_DATA_TABLES);
        int recordsIndex = findPathSegmentIndex(pathSegments, PATH_RECORDS);

        // Uses the first "datatables" and the first "records" segment; records must come after
        // datatables and each must be followed by a value, so [records, 1, datatables, 2, records,
        // 3] gives null.
        if (datatablesIndex > -1 && datatablesIndex + 1 < pathSegments.size() && recordsIndex > datatablesIndex && recordsIndex + 1 < pathSegments.size())
            return new AssetRecordLaunchInfo(pathSegments.get(datatablesIndex + 1), pathSegments.get(recordsIndex + 1));

        return null;
    }

    private static AssetRecordLaunchInfo parseDtAndRMarkers(List<String> pathSegments) {
        int dtIndex = findPathSegmentIndex(pathSegments, PATH_DT);
        int rIndex = findPathSegmentIndex(pathSegments, PATH_R);

        // The same rule with short markers: "/dt/5/r/6" gives (5, 6).
        if (dtIndex > -1 && dtIndex + 1 < pathSegments.size() && rIndex > dtIndex && rIndex + 1 < pathSegments.size())
            return new AssetRecordLaunchInfo(pathSegments.get(dtIndex + 1), pathSegments.get(rIndex + 1));

        return null;
    }

    /**
     * Returns the first index that matches without regard to case, or -1 if none does.
     */
    private static int findPathSegmentIndex(List<String> pathSegments, String segment) {
        for (int i = 0; i < pathSegments.size(); i++) {
            if (segment.equalsIgnoreCase(pathSegments.get(i)))
                return i;
        }

        return -1;
    }

    private static boolean isSupportedHost(String host) {
        return host != null && (ASSET_RECORD_HOST.equalsIgnoreCase(host) || OPEN_RECORD_HOST.equalsIgnoreCase(host) || OPEN_DT_RECORD_HOST.equalsIgnoreCase(host));
    }

    private static boolean isTrustedQueryParameterHost(String host) {
        if (isSupportedHost(host))
            return true;

        if (host == null)
            return false;

        // Lower-casing with Locale.US keeps the comparison free of locale-specific case rules.
        String normalizedHost = host.toLowerCase(Locale.US);
        return isHostOrSubdomain(normalizedHost, "records-portal.example") || isHostOrSubdomain(normalizedHost, "vendor-portal.example");
    }

    private static boolean isHostOrSubdomain(String normalizedHost, String normalizedDomain) {
        // The leading dot means "a.records-portal.example" matches but "xrecords-portal.example"
        // does not.
        return normalizedHost.equals(normalizedDomain) || normalizedHost.endsWith("." + normalizedDomain);
    }

    private static String getFirstNonBlankQueryParameter(Uri uri, String... parameterNames) {
        for (String parameterName : parameterNames) {
            // Returns the decoded first value of the parameter; a blank value counts as absent, so
            // the next name is tried.
            String value = uri.getQueryParameter(parameterName);
            if (!Utilities.stringIsBlank(value))
                return value;
        }

        return null;
    }

    /**
     * launchInfo must be non-null.
     */
    public static Intent buildAssetRecordIntent(Context context, AssetRecordLaunchInfo launchInfo) {
        return buildAssetRecordIntent(context, launchInfo.getDataTableId(), launchInfo.getRecordId());
    }

    public static Intent buildAssetRecordIntent(Context context, String dataTableId, String recordId) {
        Intent intent = new Intent(context, AssetRecordActivity.class);
        // The extra keys match the dataTableId and dataTableRecordId query parameter names.
        intent.putExtra("dataTableId", dataTableId);
        intent.putExtra("dataTableRecordId", recordId);
        return intent;
    }

    /**
     * Immutable ID pair; both IDs are normalized when it is built, so every parse route yields the
     * same form.
     */
    public static final class AssetRecordLaunchInfo {
        private final String dataTableId;
        private final String recordId;

        public AssetRecordLaunchInfo(String dataTableId, String recordId) {
            this.dataTableId = normalizeIdentifier(dataTableId);
            this.recordId = normalizeIdentifier(recordId);
        }

        public String getDataTableId() {
            return dataTableId;
        }

        public String getRecordId() {
            return recordId;
        }
    }

    // Canonicalizes GUIDs (plain or URL-safe base64); any other identifier is passed through trimmed.
    private static String normalizeIdentifier(String value) {
        String trimmedValue = value.trim();

        // A blank value is returned as given, without trimming.
        if (Utilities.stringIsBlank(trimmedValue))
            return value;

        try {
            // A value that parses as a UUID comes back in canonical lower-case form, for example
            // an upper-case GUID becomes lower-case.
            return UUID.fromString(trimmedValue).toString();
        } catch (Exception ex) { }

        // Otherwise the value is tried as base64 for a 16-byte GUID.
        String decodedGuid = decodeBase64Guid(trimmedValue);
        if (!Utilities.stringIsBlank(decodedGuid))
            return decodedGuid;

        // Any other ID, such as a number, is kept, trimmed.
        Utilities.logInfo("AssetRecordLaunchHelper", "normalizeIdentifier: non-GUID identifier passed through unchanged");

        return trimmedValue;
    }

    private static String decodeBase64Guid(String value) {
        try {
            String candidate = value;
            // Pads the length to a multiple of 4: a 22-character value has remainder 2 and gets
            // "==", which decodes to 16 bytes. A remainder of 1 adds "===", which fails to decode
            // and gives null.
            int remainder = candidate.length() % 4;
            if (remainder > 0)
                candidate += "====".substring(remainder);

            byte[] bytes = Base64.decode(candidate, Base64.URL_SAFE | Base64.NO_WRAP);
            // Only exactly 16 bytes count as a GUID, so other base64-looking IDs pass through
            // unchanged.
            if (bytes == null || bytes.length != 16)
                return null;

            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            // ByteBuffer reads big-endian: the first 8 bytes form the most significant half and
            // the last 8 the least significant half.
            return new UUID(buffer.getLong(), buffer.getLong()).toString();
        } catch (Exception ex) {
            return null;
        }
    }
}
