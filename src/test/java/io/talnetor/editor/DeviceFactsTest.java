/*
 * Tests of the facts the bridge reports about the device and the app, its toasts, and the one-time
 * rating prompt of AppRater.
 */
package io.talnetor.editor;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DeviceFactsTest extends EditorHarness {

    @Test
    public void reportsTheDeviceAndTheApp() throws Exception {
        assertEquals(35, bridge.sdkVersion());
        assertEquals(184, bridge.appVersion());
        assertEquals("10.1.0.0", bridge.versionName());
        assertEquals("editor", bridge.getAppCode());
        assertFalse(bridge.isTablet());
        assertTrue(bridge.proxySupported());

        // The first entry of the volume list is expected to be the app's external files folder,
        // compared by canonical path.
        JSONArray volumes = new JSONArray(bridge.getAvailableExternalFilesDirs());
        assertEquals(activity.getExternalFilesDir(null).getCanonicalPath(), volumes.getJSONObject(0).getString("path"));

        assertTrue(bridge.checkUrlOnline(loadedUrl() + "/"));
        // Port 1 is expected to have nothing listening, so the check reports false.
        assertFalse(bridge.checkUrlOnline("http://localhost:1/"));

        bridge.showToast("saved", "long");
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        // The duration name matches case-sensitively, so "Long" falls back to a short toast.
        bridge.showToast("short one", "Long");
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void largeScreensAreTablets() {
        assertTrue(bridge.isTablet());
    }

    @Test
    public void asksOnceToRateTheApp() {
        bridge.launchReviewFlow();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        android.app.AlertDialog prompt = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The market link is expected because starting an activity does not throw under
        // Robolectric, so the web fallback is not reached.
        assertEquals(Uri.parse("market://details?id=io.talnetor.editor"), store.getData());

        // After the first prompt the saved flag keeps it away, even across a new launch of the
        // activity, so one dialog has been shown in all.
        bridge.launchReviewFlow();
        launch(new Intent(Intent.ACTION_MAIN));
        bridge.launchReviewFlow();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
