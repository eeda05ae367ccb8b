package io.talnetor.editor;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.purchase.PurchaseHelper;
import io.files.FileUtils;

/**
 * Provide a channel for the javascript code to communicate with Java.
 */
public class WebAppInterface {

    /**
     * Instance of the editor activity.
     */
    private final EditorActivity activity;

    /**
     * Helper performing the file system operations.
     */
    private final FileBridge fileStore;

    /**
     * Counter used to build unique request IDs.
     */
    private volatile int requestCounter = 0;

    /**
     * Initialize the class properties.
     *
     * @param activity The activity.
     */
    WebAppInterface(EditorActivity activity) {
        this.activity = activity;
        // The file helper is taken once at construction, and every file call below goes through
        // that same instance.
        this.fileStore = activity.getFileHelper();
    }

    /**
     * Get the mime type of a file.
     *
     * @param file The file name.
     * @return The MIME type.
     */
    private String getMimeType(String file) {
        // Null or unknown extensions fall back to text/plain.
        String mimeType = "text/plain";

        String extension = FileUtils.getExtension(file);

        if (extension != null) {
            // The extension is lower-cased, so "PNG" and "png" map alike. SVG is served as
            // text/xml here.
            switch (extension.toLowerCase()) {
                case "js":
                    mimeType = "text/javascript";

                    break;

                case "html":
                    mimeType = "text/html";

                    break;

                case "json":
                case "md":
                case "txt":
                case "c":
                case "py":
                case "rb":
                case "cpp":
                case "java":
                    mimeType = "text/plain";

                    break;

                case "xml":
                case "svg":
                    mimeType = "text/xml";

                    break;

                case "css":
                    mimeType = "text/css";

                    break;

                case "jpg":
                case "jpeg":
                    mimeType = "image/jpg";

                    break;

                case "png":
                    mimeType = "image/png";

                    break;

                case "mp2":
                case "mp3":
                    mimeType = "audio/mpeg";

                    break;

                case "ogg":
                    mimeType = "application/ogg";

                    break;

                case "zip":
                    mimeType = "application/zip";

                    break;

                case "gif":
                    mimeType = "image/gif";

                    break;

                case "mp4":
                    mimeType = "video/mp4";

                    break;

                case "mpe":
                case "mpg":
                case "mpeg":
                    mimeType = "video/mpeg";

                    break;

                default:
                    mimeType = "text/plain";
            }
        }

        return mimeType;
    }

    /**
     * Check if a URL is reachable.
     *
     * @param url The url to check.
     * @return Whether it is reachable.
     */
    @JavascriptInterface
    public boolean checkUrlOnline(String url) {
        return activity.isUrlReachable(url);
    }

    /**
     * Fetch text from the clipboard.
     *
     * @return The text in the clipboard.
     */
    @JavascriptInterface
    public String clipboardText() {
        // The clipboard service can be absent, which is also handled as an empty clipboard.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        // Only plain text, HTML and URI-list clips are read, and only the first item. Anything
        // else, or an empty clipboard, yields "".
        if (clipboard != null && clipboard.hasPrimaryClip()) {
            ClipDescription clipDescription = clipboard.getPrimaryClipDescription();

            if (clipDescription != null &&
                    (clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) ||
                            clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML) ||
                            clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_URILIST))) {
                ClipData clipItem = clipboard.getPrimaryClip();

                if (clipItem != null && clipItem.getItemCount() > 0) {
                    return String.valueOf(clipItem.getItemAt(0).coerceToText(activity));
                }
            }
        }

        return "";
    }

    /**
     * Copy a folder or file.
     *
     * @param src The source file name.
     * @param dest The destination file name.
     * @param overwrite Whether to overwrite.
     */
    @JavascriptInterface
    public String copy(String src, String dest, boolean overwrite) {
        return this.fileStore.copyPath(src, dest, overwrite);
    }

    /**
     * Copy the provided text to the clipboard.
     *
     * @param text - The text to be copied to the clipboard.
     */
    @JavascriptInterface
    public void copyText(String text) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard != null) {
            // The clip is always set as plain text, even if the input holds HTML.
            clipboard.setPrimaryClip(ClipData.newPlainText("editorText", text));
        }
    }

    /**
     * Check if a file exists on the file system.
     *
     * @param file - Name of the file.
     */
    @JavascriptInterface
    public boolean exists(String file) {
        return this.fileStore.pathExists(file);
    }

    /**
     * Retrieve the instances of a search term in a file.
     *
     * @param fileName The file in which to search.
     * @param searchTerm The search term.
     * @param startIndex The index at which to start looking.
     * @param endIndex The index at which to stop looking.
     * @param isCaseSensitive Whether the search is case-sensitive.
     * @param isRegexpSearch Whether the search term is a regular expression.
     * @param isWordSearch Whether to match whole words only.
     */
    @JavascriptInterface
    public String findInFile(String fileName, String searchTerm, int startIndex, int endIndex, boolean isCaseSensitive, boolean isRegexpSearch, boolean isWordSearch) {
        return this.fileStore.searchInFile(fileName, searchTerm, startIndex, endIndex, isCaseSensitive, isRegexpSearch, isWordSearch);
    }

    /**
     * Get the app code.
     */
    @JavascriptInterface
    public String getAppCode() {
        return "editor";
    }

    /**
     * Fetch the list of external files directories available on the current device.
     */
    @JavascriptInterface
    public String getAvailableExternalFilesDirs() {
        try {
            // getExternalFilesDirs can contain null entries for volumes that are currently
            // unavailable. Those are skipped below.
            File[] externalDirs = activity.getExternalFilesDirs(null);

            JSONArray output = new JSONArray();

            for (File entry : externalDirs) {
                if (entry != null) {
                    final String state = Environment.getExternalStorageState(entry);

                    // A volume whose path or size cannot be read is left out, and the other
                    // volumes are still listed.
                    try {
                        JSONObject file = new JSONObject();
                        StatFs fs = new StatFs(entry.getCanonicalPath());

                        file.put("state", state);
                        file.put("path", entry.getCanonicalPath());
                        file.put("availableSize", fs.getAvailableBytes());

                        output.put(file);
                    } catch (IOException | JSONException cause) {
                        // Ignore the error.
                    }
                }
            }

            // Each entry has the form {"state": ..., "path": ..., "availableSize": bytes}. If no
            // volume is usable, the result is "[]".
            return output.toString();
        } catch (Exception cause) {
            // Return a failsafe response if this fails.
            return "[]";
        }
    }

    /**
     * Get whether the console is enabled.
     *
     * @return Whether the console is enabled.
     */
    @JavascriptInterface
    public boolean getConsole() {
        // This must use the same preference file ("webview") and key ("console") as setConsole.
        // The value defaults to false when it has never been set.
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("webview", Context.MODE_PRIVATE);

        return prefs.getBoolean("console", false);
    }

    /**
     * Get the app's files directory path, ending with a slash.
     */
    @JavascriptInterface
    public String getDirectory() {
        try {
            String localPath = activity.getApplicationContext().getFilesDir().getCanonicalPath();

            // Guarantees the trailing slash: "…/files" becomes "…/files/", and a path that already
            // ends in "/" is left as it is. The method returns null if the canonical path cannot
            // be resolved.
            return (localPath.endsWith("/")) ? localPath : localPath + "/";
        } catch (IOException cause) {
            return null;
        }
    }

    /**
     * Get the user's IME mode.
     *
     * @return The current IME mode.
     */
    @JavascriptInterface
    public String getIMEMode() {
        return activity.getImeMode();
    }

    /**
     * Dispatch a request to fetch the user's ID token.
     *
     * @return The request ID.
     */
    @JavascriptInterface
    public String getIdToken() {
        // The same counter feeds getIdToken, launchAuthFlow and restorePurchases, so IDs stay
        // distinct across all three. For example, a third request overall made through this method
        // yields "fetchIdToken3". JavaScript interface methods run on the WebView's bridge thread,
        // not the main thread.
        this.requestCounter += 1;

        String requestId = "fetchIdToken" + requestCounter;

        // The ID is returned at once while the request is handed to the activity, so the script
        // can tell this request apart from the others.
        activity.requestIdToken(requestId);

        return requestId;
    }

    /**
     * Build the full server address for the given path.
     */
    @JavascriptInterface
    public String getUrlFor(String url) {
        String serverUrl = activity.getPrimaryServerUrl();

        // Without a running server this returns an empty string. Otherwise the path is appended
        // after one "/", so "a.js" gives server + "/a.js", and a path that already starts with "/"
        // ends up with "//".
        return (serverUrl == null) ? "" : (serverUrl + "/" + url);
    }

    /**
     * Perform a Git hash-object command.
     *
     * @param path The input file path.
     * @param perm The permission mode for the file.
     */
    @JavascriptInterface
    public String gitHashObject(String path, String perm) {
        return this.fileStore.hashFile(path, perm);
    }

    /**
     * Import multiple external files into the application directory.
     */
    @JavascriptInterface
    public void importMultipleFiles(String dest) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        // Lets the user pick several documents in one go. Any MIME type is offered.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        // The destination is resolved and stored on the activity before the picker starts, so it
        // is already set whenever the result comes back with request code 150.
        activity.targetDirectory = this.fileStore.resolvePath(dest);

        activity.startActivityForResult(intent, 150);
    }

    /**
     * Launch the preview server.
     */
    @JavascriptInterface
    public String initPreviewServer(String directory) {
        // The directory is always taken relative to "~/" before resolution. The return value is
        // whatever the activity reports for the started server.
        return activity.startSecondaryServer(this.fileStore.resolvePath("~/" + directory));
    }

    /**
     * Check whether the user is using a tablet.
     *
     * @return Whether the user is using a tablet.
     */
    @JavascriptInterface
    public boolean isTablet() {
        return activity.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Launch the sign-in flow.
     *
     * @param provider The sign-in provider.
     * @return The request ID.
     */
    @JavascriptInterface
    public String launchAuthFlow(String provider) throws PackageManager.NameNotFoundException {
        this.requestCounter += 1;

        String requestId = "launchAuthFlow" + requestCounter;

        activity.signIn(provider, requestId);

        return requestId;
    }

    /**
     * Initialize the billing flow by requesting a purchase.
     *
     * @param isUpgrade - Specifies if this purchase is intended for a plan upgrade.
     * @param intervalCycle - Specifies the billing interval.
     * @param planVariety - Specifies the subscription plan from the app.
     */
    @JavascriptInterface
    public void launchBillingFlow(String planVariety, String intervalCycle, boolean isUpgrade) {
        PurchaseHelper util = activity.getBillingManager();

        // Without a billing manager the call does nothing and reports nothing to the script. The
        // same holds for retrieveSkuList.
        if (util != null) {
            util.purchase(activity, planVariety, intervalCycle, isUpgrade);
        }
    }

    /**
     * Launch the app rating flow.
     */
    @JavascriptInterface
    public void launchReviewFlow() {
        AppRater.showRatePromptIfDue(activity);
    }

    /**
     * Launch the WebView on an external URL.
     *
     * @param url The URL to load.
     */
    @JavascriptInterface
    public void launchWebView(String url) {
        // A null URL is ignored. Otherwise the link opens with the user's chosen link mode.
        if (url != null) {
            activity.openLink(url, activity.getLinkMode());
        }
    }

    /**
     * Return information about a file link.
     *
     * @param file The URL of the file link.
     */
    @JavascriptInterface
    public String lstat(String file) {
        return this.fileStore.statPath(file);
    }

    /**
     * Show the soft keyboard settings page.
     */
    @JavascriptInterface
    public void manageSoftKeyboard() {
        activity.openKeyboardSettings();
    }

    /**
     * Open the app's subscriptions page.
     */
    @JavascriptInterface
    public void manageSubscription() {
        activity.openSubscriptions();
    }

    /**
     * Simulate the mkdir shell command.
     *
     * @param file Path of the file or folder.
     */
    @JavascriptInterface
    public String mkdir(String file) {
        return this.fileStore.makeDirectory(file);
    }

    /**
     * Simulate the mkdir -p shell command.
     *
     * @param file Path of the file or folder.
     */
    @JavascriptInterface
    public String mkdirp(String file) {
        return this.fileStore.createDirectories(file);
    }

    /**
     * Simulate the shell mv command.
     */
    @JavascriptInterface
    public String mv(String oldId, String newId, boolean overwrite) {
        return this.fileStore.movePath(oldId, newId, overwrite);
    }

    /**
     * Notify the activity that the application is initialized.
     */
    @JavascriptInterface
    public void notifyAppInitialized() {
        activity.sendPendingUid();
    }

    /**
     * Read data from an external file derived from a file URI.
     *
     * @param fileUri The file URI of the external file.
     */
    @JavascriptInterface
    public String readExternal(String fileUri) {
        return activity.readUriTextFromString(fileUri);
    }

    /**
     * Read the content of a file.
     *
     * @param path The file path.
     * @param encoding The file encoding.
     * @param isDataUrl Whether to load a data URL.
     */
    @JavascriptInterface
    public String readFile(String path, String encoding, boolean isDataUrl) {
        return this.fileStore.readFile(path, encoding, isDataUrl);
    }

    /**
     * Read the content of a directory and return the files in it.
     *
     * @param file Path of the directory.
     * @param skipEmpty Whether to filter out files with a size of zero.
     * @param noIgnore Whether ignore rules are bypassed.
     */
    @JavascriptInterface
    public String readdir(String file, boolean skipEmpty, boolean noIgnore) {
        return this.fileStore.listDirectory(file, skipEmpty, noIgnore);
    }

    /**
     * List the content of a directory recursively.
     *
     * @param path Path of the directory.
     * @param skipEmpty Whether to filter out files with a size of zero.
     * @param noIgnore Whether ignore rules are bypassed.
     * @param itemType The type of items returned.
     * @param extension The file extension of the items returned; empty for any.
     * @param depth Max depth to traverse; zero or less for no limit.
     */
    @JavascriptInterface
    public String readdirDeep(String path, boolean skipEmpty, boolean noIgnore, String itemType, String extension, int depth) {
        // An empty or null extension becomes null, meaning any extension. A depth of zero or less
        // becomes null, meaning no depth limit.
        return this.fileStore.listFilesFiltered(path, skipEmpty, noIgnore, itemType, (extension == null || extension.isEmpty()) ? null : extension, (depth > 0) ? depth : null);
    }

    /**
     * Read the link data of the linked file.
     *
     * @param file The URL of the symlink.
     */
    @JavascriptInterface
    public String readlink(String file) {
        return this.fileStore.readLink(file);
    }

    /**
     * Remove a file or folder.
     *
     * @param file Path of the file or folder.
     */
    @JavascriptInterface
    public String remove(String file) {
        return this.fileStore.deletePath(file);
    }

    /**
     * Restore previous subscriptions made by the user.
     */
    @JavascriptInterface
    public String restorePurchases() {
        this.requestCounter += 1;

        String requestId = "restorePurchases" + requestCounter;

        activity.restorePurchases(requestId);

        return requestId;
    }

    /**
     * Retrieve the store's SKU listing.
     */
    @JavascriptInterface
    public void retrieveSkuList() {
        PurchaseHelper util = activity.getBillingManager();

        if (util != null) {
            util.loadOfferings();
        }
    }

    /**
     * Save a base64 string to file and trigger an intent to view the file.
     *
     * @param b64Data - The base64 string to save to file.
     * @param fileName - Name of the file.
     */
    @JavascriptInterface
    public void saveBase64(String b64Data, String fileName) {
        if (b64Data != null && fileName != null) {
            File filesDir = activity.getFilesDir();
            FileOutputStream outputStream = null;

            try {
                File file = new File(filesDir, fileName);

                String basePath = filesDir.getCanonicalPath();
                String filePath = file.getCanonicalPath();

                // Accept the file only if its canonical path lies inside the files directory, so a
                // name like "../x" or a symlink cannot escape it. The separator is added before
                // the prefix test so that a sibling such as "files2/x" does not pass as a child of
                // "files".
                if (!filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
                    Toast.makeText(this.activity, R.string.file_error, Toast.LENGTH_LONG).show();

                    return;
                }

                // Passing false truncates any existing file of the same name instead of appending
                // to it.
                outputStream = new FileOutputStream(file, false);

                // Base64.decode throws IllegalArgumentException on malformed input. Here that
                // lands in the generic catch and shows file_error.
                outputStream.write(Base64.decode(b64Data, Base64.DEFAULT));

                outputStream.flush();
                outputStream.close();

                // The authority must match a FileProvider declared for this package, and the file
                // must lie under one of its configured paths. Otherwise getUriForFile throws
                // IllegalArgumentException, which the generic catch below turns into the
                // file_error toast.
                Uri uri = FileProvider.getUriForFile(this.activity, "io.talnetor.fileprovider", file);

                Intent share = new ShareCompat.IntentBuilder(this.activity)
                        .setStream(uri)
                        .setType(this.getMimeType(fileName))
                        .getIntent();

                // Every activity that can handle the share intent gets read and write access to
                // the content URI, because the target is not known until the user picks one.
                List<ResolveInfo> resInfoList = this.activity.getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);

                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;

                    this.activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

                this.activity.startActivity(share);
            } catch (FileNotFoundException cause) {
                Toast.makeText(this.activity, R.string.export_error, Toast.LENGTH_LONG).show();
            } catch (Exception cause) {
                Toast.makeText(this.activity, R.string.file_error, Toast.LENGTH_LONG).show();
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException cause) {
                        // Do nothing: intentional.
                    }
                }
            }
        }
    }

    /**
     * Save a base64 string as a file in the Downloads folder (Android 10 and later).
     *
     * @param b64Data - The base64 string to save to file.
     * @param fileName - Name of the file.
     */
    @JavascriptInterface
    public void saveBase64AsDownload(String b64Data, String fileName) {
        if (b64Data != null && fileName != null) {
            try {
                // MediaStore.Downloads and RELATIVE_PATH only exist from Android 10 (API 29).
                // Older devices get a toast and no file is written.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Flag 0 is Base64.DEFAULT, the same decoding mode saveBase64 uses. Malformed
                    // data is refused before a Downloads entry is made.
                    byte[] data = Base64.decode(b64Data, Base64.DEFAULT);
                    ContentResolver contentResolver = this.activity.getContentResolver();
                    ContentValues values = new ContentValues();

                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

                    // insert returns null when the provider refuses the row. In that case nothing
                    // is written and the user sees export_error.
                    Uri uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

                    if (uri == null) {
                        Toast.makeText(this.activity, R.string.export_error, Toast.LENGTH_LONG).show();

                        return;
                    }

                    OutputStream outputStream = contentResolver.openOutputStream(uri);

                    // If the resolver gives no stream, the Downloads entry still exists but stays
                    // empty, and no message is shown.
                    if (outputStream != null) {
                        try {
                            outputStream.write(data);
                            outputStream.flush();
                        } finally {
                            outputStream.close();
                        }
                    }
                } else {
                    Toast.makeText(this.activity, R.string.android_10_required, Toast.LENGTH_LONG).show();
                }
            } catch (FileNotFoundException cause) {
                Toast.makeText(this.activity, R.string.export_error, Toast.LENGTH_LONG).show();
            } catch (IOException | IllegalArgumentException cause) {
                Toast.makeText(this.activity, R.string.file_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Get the SDK version number of the device.
     *
     * @return The SDK version as a number.
     */
    @JavascriptInterface
    public int sdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Indicate that a text input field is in focus.
     *
     * @param elementId - Name of the element in focus.
     */
    @JavascriptInterface
    public void setActiveTextField(String elementId) {
        // This is stored in a static field, so it is shared by every EditorActivity instance.
        EditorActivity.currentScreen = elementId;
    }

    /**
     * Enable or disable the console.
     *
     * @param console - Whether to enable the console.
     */
    @JavascriptInterface
    public void setConsole(boolean console) {
        Context context = activity.getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("webview", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        // apply() writes to disk asynchronously. The new value is visible to getConsole right away
        // through the in-memory preferences.
        editor.putBoolean("console", console);
        editor.apply();
    }

    /**
     * Set the preferred layout for the console.
     *
     * @param layout - The layout to use; 'legacy' enables the legacy mode.
     */
    @JavascriptInterface
    public void setConsoleMode(String layout) {
        // The comparison ignores case, so "Legacy" also enables legacy mode. Any other value turns
        // it off.
        WebViewActivity.debugConsoleEnabled = layout.equalsIgnoreCase("legacy");
        // The console sink copies the flag only after WebViewActivity has been updated, so both
        // always hold the same value.
        EditorActivity.consoleSink.skipInjection = WebViewActivity.debugConsoleEnabled;
    }

    /**
     * Set the default browser for the application.
     *
     * @param mode - The browser to set as default.
     */
    @JavascriptInterface
    public void setDefaultBrowser(String mode) {
        activity.setLinkMode(mode);
    }

    /**
     * Set the user's preferred IME mode.
     *
     * @param imeMode - The IME mode to set.
     */
    @JavascriptInterface
    public void setIMEMode(String imeMode) {
        SharedPreferences settings = activity.getSharedPreferences("editor", Context.MODE_PRIVATE);

        // The mode takes effect in the activity first. Persisting it afterwards with apply() does
        // not delay the change.
        activity.setImeMode(imeMode);

        // Save the user's IME mode.
        SharedPreferences.Editor editor = settings.edit();

        // Stored under "ime_mode" in the "editor" preferences.
        editor.putString("ime_mode", imeMode);
        editor.apply();
    }

    /**
     * Specify a relative directory from which requests will be served.
     *
     * @param directory - Directory to be served.
     */
    @JavascriptInterface
    public String setServerDir(String directory) {
        // The result of serving is not reported back. The script always receives "{}".
        activity.serveFile(this.fileStore.resolvePath(directory));
        return "{}";
    }

    /**
     * Switch the volume button direction between vertical and horizontal mode.
     *
     * @param direction - The active direction: h | rh | v; anything else disables it.
     */
    @JavascriptInterface
    public void setVolumeButtonDirection(String direction) {
        // A null or unrecognised direction falls through to NONE, because "h".equals(null) is
        // false.
        if ("h".equals(direction)) {
            activity.setArrowMode(EditorActivity.ArrowKeyMode.HORIZONTAL);
        } else if ("rh".equals(direction)) {
            activity.setArrowMode(EditorActivity.ArrowKeyMode.REVERSED_HORIZONTAL);
        } else if ("v".equals(direction)) {
            activity.setArrowMode(EditorActivity.ArrowKeyMode.VERTICAL);
        } else {
            activity.setArrowMode(EditorActivity.ArrowKeyMode.NONE);
        }
    }

    /**
     * Show a toast message on the android platform.
     *
     * @param message - The text of the toast message.
     * @param length - The display duration of the toast message: 'long' or anything else for short.
     */
    @JavascriptInterface
    public void showToast(String message, String length) {
        // Only the exact, case-sensitive string "long" selects the long duration.
        Toast.makeText(activity, message, (length.contentEquals("long")) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Log the user out of the editor.
     */
    @JavascriptInterface
    public void signOut() {
        // Any failure is logged and swallowed, so it is not thrown back into the calling script.
        try {
            activity.signOut();
        } catch (Exception cause) {
            cause.printStackTrace();
        }
    }

    /**
     * Start the IME picker.
     */
    @JavascriptInterface
    public void switchKeyboardIME() {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // getSystemService may return null. In that case the picker is simply not shown.
        if (inputMethodManager != null) {
            inputMethodManager.showInputMethodPicker();
        }
    }

    /**
     * Get the app's version name.
     *
     * @return The app's version name.
     */
    @JavascriptInterface
    public String versionName() {
        return "10.1.0.0";
    }

    /**
     * Write the data to file using a specific encoding.
     *
     * @param file - Path of the file or folder.
     * @param data - Data to be written in the file.
     * @param encoding - The file encoding.
     * @param isDataUrl - Whether the data is a data URL.
     * @param overwrite - Whether to overwrite the existing file.
     */
    @JavascriptInterface
    public String write(String file, String data, String encoding, boolean isDataUrl, boolean overwrite) {
        return this.fileStore.writeFile(file, data, encoding, isDataUrl, overwrite);
    }

    /**
     * Write the data to an external file.
     *
     * @param file - Path of the file or folder.
     * @param data - Data to be written in the file.
     * @param encoding - The file encoding.
     * @param overwrite - Whether to overwrite the existing file.
     */
    @JavascriptInterface
    public String writeExternal(String file, String data, String encoding, boolean overwrite) {
        // The activity either writes now or queues the write, and the returned string reflects
        // which of the two happened.
        return activity.writeFileOrQueue(file, data, encoding, overwrite);
    }

    /**
     * Create a symlink file at the specified path.
     *
     * @param path The URL of the symlink.
     * @param target The target for the symlink.
     */
    @JavascriptInterface
    public String writelink(String path, String target) {
        return this.fileStore.createSymlink(path, target);
    }

    /**
     * Detect the application version.
     *
     * @return The version number of the current application.
     */
    @android.webkit.JavascriptInterface
    public int appVersion() {
        return 184;
    }

    /**
     * Detect server proxy support for the current platform.
     *
     * @return - Whether the platform supports proxies.
     * */
    @JavascriptInterface
    public boolean proxySupported() {
        return true;
    }
}
