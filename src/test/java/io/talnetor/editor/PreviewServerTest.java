/*
 * Exercises the editor's built-in preview server against a small site written under the files
 * folder before each test. The first test checks that setServerDir with a "~/" path serves that
 * folder on the primary port, that HTML pages get the eruda console injected, and that a second
 * folder can be served on the secondary port. The legacy console mode is expected to serve pages
 * byte for byte. The last test checks conditional and ranged GETs. The @After step resets the
 * console mode and the static showOnLoad flag so that no test leaks them into the next.
 */
package io.talnetor.editor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PreviewServerTest extends EditorHarness {

    /**
     * The head and title let the tests see that injection keeps the original markup, and the
     * legacy test compares a whole body to this string; its first six bytes, "<html>", are what
     * the 0-5 range expects.
     */
    private static final String PAGE = "<html><head><meta name=\"viewport\" content=\"x\"><title>Demo</title></head><body>hi</body></html>";

    @Before
    public void writeSite() throws Exception {
        // Files.write does not create parent folders, so the folder must exist before both writes.
        new File(files, "site").mkdirs();
        Files.write(new File(files, "site/index.html").toPath(), PAGE.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(files, "site/app.js").toPath(), "let a = 1;".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void leaveLegacyMode() {
        bridge.setConsoleMode("modern");
        // consoleSink is reached through the class, so this flag is shared by every test and must
        // be cleared here.
        EditorActivity.consoleSink.showOnLoad = false;
    }

    @Test
    public void servesAProjectFolderWithTheConsoleInItsPages() throws Exception {
        // "~/site" resolves against the files folder, where writeSite put the pages; success comes
        // back as an empty JSON object.
        assertEquals("{}", bridge.setServerDir("~/site"));
        String url = bridge.getUrlFor("index.html");
        assertEquals("http://localhost:" + EditorActivity.primaryPort + "/index.html", url);

        Response page = get(url);
        assertEquals(200, page.code);
        // Both the console's init call and the hiding of its floating entry button must appear in
        // the served HTML.
        assertTrue(page.body.contains("eruda.init("));
        assertTrue(page.body.contains("eruda.get('entryBtn').hide();"));
        assertTrue(page.body.contains("<title>Demo</title>"));
        // A script is returned unchanged; only HTML gets the console.
        assertEquals("let a = 1;", get(bridge.getUrlFor("app.js")).body);

        // With the console on, the page opens it once loaded.
        EditorActivity.consoleSink.showOnLoad = true;
        // The flag is read when a page is served, so the same URL is fetched again after setting
        // it.
        assertTrue(get(url).body.contains("eruda.show();"));

        // The secondary server serves another folder of the files folder.
        String preview = bridge.initPreviewServer("site");
        assertEquals("http://localhost:" + EditorActivity.secondaryPort, preview);
        assertTrue(get(preview + "/index.html").body.contains("eruda.init("));
    }

    @Test
    public void legacyConsoleModeServesPagesAsTheyAre() throws Exception {
        bridge.setServerDir("~/site");
        bridge.setConsoleMode("Legacy");

        // In legacy mode the WebView's own debug console is switched on instead, and the page must
        // equal PAGE exactly.
        assertTrue(WebViewActivity.debugConsoleEnabled);
        assertEquals(PAGE, get(bridge.getUrlFor("index.html")).body);
    }

    @Test
    public void answersEtagsAndByteRanges() throws Exception {
        bridge.setServerDir("~/site");
        String url = bridge.getUrlFor("index.html");
        Response full = get(url);
        // The tag from the full response is sent back to test the conditional GET.
        String etag = full.header("ETag");

        // A matching If-None-Match must answer 304 Not Modified.
        assertEquals(304, fetch(url, "GET", Map.of("If-None-Match", etag), null).code);

        // The range end is inclusive: bytes 0 to 5 are six bytes, "<html>". The total after the
        // slash is the body's UTF-8 byte length.
        Response part = fetch(url, "GET", Map.of("Range", "bytes=0-5"), null);
        assertEquals(206, part.code);
        assertEquals("<html>", part.body);
        assertEquals("bytes 0-5/" + full.body.getBytes(StandardCharsets.UTF_8).length, part.header("Content-Range"));

        // A start past the end cannot be met: 416, with "*" in place of a range.
        Response beyond = fetch(url, "GET", Map.of("Range", "bytes=999999-"), null);
        assertEquals(416, beyond.code);
        assertEquals("bytes */" + full.body.getBytes(StandardCharsets.UTF_8).length, beyond.header("Content-Range"));

        // A tag that does not match gets the full page, not an empty 304.
        assertFalse(fetch(url, "GET", Map.of("If-None-Match", "other"), null).body.isEmpty());
    }
}
