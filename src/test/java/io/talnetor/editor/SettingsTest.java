/*
 * Drives the editor's bridge and activity to check its user settings. Clipboard reads accept plain
 * text, HTML and URI clips and return an empty string for anything else. The IME mode is stored in
 * SharedPreferences and decides which input connection the WebView hands out. The console switch
 * is kept, and volume keys act as arrow keys only while the editor field is active. Links open
 * through ACTION_VIEW, keyboard settings can be opened, and a link that no app handles must leave
 * the activity running.
 */
package io.talnetor.editor;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class SettingsTest extends EditorHarness {

    /**
     * Sends a key-down event and returns onKeyDown's answer: true when the activity consumed the
     * key, false when it let it pass on.
     */
    private boolean press(int keyCode) {
        return activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /**
     * Sets a direction, then checks that each volume key runs dispatchKey with the expected arrow
     * name. For "rh", up gives 'right' and down gives 'left'. The ranScripts result is dropped
     * before the presses.
     */
    private void assertVolumeKeys(String direction, String up, String down) {
        bridge.setVolumeButtonDirection(direction);
        ranScripts();
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(ran("window.ACI.dispatchKey('" + up + "')"));
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(ran("window.ACI.dispatchKey('" + down + "')"));
    }

    @Test
    public void clipboardCopiesTextAndReadsTextHtmlAndUriClipsOnly() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // An empty clipboard reads as "", not null.
        assertEquals("", bridge.clipboardText());

        bridge.copyText("<b>copied</b>");
        assertEquals("<b>copied</b>", bridge.clipboardText());
        // copyText stores a plain-text clip, so the HTML markup is kept as literal text.
        assertTrue(clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN));

        clipboard.setPrimaryClip(ClipData.newHtmlText("page", "bold", "<b>bold</b>"));
        // For an HTML clip the plain-text part, "bold", is returned, not the markup.
        assertEquals("bold", bridge.clipboardText());
        clipboard.setPrimaryClip(ClipData.newRawUri("link", Uri.parse("https://example.org/a")));
        assertEquals("https://example.org/a", bridge.clipboardText());
        // The item holds text, but the clip declares only image/png, so it must read as "": the
        // MIME type decides.
        clipboard.setPrimaryClip(new ClipData("image", new String[]{"image/png"}, new ClipData.Item("x")));
        assertEquals("", bridge.clipboardText());
    }

    @Test
    public void imeModeIsPersistedAndReachesTheInputConnection() {
        // "code" is the default before anything is stored.
        assertEquals("code", bridge.getIMEMode());

        bridge.setIMEMode("basic");
        // The mode is written to the "editor" preferences file under "ime_mode".
        assertEquals("basic", activity.getSharedPreferences("editor", Context.MODE_PRIVATE).getString("ime_mode", null));
        EditorInfo info = new EditorInfo();
        // The input type starts as TYPE_CLASS_TEXT so that the switch to TYPE_NULL in basic mode
        // can be seen.
        info.inputType = InputType.TYPE_CLASS_TEXT;
        assertTrue(webView.onCreateInputConnection(info) instanceof BaseInputConnection);
        assertEquals(InputType.TYPE_NULL, info.inputType);

        // After launching again the mode is read back from the preferences, and basic mode still
        // gives a basic connection.
        launch(new Intent(Intent.ACTION_MAIN));
        assertEquals("basic", bridge.getIMEMode());
        assertTrue(webView.onCreateInputConnection(new EditorInfo()) instanceof BaseInputConnection);

        bridge.setIMEMode("code");
        // Code mode hands out some other kind of input connection.
        assertFalse(webView.onCreateInputConnection(new EditorInfo()) instanceof BaseInputConnection);
    }

    @Test
    public void consoleSwitchIsRemembered() {
        // The console starts off.
        assertFalse(bridge.getConsole());
        bridge.setConsole(true);
        assertTrue(bridge.getConsole());
        bridge.setConsole(false);
        assertFalse(bridge.getConsole());
    }

    @Test
    public void volumeKeysAreArrowKeysOnTheEditorScreen() {
        // Volume keys are mapped only while the active field is "editor".
        bridge.setActiveTextField("editor");
        assertVolumeKeys("h", "left", "right");
        assertVolumeKeys("rh", "right", "left");
        assertVolumeKeys("v", "up", "down");

        // With "off" the key is not consumed, so it keeps its normal volume role.
        bridge.setVolumeButtonDirection("off");
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP));
        bridge.setVolumeButtonDirection("v");
        // Even with a direction set, a field other than "editor" leaves the key unconsumed and no
        // dispatchKey script is reported.
        bridge.setActiveTextField("search");
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(ran("dispatchKey"));
    }

    @Test
    public void linksOpenInTheChosenBrowserAndKeyboardSettingsOpen() {
        // With "system", launchWebView hands the URL to an ACTION_VIEW intent instead of opening
        // it inside the app.
        bridge.setDefaultBrowser("system");
        bridge.launchWebView("https://example.org/docs");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.org/docs"), browser.getData());

        // This opens the hard-keyboard settings screen.
        bridge.manageSoftKeyboard();
        assertEquals(Settings.ACTION_HARD_KEYBOARD_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // A link that no installed app handles opens nothing, and the editor stays.
        shadowOf(activity.getApplication()).checkActivities(true);
        bridge.launchWebView("unhandled-scheme:docs");
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
