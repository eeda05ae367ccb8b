/*
 * Tests of the bridge's document handling: reading and writing content URIs in several encodings,
 * a file opened at launch that waits for storage permission, importing picked documents into a
 * folder under ~, the page's file input through the WebChromeClient, and exporting by share or
 * into Downloads. The harness's document method provides the content URIs, whose files under
 * Documents.root documentBytes reads raw; read reads a file of the files folder as UTF-8.
 */
package io.talnetor.editor;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

public class DocumentsTest extends EditorHarness {

    /**
     * Passed with request code 200 when the tests answer the activity's storage permission
     * request.
     */
    private static final String[] READ = {android.Manifest.permission.READ_EXTERNAL_STORAGE};

    private static byte[] documentBytes(String name) throws Exception {
        return Files.readAllBytes(new File(Documents.root(), name).toPath());
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(files, path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void readsAndWritesExternalDocuments() throws Exception {
        Uri doc = document("ext.txt", "line one\r\nline two");
        // Reading turns CRLF into LF and ends the text with a newline; an unknown document gives
        // status 100 in the JSON rather than an exception.
        assertEquals("line one\nline two\n", new JSONObject(bridge.readExternal(doc.toString())).getString("contents"));
        assertEquals(100, new JSONObject(bridge.readExternal("content://docs/none.txt")).getInt("status"));

        // The last argument adds a byte order mark: for utf8 it is EF BB BF before the UTF-8 of
        // "añ", where ñ takes C3 B1.
        assertEquals("{}", bridge.writeExternal(doc.toString(), "añ", "utf8", true));
        assertArrayEquals(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'a', (byte) 0xC3, (byte) 0xB1}, documentBytes("ext.txt"));
        bridge.writeExternal(doc.toString(), "añ", "utf8", false);
        assertArrayEquals(new byte[]{'a', (byte) 0xC3, (byte) 0xB1}, documentBytes("ext.txt"));
        // utf16be gets its FE FF mark even with the flag off, while latin1 gets none even with it
        // on, writing ñ as the single byte F1.
        bridge.writeExternal(doc.toString(), "a", "utf16be", false);
        assertArrayEquals(new byte[]{(byte) 0xFE, (byte) 0xFF, 0, 'a'}, documentBytes("ext.txt"));
        bridge.writeExternal(doc.toString(), "ñ", "latin1", true);
        assertArrayEquals(new byte[]{(byte) 0xF1}, documentBytes("ext.txt"));
        // With base64 the text is decoded and its bytes are written as they are: AAE= gives 00 01.
        bridge.writeExternal(doc.toString(), "AAE=", "base64", false);
        assertArrayEquals(new byte[]{0, 1}, documentBytes("ext.txt"));
    }

    @Test
    public void fileOpenedAtLaunchIsHandedToThePageOncePermissionComes() throws Exception {
        launch(new Intent(Intent.ACTION_VIEW, document("late.txt", "x")));
        ranScripts();

        // A granted answer hands the launched document to the page through initAsync, with its
        // file name and its URI with slashes escaped as JSON does; a denial shows a toast instead.
        activity.onRequestPermissionsResult(200, READ, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(ran("window.ACI.initAsync({fileName:\"late.txt\", externalPath:\"content:\\/\\/docs\\/late.txt\"})"));

        activity.onRequestPermissionsResult(200, READ, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Storage permission is needed to open the file.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importCopiesPickedFilesIntoTheTargetFolder() throws Exception {
        bridge.mkdir("~/proj");
        // The import target must exist beforehand; the picker is an open-document request that
        // allows several files.
        bridge.importMultipleFiles("~/proj");

        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        ClipData picked = ClipData.newRawUri("", document("one.txt", "1"));
        picked.addItem(new ClipData.Item(document("two.txt", "2")));
        ranScripts();
        Intent result = new Intent();
        result.setClipData(picked);
        // Both clip items are copied under their display names into ~/proj, and the page is told
        // to refresh its file list.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);

        assertEquals("1", read("proj/one.txt"));
        assertEquals("2", read("proj/two.txt"));
        assertTrue(ran("window.ACI.updateFileList()"));
    }

    @Test
    public void pageFileInputHandsThePickedDocumentsOrNullToThePage() throws Exception {
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return chooser; }
        };
        List<Uri[]> given = new ArrayList<>();
        WebChromeClient client = shadowOf(webView).getWebChromeClient();

        // onShowFileChooser returns true to take over the chooser. It starts the params' own
        // intent with request code 100 and later passes the parsed result to the callback,
        // collected here in given.
        assertTrue(client.onShowFileChooser(webView, given::add, params));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, picker.requestCode);
        assertEquals(chooser, picker.intent);
        Uri doc = document("picked.txt", "p");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(doc));
        assertArrayEquals(new Uri[]{doc}, given.get(0));

        client.onShowFileChooser(webView, given::add, params);
        // A cancelled pick still calls the callback, with null, which the WebView needs before it
        // can show another chooser.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(2, given.size());
        assertNull(given.get(1));
    }

    @Test
    public void importAsksBeforeOverwritingAndRefusesNamesLeavingTheFolder() throws Exception {
        bridge.write("~/proj/one.txt", "old", "utf8", false, false);
        bridge.importMultipleFiles("~/proj");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;

        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document("one.txt", "new")));
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // On a name clash nothing is written until the user confirms, so the old text is still
        // there while the dialog is open.
        assertEquals("one.txt already exists. Replace it?", shadowOf(dialog).getMessage());
        assertEquals("old\n", new JSONObject(bridge.readFile("~/proj/one.txt", "utf8", false)).getString("contents"));
        ranScripts();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("new", read("proj/one.txt"));
        // Replacing a file also asks the page to reload the current file.
        assertTrue(ran("window.ACI.reloadCurrentFile()"));

        // Giving the picked document a display name that climbs out of the folder must leave
        // nothing written outside it.
        Documents.displayNames.put("evil.txt", "../evil.txt");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document("evil.txt", "x")));
        assertFalse(new File(files, "evil.txt").exists());

        // When the target folder is missing by the time the result arrives, the import stops with
        // a toast.
        bridge.importMultipleFiles("~/gone");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document("two.txt", "2")));
        assertEquals("The import folder does not exist.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportSharesAFileOfTheFilesFolderOrSavesIntoDownloads() throws Exception {
        String data = Base64.getEncoder().encodeToString("exported".getBytes(StandardCharsets.UTF_8));

        bridge.saveBase64(data, "out.txt");
        assertEquals("exported", read("out.txt"));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // saveBase64 writes the decoded data into the files folder and shares it through the file
        // provider's content URI, with text/plain for out.txt.
        assertEquals(Uri.parse("content://io.talnetor.fileprovider/files/out.txt"), share.getParcelableExtra(Intent.EXTRA_STREAM));

        bridge.saveBase64(data, "../escape.txt");
        // A name with .. is refused with a toast, and nothing lands beside the files folder.
        assertEquals("The file could not be written.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(files.getParentFile(), "escape.txt").exists());

        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream download = new ByteArrayOutputStream();
        // The output stream is registered for row id 1 of Downloads, the URI the resolver's first
        // insert is expected to return, so the downloaded bytes can be read back.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), download);
        bridge.saveBase64AsDownload(data, "page.html");
        ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("page.html", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("text/html", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Download", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("exported", download.toString(StandardCharsets.UTF_8));
    }
}
