/*
 * Sends GET and POST requests to AppController's current server URL plus a relative path. Each
 * method returns either the body, the status code or a number parsed from the body. Every public
 * method opens its own connection through open, with 10-second timeouts, and disconnects in
 * finally. POSTs go through send, which writes a UTF-8 JSON body before the caller reads the
 * status. Asset calls are forwarded to an AssetLoaderImpl, which reuses open, isOk and readAll.
 */
package it.veltalix.charlieqr.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import it.veltalix.charlieqr.data.AppController;

/**
 * Client HTTP verso il backend: ogni chiamata usa l'URL del server corrente di AppController
 * più il percorso relativo.
 */
public class HttpClientImpl implements HttpClient {

    /**
     * In milliseconds, used for both the connect and the read timeout. A server that is silent for
     * 10 s makes the call fail with an IOException.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Made together with the client; openAsset and clearAssets only forward to it.
     */
    private final AssetLoader assets = new AssetLoaderImpl();

    public HttpClientImpl() {
    }

    /**
     * Body of the GET; IOException when the status is not 2xx.
     */
    @Override
    public String get(String relativePath) throws IOException {
        HttpURLConnection conn = open(relativePath);
        try {
            int status = conn.getResponseCode();
            // Reading the status sends the GET and waits for the reply. A status that is not 2xx
            // becomes an IOException here, while post returns null in the same case.
            if (!isOk(status)) {
                throw new IOException("HTTP " + status + " for " + relativePath);
            }
            return new String(readAll(conn.getInputStream()), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Body of the POST, or null when the status is not 2xx.
     */
    @Override
    public String post(String relativePath, String payload) throws IOException {
        HttpURLConnection conn = send(relativePath, payload);
        try {
            // A status that is not 2xx gives null instead of an exception, so callers must check
            // the result. postForResult turns that null into an IOException.
            if (!isOk(conn.getResponseCode())) {
                return null;
            }
            return new String(readAll(conn.getInputStream()), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    @Override
    public int getStatus(String relativePath) throws IOException {
        HttpURLConnection conn = open(relativePath);
        try {
            // Any status is returned, including 4xx and 5xx, and the body is never read.
            return conn.getResponseCode();
        } finally {
            conn.disconnect();
        }
    }

    @Override
    public int postForStatus(String relativePath, String payload) throws IOException {
        HttpURLConnection conn = send(relativePath, payload);
        try {
            return conn.getResponseCode();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * The number written in the response body.
     */
    @Override
    public int postForResult(String relativePath, String payload) throws IOException {
        String body = post(relativePath, payload);
        if (body == null) {
            throw new IOException("No result for " + relativePath);
        }
        try {
            // The body is trimmed first, so " 42\n" gives 42. A body such as "ok", or an empty
            // body, throws an IOException with the NumberFormatException as its cause.
            return Integer.parseInt(body.trim());
        } catch (NumberFormatException e) {
            throw new IOException("Not a number: " + body, e);
        }
    }

    @Override
    public InputStream openAsset(String path) throws IOException {
        return assets.openAsset(path);
    }

    @Override
    public void clearAssets() {
        assets.clearAssets();
    }

    /**
     * Prepares a POST with a JSON content type and writes the body. The reply is not read here:
     * the caller's first getResponseCode call finishes the exchange, and the caller must
     * disconnect.
     */
    private static HttpURLConnection send(String relativePath, String payload) throws IOException {
        HttpURLConnection conn = open(relativePath);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        // A null payload sends an empty body instead of failing.
        byte[] data = payload == null ? new byte[0] : payload.getBytes(StandardCharsets.UTF_8);
        OutputStream out = conn.getOutputStream();
        try {
            out.write(data);
        } finally {
            out.close();
        }
        return conn;
    }

    /**
     * Package-private so AssetLoaderImpl can share it. The server URL is read again on every call,
     * so a change in AppController applies from the next request on.
     */
    static HttpURLConnection open(String relativePath) throws IOException {
        URL url = new URL(AppController.getInstance().getServerUrl() + relativePath);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        return conn;
    }

    static boolean isOk(int status) {
        // Only 2xx passes: 200 and 204 pass, while 304 and 404 do not.
        return status >= 200 && status < 300;
    }

    /**
     * Copies the stream into memory in 8 KB chunks until the end of the stream. The stream is
     * always closed, even when reading fails.
     */
    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toByteArray();
        } finally {
            in.close();
        }
    }
}
