/*
 * Declares the backend calls ApiClient relies on: GET and POST calls that return text or just an
 * int code. It also inherits openAsset and clearAssets from AssetLoader.
 */
package it.veltalix.charlieqr.network;

import java.io.IOException;

/**
 * Servizio di comunicazione HTTP verso il backend.
 */
interface HttpClient extends AssetLoader {

    String get(String relativePath) throws IOException;

    String post(String relativePath, String payload) throws IOException;

    int getStatus(String relativePath) throws IOException;

    int postForStatus(String relativePath, String payload) throws IOException;

    int postForResult(String relativePath, String payload) throws IOException;
}
