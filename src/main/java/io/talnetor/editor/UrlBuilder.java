package io.talnetor.editor;

/**
 * Builds the addresses of the app's local servers.
 */
public final class UrlBuilder {

    private UrlBuilder() {
    }

    /**
     * The base URL of a server, without a trailing slash, such as "http://localhost:7700".
     */
    public static String buildBaseUrl(String host, int port) {
        return "http://" + host + ":" + port;
    }
}
