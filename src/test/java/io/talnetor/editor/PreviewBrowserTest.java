/*
 * Exercises the in-app browser that the page opens through the bridge. With the default browser
 * set to "app", launchWebView starts WebViewActivity, and each test builds that activity itself
 * from the captured intent. The tests drive its options menu, the legacy console pane, camera
 * permission prompts and recovery after the renderer dies. The console flags are static and shared
 * with EditorActivity, so they are reset after each test.
 */
package io.talnetor.editor;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

public class PreviewBrowserTest extends EditorHarness {

    /**
     * Set by openPreview; page, menu and select all need it to have run first.
     */
    private ActivityController<WebViewActivity> preview;

    private WebViewActivity openPreview(String url) {
        // Robolectric records the start instead of running it, so the intent is taken back out and
        // built by hand.
        bridge.setDefaultBrowser("app");
        bridge.launchWebView(url);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        preview = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        return preview.get();
    }

    private ShadowWebView page() {
        return shadowOf((WebView) preview.get().findViewById(R.id.pageWebview));
    }

    /**
     * A fresh menu on each call, created and then prepared so item visibility reflects the current
     * page.
     */
    private RoboMenu menu() {
        RoboMenu menu = new RoboMenu(preview.get());
        preview.get().onCreateOptionsMenu(menu);
        preview.get().onPrepareOptionsMenu(menu);
        return menu;
    }

    private void select(int id) {
        // Selecting through a fresh menu loses checked state between calls, so the console check
        // keeps its own item instead.
        preview.get().onOptionsItemSelected(menu().findItem(id));
    }

    @After
    public void closePreview() {
        // Static flags outlive the activity and would leak into the next test.
        WebViewActivity.debugConsoleEnabled = false;
        EditorActivity.consoleSink.showOnLoad = false;
    }

    @Test
    public void opensTheLinkAndItsMenuDrivesThePage() {
        WebViewActivity browser = openPreview("https://example.org/page");
        assertEquals("https://example.org/page", page().getLastLoadedUrl());

        // Only pages of the preview server offer "open in browser".
        assertFalse(menu().findItem(R.id.open_in_browser).isVisible());
        select(R.id.refresh);
        assertEquals(1, page().getReloadInvocations());
        select(R.id.clear_cache);
        assertTrue(page().wasClearCacheCalled());
        // Back is only taken when the web view reports that it can go back.
        page().setCanGoBack(true);
        select(R.id.back);
        assertEquals(1, page().getGoBackInvocations());

        // The console switch shows eruda in the page and is remembered.
        RoboMenuItem console = (RoboMenuItem) menu().findItem(R.id.console);
        browser.onOptionsItemSelected(console);
        assertTrue(console.isChecked());
        assertEquals("window.eruda && eruda.show() && eruda.get('entryBtn').show();", page().getLastEvaluatedJavascript());
        assertTrue(EditorActivity.consoleSink.showOnLoad);
        assertTrue(browser.getSharedPreferences("webview", 0).getBoolean("console", false));

        select(R.id.exit);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void previewServerPagesOpenInTheSystemBrowser() {
        String url = "http://localhost:" + EditorActivity.primaryPort + "/index.html";
        WebViewActivity browser = openPreview(url);
        // Pushed into history so the web view's current URL is the preview address when the menu
        // is prepared.
        shadowOf(browser.<WebView>findViewById(R.id.pageWebview)).pushEntryToHistory(url);

        assertTrue(menu().findItem(R.id.open_in_browser).isVisible());
        select(R.id.open_in_browser);
        // Only the intent's data is checked: it carries the page URL.
        assertEquals(Uri.parse(url), shadowOf(browser).getNextStartedActivity().getData());
    }

    @Test
    public void legacyConsolePaneRunsScriptsAndTurnsSideways() {
        // Set before opening, so the activity starts with the legacy console.
        bridge.setConsoleMode("legacy");
        WebViewActivity browser = openPreview("https://example.org/");

        EditText input = browser.findViewById(R.id.consoleInput);
        input.setText("1 + 1");
        // The GO action runs the field's text as script in the page and then clears the field.
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("1 + 1", page().getLastEvaluatedJavascript());
        assertEquals("", input.getText().toString());

        assertTrue(menu().findItem(R.id.console_orientation).isVisible());
        // The new orientation is also saved in the "webview" preferences under consoleOrientation.
        select(R.id.console_orientation);
        SplitPaneLayout split = browser.findViewById(R.id.splitView);
        assertEquals(LinearLayout.HORIZONTAL, split.getOrientation());
        assertEquals(LinearLayout.HORIZONTAL, browser.getSharedPreferences("webview", 0).getInt("consoleOrientation", -1));
    }

    /** A page's request for the resources; answers lists what it was granted, or "denied". */
    private PermissionRequest request(List<String> answers, String... resources) {
        return new PermissionRequest() {
            public Uri getOrigin() {
                return Uri.parse("https://example.org");
            }

            public String[] getResources() {
                return resources;
            }

            public void grant(String[] granted) {
                answers.addAll(Arrays.asList(granted));
            }

            public void deny() {
                answers.add("denied");
            }
        };
    }

    @Test
    public void cameraRequestAsksForPermissionAndCrashedRendererIsReplaced() {
        WebViewActivity browser = openPreview("https://example.org/");
        WebView first = browser.findViewById(R.id.pageWebview);

        // Without the camera permission, the page's request opens a dialog first; its positive
        // button asks the system for CAMERA.
        page().getWebChromeClient().onPermissionRequest(request(new ArrayList<>(), PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Manifest.permission.CAMERA, shadowOf(browser).getLastRequestedPermission().requestedPermissions[0]);

        // With the camera permission held, only the capture kinds that the page asks for are granted.
        shadowOf(browser.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        List<String> answers = new ArrayList<>();
        page().getWebChromeClient().onPermissionRequest(
                request(answers, PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID));
        // PROTECTED_MEDIA_ID is left out, and since "denied" is absent, the request was not
        // refused either.
        assertEquals(Arrays.asList(PermissionRequest.RESOURCE_VIDEO_CAPTURE), answers);

        // Returning true reports the crash as handled. The activity then puts a new WebView first
        // in its root layout, loads about:blank and shows a dialog.
        assertTrue(page().getWebViewClient().onRenderProcessGone(first, null));
        ViewGroup layout = (ViewGroup) browser.<ViewGroup>findViewById(android.R.id.content).getChildAt(0);
        WebView replacement = (WebView) layout.getChildAt(0);
        assertNotSame(first, replacement);
        assertEquals("about:blank", shadowOf(replacement).getLastLoadedUrl());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
