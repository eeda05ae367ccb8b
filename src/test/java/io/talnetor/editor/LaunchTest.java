/*
 * Checks what EditorActivity does on start: which URL its WebView loads for launcher, document,
 * web and spck intents, falling back to the next port when the first is taken, a toast for a
 * document that cannot be read, and the back key asking the page before an exit dialog appears.
 */
package io.talnetor.editor;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.revenuecat.purchases.Purchases;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LaunchTest extends EditorHarness {

    @Test
    public void launcherServesAndLoadsTheEditorPageAndWiresTheServices() throws Exception {
        // The launcher intent loads the asset server's root with no query.
        assertEquals("http://localhost:" + EditorActivity.primaryPorts[0], loadedUrl());
        // A real HTTP request to the local server returns the editor page.
        assertTrue(get(loadedUrl() + "/").body.contains("Talnetor Editor"));
        assertTrue(Purchases.isConfigured());
        // The sign-in listener reports that nobody is signed in.
        assertTrue(ran("window.ACI.setFirebaseUserAsync(null)"));
    }

    @Test
    public void busyFirstPortMovesTheAssetServerToTheNextOne() throws Exception {
        // The activity from setup is destroyed before the port is taken, and controller is nulled
        // so launch does not destroy it a second time.
        controller.pause().stop().destroy();
        controller = null;

        // With the first port held open, the new activity binds primaryPorts[1]; the try block
        // releases it afterwards.
        try (ServerSocket busy = new ServerSocket(EditorActivity.primaryPorts[0])) {
            launch(new Intent(Intent.ACTION_MAIN));
            assertEquals("http://localhost:" + EditorActivity.primaryPorts[1], loadedUrl());
        }
    }

    @Test
    public void contentUriGivesFileQueryAndUnreadableOneAToast() throws Exception {
        launch(new Intent(Intent.ACTION_VIEW, document("my notes.txt", "hello")));
        // The file name and the whole URI are percent-encoded as query values: the space becomes
        // %20, and the colon and slashes of externalPath are encoded too.
        assertEquals("http://localhost:7600?fileName=my%20notes.txt&externalPath=content%3A%2F%2Fdocs%2Fmy%20notes.txt", loadedUrl());

        // The provider returns no row for a missing file, so the activity shows a toast and loads
        // the plain page.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("content://docs/missing.txt")));
        assertEquals("The file could not be opened.", ShadowToast.getTextOfLatestToast());
        assertEquals("http://localhost:7600", loadedUrl());
    }

    @Test
    public void webLinkPassesItsQueryAndSpckLinkConnects() {
        // Only the query of an https link is carried over; the host and path are dropped.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/open?project=demo&x=1")));
        assertEquals("http://localhost:7600?project=demo&x=1", loadedUrl());

        // In name, '+' is re-encoded as %20, and a%20b stays as it was.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("spck://connect?clientId=a%20b&secret=s&rs=r&name=My+Pc")));
        assertEquals("http://localhost:7600?action=connect&clientId=a%20b&secret=s&rs=r&name=My%20Pc", loadedUrl());

        // Absent values are left out, also for a link that arrives later.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("spck://connect?clientId=c")));
        idle();
        // A later intent sets location.search through a javascript: URL instead of loading the
        // page afresh.
        assertEquals("javascript:window.location.search='?action=connect&clientId=c'", loadedUrl());
    }

    @Test
    public void backKeyAsksThePageAndFalseOpensTheExitDialog() {
        // true means the activity consumed the key itself.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(ran("window.ACI.virtualBack()"));

        // The page answers through the script callback, and "true" means it handled back itself,
        // so no dialog opens.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        // Confirming the dialog finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
