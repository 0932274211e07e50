/*
 * Downloads a file from the current server by its path and returns it as a stream held in memory.
 * It uses the helpers of HttpClientImpl: open, isOk and readAll. The whole body is read before the
 * connection is closed, so the returned stream no longer depends on the network.
 */
package it.veltalix.charlieqr.network;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Legge i file dei menu (immagini, schede) dal server corrente, interi in memoria.
 */
public class AssetLoaderImpl implements AssetLoader {

    public AssetLoaderImpl() {
    }

    /**
     * The file's bytes; FileNotFoundException when the server answers 404.
     */
    @Override
    public InputStream openAsset(String path) throws IOException {
        HttpURLConnection conn = HttpClientImpl.open(path);
        try {
            int status = conn.getResponseCode();
            // The 404 check comes before the general 2xx check, so a missing file gets its own
            // exception type.
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new FileNotFoundException(path);
            }
            if (!HttpClientImpl.isOk(status)) {
                throw new IOException("HTTP " + status + " for " + path);
            }
            // The body is read in full here, before the finally block disconnects.
            return new ByteArrayInputStream(HttpClientImpl.readAll(conn.getInputStream()));
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Nothing is cached: every openAsset reads from the server.
     */
    @Override
    public void clearAssets() {
    }
}
