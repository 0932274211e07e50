package it.veltalix.charlieqr.network;

import java.io.IOException;
import java.io.InputStream;

/**
 * Apertura dei file dei menu come stream.
 */
interface AssetLoader {

    /**
     * Opens the menu file at the given path as a stream and fails with IOException.
     */
    InputStream openAsset(String path) throws IOException;

    void clearAssets();
}
