/*
 * Base for the editor's Robolectric tests. Before each test it signs out, clears the recorded
 * scripts and provider display names, and registers the in-process documents provider under
 * authority "docs". It then launches EditorActivity with a launcher intent and keeps the activity,
 * its WebView and the object the page reaches as "Android". The WebView shadow appends every
 * evaluated script to one static list, which ranScripts drains after running queued main-looper
 * tasks, so each check sees only scripts run since the previous drain. fetch sends real HTTP
 * requests to the servers the activity starts, and document writes files that the provider serves
 * back under content URIs.
 */
package io.talnetor.editor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts EditorActivity as the launcher does and hands the tests the page's side of it: the
 * Android bridge, the scripts the activity runs in the WebView, and HTTP to its servers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EditorHarness.ScriptRecorder.class)
public abstract class EditorHarness {

    /**
     * Static because the shadow, a static nested class, has no way to reach harness instance
     * fields. Emptied in launchEditor and by each ranScripts call.
     */
    static final List<String> scripts = new ArrayList<>();

    ActivityController<EditorActivity> controller;
    EditorActivity activity;
    WebAppInterface bridge;
    CustomWebView webView;
    /**
     * Canonical form of the activity's files folder, so symlinks in it are resolved before tests
     * compare it with paths the bridge reports.
     */
    File files;

    @Before
    public void launchEditor() throws IOException {
        // Signing out first keeps a user from an earlier test out of this one; the launch test
        // expects the sign-in listener to report null.
        FirebaseAuth.getInstance().signOut();
        scripts.clear();
        Documents.displayNames.clear();
        Robolectric.setupContentProvider(Documents.class, "docs");
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        files = activity.getFilesDir().getCanonicalFile();
    }

    @After
    public void closeEditor() {
        controller.pause().stop().destroy();
    }

    /**
     * Replaces any running activity: the old one goes through pause, stop and destroy first, so at
     * most one editor is live. setup runs create through resume. The bridge is looked up by the
     * name "Android", and idle runs whatever the launch posted to the main looper before the test
     * inspects anything.
     */
    void launch(Intent intent) {
        if (controller != null) {
            controller.pause().stop().destroy();
        }

        controller = Robolectric.buildActivity(EditorActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.main_web_view);
        bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
        idle();
    }

    /**
     * Robolectric's paused main looper runs posted tasks only when asked; this runs every task
     * that is due.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The scripts run in the editor page since the last call. */
    static List<String> ranScripts() {
        // Idling first pulls in scripts that were posted but had not yet run.
        idle();
        List<String> ran = new ArrayList<>(scripts);
        scripts.clear();
        return ran;
    }

    /**
     * This call also drains the list, so checking the same fragment twice gives false the second
     * time unless the script ran again.
     */
    static boolean ran(String fragment) {
        return ranScripts().stream().anyMatch(script -> script.contains(fragment));
    }

    String loadedUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** A file of the documents provider "docs", as content://docs/NAME. */
    static Uri document(String name, String text) throws IOException {
        // Writes the text as UTF-8 into the provider's root, replacing any file of that name. The
        // name goes into the URI unencoded, so "my notes.txt" keeps its space.
        File file = new File(Documents.root(), name);
        java.nio.file.Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return Uri.parse("content://docs/" + name);
    }

    /**
     * A non-null body is written as UTF-8 and turns on output mode. Errors at connect time
     * propagate as IOException.
     */
    static Response fetch(String url, String method, Map<String, String> headers, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        headers.forEach(connection::setRequestProperty);

        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }

        int code = connection.getResponseCode();
        // getInputStream throws for statuses of 400 and above, so those are read from the error
        // stream instead. That stream can be null, which gives an empty body.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return new Response(code, text, connection.getHeaderFields());
    }

    static Response get(String url) throws IOException {
        return fetch(url, "GET", Map.of(), null);
    }

    static final class Response {
        final int code;
        final String body;
        final Map<String, List<String>> headers;

        Response(int code, String body, Map<String, List<String>> headers) {
            this.code = code;
            this.body = body;
            this.headers = headers;
        }

        /**
         * First value of the header, or null when the map has no entry under exactly this key.
         */
        String header(String name) {
            List<String> values = headers.get(name);
            return values == null ? null : values.get(0);
        }
    }

    /** Keeps every script that a WebView runs, in order. */
    @Implements(WebView.class)
    public static class ScriptRecorder extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Recorded before delegating, so the base shadow still tracks the last script and its
            // callback; the back-key test answers through that callback.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** A document provider on this device: its files, with their display names and sizes. */
    public static class Documents extends ContentProvider {
        /** Display names that differ from the file's own. */
        static final Map<String, String> displayNames = new java.util.HashMap<>();

        /**
         * Folder in the app cache holding the provider's files. It is created on every call, so
         * the test and the provider can each use it first.
         */
        static File root() {
            File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "docs");
            root.mkdirs();
            return root;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Uses the caller's projection, or display name plus size when it is null. A column
            // named SIZE gets the file length, and every other column gets the display name. A
            // missing file yields an empty cursor rather than an error.
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection
                    : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            File file = new File(root(), uri.getLastPathSegment());

            if (file.exists()) {
                Object[] row = new Object[cursor.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = OpenableColumns.SIZE.equals(cursor.getColumnName(i)) ? (Object) file.length()
                            : displayNames.getOrDefault(file.getName(), file.getName());
                }
                cursor.addRow(row);
            }

            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(root(), uri.getLastPathSegment());
            // As file providers do, "w" truncates.
            if (mode.equals("w") || mode.contains("t")) {
                file.delete();
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports text/plain, whatever the file holds.
            return "text/plain";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // insert, delete and update change nothing here and return null or 0.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
