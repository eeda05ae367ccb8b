/*
 * Serves HTML files after rewriting them with jsoup. A script is prepended to the head that runs
 * the configured console code and starts eruda, and viewport meta tags can be removed first.
 * initialize must run before any file is served, because it builds the two script elements that
 * rewriteHtml inserts. The three flags choose which script is used and whether rewriting happens
 * at all. serveFile works on the rewritten bytes: it computes an ETag from the file on disk and
 * answers Range, If-Range and If-None-Match requests with 206, 416, 304 or a full 200 reply.
 */
package io.talnetor.editor;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.WebServerPlugin;

import io.files.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Objects;

import org.jsoup.Jsoup;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * {@link WebServerPlugin} plugin that injects eruda into served HTML files.
 */
public class ErudaInjector implements WebServerPlugin {
    /**
     * When true, the inserted script opens the eruda panel on page load; otherwise the entry
     * button is hidden.
     */
    boolean showOnLoad = false;
    /**
     * When true, meta tags named viewport are removed from an existing head.
     */
    boolean stripViewport = false;
    /**
     * Turns off script insertion, so files are served here only when viewport stripping is on.
     */
    boolean skipInjection = false;

    /**
     * Built once in initialize and shared by every rewritten page.
     */
    private Element hideScript;
    private Element showScript;

    /**
     * Parses the file as UTF-8, edits the head in place and serialises the whole document again.
     */
    private byte[] rewriteHtml(File file) throws IOException {
        Document document = Jsoup.parse(file, "UTF-8");
        Element head = document.head();
        // Viewport stripping happens only on the else branch, so a newly created head is never
        // searched.
        if (head == null) {
            // Create a new head element so eruda can be injected.
            head = document.appendElement("head");
        } else if (stripViewport) {
            for (Element meta : head.getElementsByAttributeValue("name", "viewport")) {
                // Only meta elements are removed, not other tags that carry name="viewport".
                if (Objects.equals(meta.tagName(), "meta")) {
                    meta.remove();
                }
            }
        }

        if (!skipInjection) {
            // Prepending puts eruda ahead of the page's own head scripts, so it is set up before
            // they run.
            head.prependChild(showOnLoad ? showScript : hideScript);
        }

        // The returned bytes, not the file on disk, define every length and offset in serveFile.
        return document.toString().getBytes();
    }

    @Override
    public boolean canServeUri(String uri, File file) {
        // Takes the file only when there is something to change and the URI's extension is html,
        // compared case-insensitively; htm is not matched.
        return (!skipInjection || stripViewport) &&
                "html".equalsIgnoreCase(FileUtils.getExtension(uri));
    }

    @Override
    public Response serveFile(
            String uri,
            Map<String, String> headers,
            IHTTPSession session,
            File file,
            String mime
    ) {
        Response res;
        try {
            // The ETag hashes the path, modification time and size of the file on disk, e.g.
            // "/w/a.html" + "1700" + "512", and prints the hash in hex.
            String etag = Integer.toHexString(
                    (file.getAbsolutePath() +
                            file.lastModified() + "" +
                            file.length()
                    ).hashCode()
            );
            String pread = headers.get("range");
            long startFrom = 0;
            long endAt = -1;
            boolean sendContent = true;
            // Parses "bytes=start-end", where "bytes=100-199" gives 100 and 199. "bytes=100-"
            // keeps start 100 and end -1, because the empty end fails to parse after start was
            // set. A suffix form such as "bytes=-500" has its minus at 0 and leaves 0 and -1.
            if (pread != null) {
                if (pread.startsWith("bytes=")) {
                    pread = pread.substring("bytes=".length());
                    int minus = pread.indexOf('-');
                    try {
                        if (minus > 0) {
                            startFrom = Long.parseLong(pread.substring(0, minus));
                            endAt = Long.parseLong(pread.substring(minus + 1));
                        }
                    } catch (NumberFormatException ignored) {}
                }
            }
            String ifRange = headers.get("if-range");
            // If-Range must be absent or equal to the ETag for a range to be honoured. An
            // If-None-Match of "*" or the ETag suppresses the body.
            boolean headerIfRangeMissingOrMatching = (ifRange == null || etag.equals(ifRange));
            String ifNoneMatch = headers.get("if-none-match");
            sendContent = !(ifNoneMatch != null && ("*".equals(ifNoneMatch) ||
                    ifNoneMatch.equals(etag)));

            // The file is rewritten before any branch is chosen, even for replies that send no
            // body.
            byte[] rewrittenBytes = rewriteHtml(file);
            long fileLen = rewrittenBytes.length;
            long dataLen = fileLen;
            InputStream fis;

            // A range is used only if its start lies inside the rewritten length.
            if (headerIfRangeMissingOrMatching && pread != null && startFrom >= 0 && startFrom < fileLen) {
                // range request
                if (!sendContent) {
                    res = FileServer.newFixedLengthResponse(Response.Status.NOT_MODIFIED, mime, "");
                } else {
                    // An open or oversized end is clamped to the last byte. With 1000 bytes,
                    // "bytes=900-5000" becomes 900-999, giving dataLen 100 and Content-Range
                    // "bytes 900-999/1000".
                    if (endAt < 0 || endAt >= fileLen) {
                        endAt = fileLen - 1;
                    }
                    dataLen = endAt - startFrom + 1;
                    // An end below the start would give a negative length, so the length is
                    // floored at 0.
                    if (dataLen < 0) {
                        dataLen = 0;
                    }

                    fis = new ByteArrayInputStream(rewrittenBytes);
                    // The stream is skipped to the start, and the fixed length then stops it after
                    // dataLen bytes.
                    fis.skip(startFrom);

                    res = NanoHTTPD.newFixedLengthResponse(
                            Response.Status.PARTIAL_CONTENT,
                            mime,
                            fis,
                            dataLen
                    );
                    res.addHeader("Accept-Ranges", "bytes");
                    res.addHeader("Content-Length", "" + dataLen);
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" +
                            endAt + "/" + fileLen);
                }
                res.addHeader("ETag", etag);
            } else {
                if (headerIfRangeMissingOrMatching && pread != null
                        && startFrom >= fileLen) {
                    // return the size of the file
                    // 4xx responses are not trumped by if-none-match
                    res = FileServer
                            .newFixedLengthResponse(
                                    Response.Status.RANGE_NOT_SATISFIABLE,
                                    "text/plain",
                                    ""
                            );
                    res.addHeader("Content-Range", "bytes */" + fileLen);
                    res.addHeader("ETag", etag);
                } else if (pread == null && !sendContent) {
                    // full-file-fetch request
                    // 304: file not modified, if-none-match had the same hash
                    res = FileServer
                            .newFixedLengthResponse(
                                    Response.Status.NOT_MODIFIED,
                                    mime,
                                    ""
                            );
                    res.addHeader("ETag", etag);

                } else if (!headerIfRangeMissingOrMatching && !sendContent) {
                    // range request that doesn't match current etag
                    // 304: file not modified, if-none-match had the same hash
                    res = FileServer
                            .newFixedLengthResponse(
                                    Response.Status.NOT_MODIFIED,
                                    mime,
                                    ""
                            );
                    res.addHeader("ETag", etag);
                } else {
                    // Default
                    // return a 200 OK full-file-fetch
                    res = NanoHTTPD
                            .newFixedLengthResponse(
                                    Response.Status.OK,
                                    mime,
                                    new ByteArrayInputStream(rewrittenBytes),
                                    rewrittenBytes.length
                            );
                    // The full reply still advertises range support, and dataLen equals the full
                    // rewritten length here.
                    res.addHeader("Accept-Ranges", "bytes");
                    res.addHeader("Content-Length", "" + dataLen);
                    res.addHeader("ETag", etag);
                }
            }
        } catch (IOException ioe) {
            ioe.getMessage();
            // Errors while reading or parsing the file are answered with 403 rather than 500.
            res = NanoHTTPD
                    .newFixedLengthResponse(
                            Response.Status.FORBIDDEN,
                            "text/plain",
                            "FORBIDDEN: Reading file failed."
                    );
        }

        return res;
    }

    @Override
    public void initialize(Map<String, String> conf) {
        String consoleCode = conf.get("consoleCode") +
                "\n;eruda.init({tool:['console','elements','network','resources']});eruda.get().config.set('displaySize', 50);window.addEventListener('message', function (e) {if (e.origin.startsWith('http://localhost')) {if (e.data === 'eruda-open') { eruda.show() && eruda.get('entryBtn').show(); }else if (e.data === 'eruda-close') { eruda.hide() && eruda.get('entryBtn').hide(); }}});";

        // The hide variant also hides the floating entry button right after init.
        String hideConsoleCode = consoleCode + "eruda.get('entryBtn').hide();";
        // The show variant opens the panel once the window load event fires.
        String showConsoleCode = consoleCode +
                "window.addEventListener('load',function() {eruda.show();});";

        // DataNode keeps the script text unescaped when jsoup serialises the document.
        hideScript = new Element("script")
                .attr("type", "text/javascript")
                .attr("charset", "UTF-8")
                .appendChild(new DataNode(hideConsoleCode));

        showScript = new Element("script")
                .attr("type", "text/javascript")
                .attr("charset", "UTF-8")
                .appendChild(new DataNode(showConsoleCode));
    }
}
