package io.talnetor.editor;

import f2.a_2;

import i2.j_2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Objects;

import o2.c_2;

import r1.E_2;

/**
 * {@link E_2} plugin that injects eruda into served HTML files.
 */
public class ErudaInjector implements E_2 {
    boolean showOnLoad = false;
    boolean stripViewport = false;
    boolean skipInjection = false;

    private j_2 hideScript;
    private j_2 showScript;

    private byte[] rewriteHtml(File file) throws IOException {
        i2.f_2 document = a_2.a(file, "UTF-8");
        j_2 head = document.Z0();
        if (head == null) {
            // Create a new head element so eruda can be injected.
            head = document.E0("head");
        } else if (stripViewport) {
            for (j_2 meta : (Iterable<j_2>) head.o0("name", "viewport")) {
                if (Objects.equals(meta.O0(), "meta")) {
                    meta.J();
                }
            }
        }

        if (!skipInjection) {
            head.D0(showOnLoad ? showScript : hideScript);
        }

        return document.toString().getBytes();
    }

    @Override
    public boolean a(String uri, File file) {
        return (!skipInjection || stripViewport) &&
                "html".equalsIgnoreCase(q1.d_2.g(uri));
    }

    @Override
    public c_2 b(
            String uri,
            Map<String, String> headers,
            l2.c_2 session,
            File file,
            String mime
    ) {
        c_2 res;
        try {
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
            boolean headerIfRangeMissingOrMatching = (ifRange == null || etag.equals(ifRange));
            String ifNoneMatch = headers.get("if-none-match");
            sendContent = !(ifNoneMatch != null && ("*".equals(ifNoneMatch) ||
                    ifNoneMatch.equals(etag)));

            byte[] rewrittenBytes = rewriteHtml(file);
            long fileLen = rewrittenBytes.length;
            long dataLen = fileLen;
            InputStream fis;

            if (headerIfRangeMissingOrMatching && pread != null && startFrom >= 0 && startFrom < fileLen) {
                // range request
                if (!sendContent) {
                    res = l_2.M(o2.d_2.NOT_MODIFIED, mime, "");
                } else {
                    if (endAt < 0) {
                        endAt = fileLen - 1;
                    }
                    dataLen = endAt - startFrom + 1;
                    if (dataLen < 0) {
                        dataLen = 0;
                    }

                    fis = new ByteArrayInputStream(rewrittenBytes);
                    fis.skip(startFrom);

                    res = c_2.r(
                            o2.d_2.PARTIAL_CONTENT,
                            mime,
                            fis,
                            dataLen
                    );
                    res.f("Accept-Ranges", "bytes");
                    res.f("Content-Length", "" + dataLen);
                    res.f("Content-Range", "bytes " + startFrom + "-" +
                            endAt + "/" + fileLen);
                }
                res.f("ETag", etag);
            } else {
                if (headerIfRangeMissingOrMatching && pread != null
                        && startFrom >= fileLen) {
                    // return the size of the file
                    // 4xx responses are not trumped by if-none-match
                    res = l_2
                            .M(
                                    o2.d_2.RANGE_NOT_SATISFIABLE,
                                    "text/plain",
                                    ""
                            );
                    res.f("Content-Range", "bytes */" + fileLen);
                    res.f("ETag", etag);
                } else if (pread == null && !sendContent) {
                    // full-file-fetch request
                    // 304: file not modified, if-none-match had the same hash
                    res = l_2
                            .M(
                                    o2.d_2.NOT_MODIFIED,
                                    mime,
                                    ""
                            );
                    res.f("ETag", etag);

                } else if (!headerIfRangeMissingOrMatching && !sendContent) {
                    // range request that doesn't match current etag
                    // 304: file not modified, if-none-match had the same hash
                    res = l_2
                            .M(
                                    o2.d_2.NOT_MODIFIED,
                                    mime,
                                    ""
                            );
                    res.f("ETag", etag);
                } else {
                    // Default
                    // return a 200 OK full-file-fetch
                    res = c_2
                            .u(
                                    o2.d_2.OK,
                                    mime,
                                    rewrittenBytes
                            );
                    res.f("Accept-Ranges", "bytes");
                    res.f("Content-Length", "" + dataLen);
                    res.f("ETag", etag);
                }
            }
        } catch (IOException ioe) {
            ioe.getMessage();
            res = c_2
                    .s(
                            o2.d_2.FORBIDDEN,
                            "text/plain",
                            "FORBIDDEN: Reading file failed."
                    );
        }

        return res;
    }

    @Override
    public void c(Map<String, String> conf) {
        String consoleCode = conf.get("consoleCode") +
                "\n;eruda.init({tool:['console','elements','network','resources']});eruda.get().config.set('displaySize', 50);window.addEventListener('message', function (e) {if (e.origin.startsWith('http://localhost')) {if (e.data === 'eruda-open') { eruda.show() && eruda.get('entryBtn').show(); }else if (e.data === 'eruda-close') { eruda.hide() && eruda.get('entryBtn').hide(); }}});";

        String hideConsoleCode = consoleCode + "eruda.get('entryBtn').hide();";
        String showConsoleCode = consoleCode +
                "window.addEventListener('load',function() {eruda.show();});";

        hideScript = new j_2("script")
                .e0("type", "text/javascript")
                .e0("charset", "UTF-8")
                .Z(new i2.e_2(hideConsoleCode));

        showScript = new j_2("script")
                .e0("type", "text/javascript")
                .e0("charset", "UTF-8")
                .Z(new i2.e_2(showConsoleCode));
    }
}
