package io.talnetor.editor;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import o2.c_2;

public class AssetServer extends l_2 {

    private final Context context;
    private final String filesRoot;

    AssetServer(int port, Context context, boolean verboseLoggingEnabled) {
        super("localhost", port, Collections.emptyList(), verboseLoggingEnabled);
        this.context = context;
        String root = context.getFilesDir().getAbsolutePath();
        this.filesRoot = root.endsWith("/") ? root : root + "/";
    }

    private c_2 sendRequest(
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
            q1.d_2.b(data, out, contentLength);
            out.close();
        }


        conn.connect();

        int code = conn.getResponseCode();
        String mimeType = conn.getHeaderField("Content-Type");
        o2.d_2 status = o2.d_2.b(code);

        c_2 response;
        if (code == 200) {
            response = c_2.p(status, mimeType, conn
                    .getInputStream());
        } else {
            response = c_2.q(conn.getResponseMessage());
            response.E(status);
            response.f("Content-Type", mimeType);
        }

        response.f("Connection", "close");
        response.f("Expires", "-1");

        response.f("Pragma", conn.getHeaderField("Pragma"));
        response.f("Vary", conn.getHeaderField("Vary"));
        response.f("Cache-Control", conn.getHeaderField("Cache-Control"));

        if (code == 301 || code == 302 || code == 307) {
            response.f("Location", conn.getHeaderField("Location"));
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
    private c_2 followRedirects(
            String destination,
            String method,
            InputStream data,
            Map<String, String> headers,
            int redirectCount
    ) throws IOException {
        c_2 response = sendRequest(destination, method, data, headers);

        o2.b_2 status = response.k();
        if (
                status == o2.d_2.REDIRECT ||
                        status == o2.d_2.TEMPORARY_REDIRECT ||
                        status == o2.d_2.FOUND
        ) {
            String location = response.i("Location");
            if (
                    location != null &&
                            !location.isEmpty() &&
                            redirectCount < 5
            ) {
                response = followRedirects(
                        location,
                        method,
                        data,
                        headers,
                        redirectCount + 1
                );
            } else {
                response.E(o2.d_2.NOT_IMPLEMENTED); // Missing location or too many redirects
            }
        }

        return response;
    }

    private String resolvePath(String filePath) {
        if (filePath.equals("~")) {
            return filesRoot;
        } else if (filePath.startsWith("~/")) {
            return filesRoot + filePath.substring(2);
        }
        return filePath;
    }

    private static String toAssetPath(String uri) {
        if (uri.endsWith("/")) {
            uri += "index.html";
        }
        return uri.startsWith("/") ? uri.substring(1) : uri;
    }

    private c_2 proxyRequest(l2.c_2 session) throws IOException, l2.d_2.b_2 {
        TreeMap<String, String> headers = new TreeMap<>(
                String.CASE_INSENSITIVE_ORDER
        );

        headers.putAll(session.a());

        return forwardRequest(
                headers.get("X-Proxy-To"),
                session.c().name(),
                session.getInputStream(),
                headers
        );
    }

    c_2 serveAsset(String uri) {
        uri = uri.trim().replace(File.separatorChar, '/');
        if (uri.indexOf('?') >= 0) {
            uri = uri.substring(0, uri.indexOf('?'));
        }

        if (uri.length() == 1) {
            uri = "index.html";
        }

        if (uri.charAt(0) == '/') {
            uri = uri.substring(1);
        }

        String mime = l2.d_2.d(uri);

        AssetManager assets = context.getAssets();

        c_2 res;

        try {
            InputStream is = assets.open(toAssetPath(uri));

            res = c_2
                    .r(o2.d_2.OK, mime, is, is.available());
        } catch (IOException e) {
            e.printStackTrace();
            res = l_2.M(
                    o2.d_2.NOT_FOUND,
                    (String) l2.d_2.n.get("txt"),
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
    public c_2 forwardRequest(
            String destinationUrl,
            String method,
            InputStream inputStream,
            Map<String, String> headers
    ) throws IOException {
        return followRedirects(
                destinationUrl,
                method,
                inputStream,
                headers,
                0
        );
    }

    public c_2 forwardWithBody(String url, String method, String body, Map<String, String> headers)
            throws IOException {
        String bodyEncoding = headers.get("X-Body-Encoding");

        if (body == null) {
            body = "";
        }

        byte[] bodyBytes =
                bodyEncoding != null && bodyEncoding.equals("base64")
                        ? Base64.decode(body, 0)
                        : body.getBytes(StandardCharsets.UTF_8);

        return followRedirects(
                url,
                method,
                new ByteArrayInputStream(bodyBytes),
                headers,
                0
        );
    }

    @Override
    public c_2 h(l2.c_2 session) {

        String uri = session.b();

        if ("/proxy".equals(uri)) {
            try {
                return proxyRequest(session);
            } catch (IOException | l2.d_2.b_2 e) {
                return l_2.M(
                        o2.d_2.NOT_FOUND,
                        (String) l2.d_2.n.get("txt"),
                        "ERROR: " + e.getMessage()
                );
            }
        }

        if ("/read-file".equals(uri)) {
            TreeMap<String, String> headers = new TreeMap<>(
                    String.CASE_INSENSITIVE_ORDER
            );

            headers.putAll(session.a());
            String filePath = headers.get("X-File-Path");
            if (filePath != null) {
                File file = new File(resolvePath(filePath));
                try {
                    InputStream inputStream = q1.d_2
                            .k(file);

                    return c_2
                            .r(
                                    o2.d_2.OK,
                                    "application/octet-stream",
                                    inputStream,
                                    inputStream.available()
                            );
                } catch (IOException e) {
                    return l_2.M(
                            o2.d_2.INTERNAL_ERROR,
                            (String) l2.d_2.n.get("txt"),
                            "ERROR: Filepath cannot be opened"
                    );
                }
            } else {
                return l_2.M(
                        o2.d_2.NOT_FOUND,
                        (String) l2.d_2.n.get("txt"),
                        "ERROR: Filepath is null"
                );
            }
        }

        return serveAsset(uri);
    }
}
