/*
 * Parses the text of a table QR code into a server URL plus the place, table, bis flag and group
 * taken from its query. Everything is checked in the constructor, which throws QrParseException at
 * the first problem. Every instance therefore holds a fully parsed result, and it never changes.
 */
package it.veltalix.charlieqr.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Contenuto del QR del tavolo:
 * http://HOST:PORT/PATH/?locale=<placeId>&tav=<table>&bis=<0|1>&gruppo=<groupId>
 */
public class QrData {

    private final String serverUrl;
    private final int placeId;
    private final int tableNumber;
    private final boolean tableBis;
    private final int groupId;

    public QrData(String text) throws QrParseException {
        if (text == null || text.trim().isEmpty()) {
            throw new QrParseException("empty QR");
        }
        URI uri;
        try {
            uri = new URI(text.trim());
        } catch (URISyntaxException e) {
            throw new QrParseException("not a URL: " + text, e);
        }
        String scheme = uri.getScheme();
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
                || uri.getRawAuthority() == null) {
            throw new QrParseException("not an http URL: " + text);
        }
        // The raw path is kept, still percent-encoded, and is made to end with "/".
        String path = uri.getRawPath();
        if (path == null || path.isEmpty()) {
            path = "/";
        } else if (!path.endsWith("/")) {
            path += "/";
        }
        serverUrl = scheme.toLowerCase(Locale.ROOT) + "://" + uri.getRawAuthority() + path;

        Map<String, String> params = new HashMap<>();
        if (uri.getRawQuery() != null) {
            // Values are kept raw, without URL decoding. A pair without "=", or with an empty
            // name, is skipped, and a repeated key keeps its last value.
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        // locale is the only key that must be present; the others fall back to defaults.
        if (!params.containsKey("locale")) {
            throw new QrParseException("no place in QR: " + text);
        }
        placeId = toInt(params, "locale", 0);
        tableNumber = toInt(params, "tav", 0);
        // Only 1 means bis. "0", "2" or a missing bis give false, while "yes" throws.
        tableBis = toInt(params, "bis", 0) == 1;
        // For example, "?locale=3&tav=5" gives place 3, table 5, not bis, and group -1.
        groupId = toInt(params, "gruppo", -1);
    }

    /**
     * A missing key gives the default. A key that is present but not a number, even an empty one
     * as in "locale=", is an error instead of the default.
     */
    private static int toInt(Map<String, String> params, String key, int def) throws QrParseException {
        String value = params.get(key);
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new QrParseException("bad " + key + ": " + value, e);
        }
    }

    /**
     * The URL without the query, ending with "/".
     */
    public String getServerUrl() {
        return serverUrl;
    }

    public int getPlaceId() {
        return placeId;
    }

    /**
     * 0 when the QR has no table.
     */
    public int getTableNumber() {
        return tableNumber;
    }

    public boolean isTableBis() {
        return tableBis;
    }

    /**
     * The group id for the near-place sync, -1 when absent.
     */
    public int getGroupId() {
        return groupId;
    }
}
