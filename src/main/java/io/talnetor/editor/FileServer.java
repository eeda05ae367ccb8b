package io.talnetor.editor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.SimpleWebServer;
import fi.iki.elonen.WebServerPlugin;

/**
 * A local static file server on a folder, with the plugins registered for its MIME types.
 */
public class FileServer extends SimpleWebServer {

    public FileServer(String host, int port, File root, boolean quiet) {
        super(host, port, root, quiet);
    }

    public FileServer(String host, int port, List<File> roots, boolean quiet) {
        super(host, port, roots, quiet);
    }

    /**
     * Returns the first port of the list that is free on localhost, else the fallback.
     */
    static int choosePort(int[] ports, int fallback) {
        for (int port : ports) {
            try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getByName("localhost"))) {
                return port;
            } catch (IOException inUse) {
                // Try the next port.
            }
        }

        return fallback;
    }

    /**
     * Registers a plugin that serves the files of the given MIME type on every server.
     */
    static void registerInjector(String[] indexFiles, String mime, WebServerPlugin plugin, Map<String, String> options) {
        registerPluginForMimeType(indexFiles, mime, plugin, options);
    }

    /**
     * Starts the server; false when it could not listen.
     */
    boolean startServer() {
        try {
            start(SOCKET_READ_TIMEOUT, false);

            return true;
        } catch (IOException exception) {
            return false;
        }
    }

    /**
     * Serves other folders from now on.
     */
    void setRootDirs(List<File> roots) {
        rootDirs = roots;
    }

    void stopServer() {
        stop();
    }

    String getServerUrl() {
        return UrlBuilder.buildBaseUrl(getHostname(), getListeningPort());
    }
}
