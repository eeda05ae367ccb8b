/*
 * Tests of the editor's local servers, reached through loadedUrl. They cover the static server for
 * the app's assets and files folder with its /read-file endpoint, the /proxy endpoint over real
 * HTTP, and the WebView client's interception of requests to the proxy and asset hosts. A JDK
 * HttpServer started before each test is the proxy's target, and intercept builds a
 * WebResourceRequest to call shouldInterceptRequest directly.
 */
package io.talnetor.editor;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AssetServerTest extends EditorHarness {

    private HttpServer target;
    private String targetUrl;

    /** The proxy's target: echoes method, headers and body; /moved redirects to /echo. */
    @Before
    public void startTarget() throws Exception {
        // Port 0 lets the system pick a free port, which is read back after start into targetUrl.
        // The lambdas read targetUrl only when a request arrives, so /moved can use it even though
        // it is set after the contexts are created.
        target = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        target.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The answer is the method, Authorization, Content-Type and body joined by "|", with
            // "null" for an absent header, so a single string shows what the proxy forwarded.
            byte[] answer = (exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("Authorization")
                    + "|" + exchange.getRequestHeaders().getFirst("Content-Type") + "|" + body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        target.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", targetUrl + "/echo");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        target.createContext("/teapot", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        target.start();
        targetUrl = "http://localhost:" + target.getAddress().getPort();
    }

    @After
    public void stopTarget() {
        target.stop(0);
    }

    @Test
    public void servesAssetsAndFilesOfTheFilesFolder() throws Exception {
        String server = loadedUrl();
        // The root and index.html with a query string must serve the same page, so the query does
        // not affect which file is chosen.
        assertTrue(get(server + "/").body.contains("<h1>Talnetor Editor</h1>"));
        assertTrue(get(server + "/index.html?x=1").body.contains("<h1>Talnetor Editor</h1>"));

        Response missing = get(server + "/nothing.js");
        assertEquals(404, missing.code);
        assertTrue(missing.body.startsWith("ERROR: "));

        Files.write(new File(files, "notes.txt").toPath(), "my notes".getBytes(StandardCharsets.UTF_8));
        // A leading ~ stands for the files folder, and an absolute path inside that folder reads
        // the same file.
        assertEquals("my notes", fetch(server + "/read-file", "GET", Map.of("X-File-Path", "~/notes.txt"), null).body);

        assertEquals("my notes", fetch(server + "/read-file", "GET",
                Map.of("X-File-Path", new File(files, "notes.txt").getPath()), null).body);

        // Files outside the app's folders are not served, by absolute path or by "..".
        Files.write(new File(files.getParentFile(), "private.txt").toPath(), "private".getBytes(StandardCharsets.UTF_8));
        assertEquals(500, fetch(server + "/read-file", "GET",
                Map.of("X-File-Path", new File(files.getParentFile(), "private.txt").getPath()), null).code);
        assertEquals(500, fetch(server + "/read-file", "GET", Map.of("X-File-Path", "~/../private.txt"), null).code);

        // A path inside the folder that does not exist gives 500 with the open error, while a
        // request with no X-File-Path header at all gives 404.
        Response noFile = fetch(server + "/read-file", "GET", Map.of("X-File-Path", "~/none.txt"), null);
        assertEquals(500, noFile.code);
        assertEquals("ERROR: Filepath cannot be opened", noFile.body);

        Response noPath = get(server + "/read-file");
        assertEquals(404, noPath.code);
        assertEquals("ERROR: Filepath is null", noPath.body);
    }

    @Test
    public void proxyForwardsBodyAndHeadersAndFollowsRedirects() throws Exception {
        Response echoed = fetch(loadedUrl() + "/proxy", "POST",
                Map.of("X-Proxy-To", targetUrl + "/echo", "Authorization", "Bearer t", "Content-Type", "application/json"), "{\"a\":1}");

        assertEquals(200, echoed.code);
        // The echo shows that the method, Authorization, Content-Type and the JSON body all
        // reached the target unchanged.
        assertEquals("POST|Bearer t|application/json|{\"a\":1}", echoed.body);

        Response redirected = fetch(loadedUrl() + "/proxy", "GET", Map.of("X-Proxy-To", targetUrl + "/moved"), null);
        // The proxy follows the 302 to /echo, so the echo's answer comes back instead of the
        // redirect.
        assertEquals("GET|null|null|", redirected.body);

        Response failed = fetch(loadedUrl() + "/proxy", "GET", Map.of("X-Proxy-To", targetUrl + "/teapot"), null);
        // A status from the target other than 200 is passed through, here 404.
        assertEquals(404, failed.code);
    }

    @Test
    public void webViewRequestsToTheProxyAndAssetHostsAreAnswered() throws Exception {
        // A CORS preflight to the proxy host is answered by the client itself, with 200 and the
        // allowed headers, with no target involved.
        WebResourceResponse options = intercept("http://localhost:19991/proxy", "OPTIONS", Map.of());
        assertEquals(200, options.getStatusCode());
        assertEquals("authorization,*", options.getResponseHeaders().get("Access-Control-Allow-Headers"));

        // Inside the WebView the body travels in the X-Request-Body header, in base64 as
        // X-Body-Encoding says. The decoded body reaches the target, as the echoed hi shows, and
        // the reply's "text/plain; charset=utf-8" is split into MIME type and encoding.
        WebResourceResponse proxied = intercept("http://localhost:19991/proxy", "PUT", Map.of(
                "X-Proxy-To", targetUrl + "/echo", "X-Request-Body", "aGk=", "X-Body-Encoding", "base64", "Content-Type", "text/plain"));
        assertEquals(200, proxied.getStatusCode());
        assertEquals("PUT|null|text/plain|hi", new String(proxied.getData().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("text/plain", proxied.getMimeType());
        assertEquals("utf-8", proxied.getEncoding());

        WebResourceResponse asset = intercept("http://localhost:19992/index.html", "GET", Map.of());
        assertEquals("text/html", asset.getMimeType());
        assertTrue(new String(asset.getData().readAllBytes(), StandardCharsets.UTF_8).contains("Talnetor Editor"));

        // A missing asset gives a 404 response object rather than null.
        assertEquals(404, intercept("http://localhost:19992/missing.css", "GET", Map.of()).getStatusCode());
    }

    /**
     * Builds a request with only the URL, method and headers set, marked as a subframe request
     * with no redirect or gesture, and hands it to the WebViewClient registered on the shadowed
     * WebView.
     */
    private WebResourceResponse intercept(String url, String method, Map<String, String> headers) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return method;
            }

            public Map<String, String> getRequestHeaders() {
                return headers;
            }
        };

        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
    }
}
