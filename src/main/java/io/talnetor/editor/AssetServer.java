/*
 * Runs a localhost HTTP server with three routes chosen in serve. "/proxy" forwards the incoming
 * request to the URL named in its X-Proxy-To header. "/read-file" returns the bytes of a file
 * named in X-File-Path. Any other path is answered from the app's bundled assets. Forwarding
 * passes through forwardRequest or forwardWithBody into followRedirects, which calls sendRequest
 * once per hop through HttpURLConnection and recurses on redirects. File reads expand a leading
 * "~" to the app's files folder and are refused unless the file lies under that folder or an
 * external files folder. Caught I/O failures become plain-text error responses.
 */
package io.talnetor.editor;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import io.files.FileUtils;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

public class AssetServer extends FileServer {

    /**
     * Supplies the bundled assets, the files folder and the external files folders used by the
     * routes below.
     */
    private final Context context;
    /**
     * Absolute path of the app's files folder, always ending in "/" so resolvePath can append a
     * relative part directly.
     */
    private final String filesRoot;

    /**
     * Binds the server to the host name localhost on the given port.
     */
    AssetServer(int port, Context context, boolean verboseLoggingEnabled) {
        super("localhost", port, Collections.emptyList(), verboseLoggingEnabled);
        this.context = context;
        String root = context.getFilesDir().getAbsolutePath();
        // Adds a trailing slash when missing, e.g. "/data/app/files" becomes "/data/app/files/",
        // so "~/a.txt" later maps to "/data/app/files/a.txt".
        this.filesRoot = root.endsWith("/") ? root : root + "/";
    }

    /**
     * Performs one HTTP exchange without following redirects and turns the reply into a NanoHTTPD
     * response. Only the Authorization, Accept and Content-Type headers are copied from the
     * incoming headers, and all others are dropped.
     */
    private Response sendRequest(
            String destination,
            String method,
            InputStream data,
            Map<String, String> headers
    ) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) (new URL(destination).openConnection());

        String auth = headers.get("Authorization");
        if (auth != null) {
            conn.setRequestProperty("Authorization", auth);
        }

        String accept = headers.get("Accept");
        if (accept != null) {
            conn.setRequestProperty("Accept", accept);
        }

        String contentType = headers.get("Content-Type");
        if (contentType != null) {
            conn.setRequestProperty("Content-Type", contentType);
        }

        conn.setRequestMethod(method);

        // A body is written only when the stream reports bytes available, so a null or empty
        // stream sends no body. A content-length header that parses as a number replaces the
        // available count as the copy limit. A malformed value is ignored.
        if (data != null && data.available() > 0) {
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            long contentLength = data.available();
            String contentLengthHeader = headers.get("content-length");
            if (contentLengthHeader != null) {
                try {
                    contentLength = Long.parseLong(contentLengthHeader);
                } catch (NumberFormatException ignored) {}
            }
            FileUtils.copyLimited(data, out, contentLength);
            out.close();
        }


        conn.connect();

        int code = conn.getResponseCode();
        String mimeType = conn.getHeaderField("Content-Type");
        Response.Status status = Response.Status.lookup(code);

        Response response;
        // A 200 reply is streamed back chunked straight from the connection. Any other code gets
        // the reason phrase as its body, with the upstream status and content type.
        if (code == 200) {
            response = newChunkedResponse(status, mimeType, conn
                    .getInputStream());
        } else {
            response = newFixedLengthResponse(conn.getResponseMessage());
            response.setStatus(status);
            response.addHeader("Content-Type", mimeType);
        }

        response.addHeader("Connection", "close");
        response.addHeader("Expires", "-1");

        response.addHeader("Pragma", conn.getHeaderField("Pragma"));
        response.addHeader("Vary", conn.getHeaderField("Vary"));
        response.addHeader("Cache-Control", conn.getHeaderField("Cache-Control"));

        // Location is kept for 301, 302 and 307 so followRedirects can read it. These are the only
        // redirect codes it follows.
        if (code == 301 || code == 302 || code == 307) {
            response.addHeader("Location", conn.getHeaderField("Location"));
        }

        // Only non-200 connections are closed here, because a 200 body is still read from the open
        // connection by the chunked response.
        if (code != 200) {
            conn.disconnect();
        }

        return response;
    }

    /**
     * Proxy the request and follow redirects (up to 5 redirects).
     *
     * @param destination the destination url
     * @param method the method
     * @param data the data
     * @param headers the headers
     * @param redirectCount the amount of redirects
     * @return the response
     * @throws IOException if the request fails
     */
    private Response followRedirects(
            String destination,
            String method,
            InputStream data,
            Map<String, String> headers,
            int redirectCount
    ) throws IOException {
        // Marks the start of the body so it can be rewound for a redirect. Streams without mark
        // support are not rewound.
        if (data != null && data.markSupported()) {
            data.mark(Integer.MAX_VALUE);
        }
        Response response = sendRequest(destination, method, data, headers);

        Response.IStatus status = response.getStatus();
        if (
                status == Response.Status.REDIRECT ||
                        status == Response.Status.TEMPORARY_REDIRECT ||
                        status == Response.Status.FOUND
        ) {
            String location = response.getHeader("Location");
            // redirectCount starts at 0 and hops are followed while it is 0 to 4. That allows at
            // most five follow-up requests, and a sixth redirect reply ends the chain.
            if (
                    location != null &&
                            !location.isEmpty() &&
                            redirectCount < 5
            ) {
                // The redirected request sends the same body again.
                if (data != null && data.markSupported()) {
                    data.reset();
                }
                response = followRedirects(
                        new URL(new URL(destination), location).toString(),
                        method,
                        data,
                        headers,
                        redirectCount + 1
                );
            } else {
                response.setStatus(Response.Status.NOT_IMPLEMENTED); // Missing location or too many redirects
            }
        }

        return response;
    }

    /**
     * Expands "~" to filesRoot and "~/x/y.txt" to filesRoot + "x/y.txt". Any other path, including
     * "~user", is returned unchanged.
     */
    private String resolvePath(String filePath) {
        if (filePath.equals("~")) {
            return filesRoot;
        } else if (filePath.startsWith("~/")) {
            return filesRoot + filePath.substring(2);
        }
        return filePath;
    }

    // Whether the file lies inside the app's files folder or one of its external files folders.
    private boolean isInsideAppFolders(File file) {
        // getExternalFilesDirs can hold null entries for storage that is not available, and the
        // loop skips those.
        List<File> roots = new ArrayList<>(Arrays.asList(context.getExternalFilesDirs(null)));
        roots.add(context.getFilesDir());
        for (File root : roots) {
            if (root != null && EditorActivity.isInsideDirectory(root, file)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns a request path into an AssetManager path. A trailing slash gets index.html, and one
     * leading slash is dropped, so "/docs/" becomes "docs/index.html".
     */
    private static String toAssetPath(String uri) {
        if (uri.endsWith("/")) {
            uri += "index.html";
        }
        return uri.startsWith("/") ? uri.substring(1) : uri;
    }

    /**
     * Headers are copied into a case-insensitive map so that X-Proxy-To and the headers read later
     * in sendRequest match whatever case the client used. The method name and the body stream are
     * forwarded as they are.
     */
    private Response proxyRequest(IHTTPSession session) throws IOException, NanoHTTPD.ResponseException {
        TreeMap<String, String> headers = new TreeMap<>(
                String.CASE_INSENSITIVE_ORDER
        );

        headers.putAll(session.getHeaders());

        return forwardRequest(
                headers.get("X-Proxy-To"),
                session.getMethod().name(),
                session.getInputStream(),
                headers
        );
    }

    /**
     * Normalises the request path before the asset lookup. Separators become "/", any query string
     * is cut, and the root becomes index.html.
     */
    Response serveAsset(String uri) {
        uri = uri.trim().replace(File.separatorChar, '/');
        if (uri.indexOf('?') >= 0) {
            uri = uri.substring(0, uri.indexOf('?'));
        }

        // A one-character path such as "/", which is also what remains of "/?v=2", is served as
        // index.html.
        if (uri.length() == 1) {
            uri = "index.html";
        }

        if (uri.charAt(0) == '/') {
            uri = uri.substring(1);
        }

        String mime = getMimeTypeForFile(uri);

        AssetManager assets = context.getAssets();

        Response res;

        try {
            // The asset stream is handed to the response, which uses is.available() as the length.
            InputStream is = assets.open(toAssetPath(uri));

            res = newFixedLengthResponse(Response.Status.OK, mime, is, is.available());
        } catch (IOException e) {
            e.printStackTrace();
            res = FileServer.newFixedLengthResponse(
                    Response.Status.NOT_FOUND,
                    mimeTypes().get("txt"),
                    "ERROR: " + e.getMessage()
            );
        }
        return res;
    }

    /**
     * Proxies the request to the destinationUrl, following redirects, and returns the response.
     * The authorization, accept and content type headers and the data are passed on.
     *
     * @param destinationUrl URL where to forward the request
     * @param method             HTTP Method of the request
     * @param inputStream        the content of the request
     * @param headers            HTTP Headers of the request
     * @return the response of the destination
     * @throws IOException when forwarding the HTTP request fails.
     */
    public Response forwardRequest(
            String destinationUrl,
            String method,
            InputStream inputStream,
            Map<String, String> headers
    ) throws IOException {
        // Starts the redirect chain at count 0.
        return followRedirects(
                destinationUrl,
                method,
                inputStream,
                headers,
                0
        );
    }

    /**
     * Forwards a body given as a string. With X-Body-Encoding "base64" it is Base64-decoded;
     * otherwise it is sent as UTF-8 bytes. A null body becomes empty, and an empty byte stream
     * reports nothing available, so no body is written. The byte stream supports mark and reset,
     * so the body is resent on each redirect.
     */
    public Response forwardWithBody(String url, String method, String body, Map<String, String> headers)
            throws IOException {
        String bodyEncoding = headers.get("X-Body-Encoding");

        if (body == null) {
            body = "";
        }

        byte[] bodyBytes =
                bodyEncoding != null && bodyEncoding.equals("base64")
                        ? Base64.decode(body, Base64.DEFAULT)
                        : body.getBytes(StandardCharsets.UTF_8);

        return followRedirects(
                url,
                method,
                new ByteArrayInputStream(bodyBytes),
                headers,
                0
        );
    }

    /**
     * Routes by exact path match, so "/proxy/" or "/read-file/" falls through to the asset lookup.
     */
    @Override
    public Response serve(IHTTPSession session) {

        String uri = session.getUri();

        if ("/proxy".equals(uri)) {
            try {
                return proxyRequest(session);
            } catch (IOException | NanoHTTPD.ResponseException e) {
                return FileServer.newFixedLengthResponse(
                        Response.Status.NOT_FOUND,
                        mimeTypes().get("txt"),
                        "ERROR: " + e.getMessage()
                );
            }
        }

        if ("/read-file".equals(uri)) {
            TreeMap<String, String> headers = new TreeMap<>(
                    String.CASE_INSENSITIVE_ORDER
            );

            headers.putAll(session.getHeaders());
            String filePath = headers.get("X-File-Path");
            if (filePath != null) {
                // The path is resolved and then checked against the app folders before anything is
                // opened.
                File file = new File(resolvePath(filePath));
                try {
                    if (!isInsideAppFolders(file)) {
                        // A path outside the app folders raises the same exception type as a
                        // missing file, so both end in the same 500 reply below.
                        throw new FileNotFoundException(filePath);
                    }
                    InputStream inputStream = FileUtils
                            .openInputStream(file);

                    // Content is sent as raw bytes whatever the file type, with the length taken
                    // from available().
                    return newFixedLengthResponse(
                                    Response.Status.OK,
                                    "application/octet-stream",
                                    inputStream,
                                    inputStream.available()
                            );
                } catch (IOException e) {
                    return FileServer.newFixedLengthResponse(
                            Response.Status.INTERNAL_ERROR,
                            mimeTypes().get("txt"),
                            "ERROR: Filepath cannot be opened"
                    );
                }
            } else {
                // A request without X-File-Path gets 404.
                return FileServer.newFixedLengthResponse(
                        Response.Status.NOT_FOUND,
                        mimeTypes().get("txt"),
                        "ERROR: Filepath is null"
                );
            }
        }

        // Every other path is looked up in the bundled assets.
        return serveAsset(uri);
    }
}
