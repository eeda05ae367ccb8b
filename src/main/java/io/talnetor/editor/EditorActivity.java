package io.talnetor.editor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.system.OsConstants;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.OAuthProvider;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;
import com.revenuecat.purchases.models.StoreProduct;

import app.purchase.PurchaseHelper;

import io.files.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditorActivity extends Activity implements OnCompleteListener<GetTokenResult>, PurchaseHelper.PurchaseListener {
    /**
     * Local file server started by serveFile.
     */
    static FileServer primaryServer;

    /**
     * Secondary local file server started by startSecondaryServer.
     */
    static FileServer secondaryServer;

    /**
     * The port chosen for the primary server.
     */
    static int primaryPort = 7700;

    /**
     * The port chosen for the secondary server.
     */
    static int secondaryPort = 7710;

    /**
     * The current application screen, such as "editor".
     */
    static String currentScreen;

    /**
     * Whether the WebView page has been loaded all the way and not just the initial loading page.
     */
    static boolean pageLoadFlag;

    /**
     * The query appended to the URL loaded in the WebView.
     */
    static String urlQuery = "";

    /**
     * The candidate ports for the asset proxy server.
     */
    static final int[] primaryPorts = {
            7600, 8700, 9800, 7601, 8701, 9801, 10001, 21001
    };

    /**
     * The candidate ports for the primary server.
     */
    static final int[] primaryAltPorts = {
            7700, 8800, 9900, 7701, 8801, 9901, 11001, 22001
    };

    /**
     * The candidate ports for the secondary server.
     */
    static final int[] secondaryPorts = {
            7710, 8810, 8950, 10050, 10051, 7850, 7851, 23001
    };

    /**
     * An injector for handling console output.
     */
    static final ErudaInjector consoleSink = new ErudaInjector();

    /**
     * A map of common HTTP status codes.
     */
    static final SparseArray<String> httpStatusMessages = new SparseArray<>();

    static {
        httpStatusMessages.put(200, "OK");
        httpStatusMessages.put(201, "Created");
        httpStatusMessages.put(202, "Accepted");
        httpStatusMessages.put(204, "No Content");
        httpStatusMessages.put(400, "Bad Request");
        httpStatusMessages.put(401, "Unauthorized");
        httpStatusMessages.put(403, "Forbidden");
        httpStatusMessages.put(404, "Not Found");
        httpStatusMessages.put(405, "Method Not Allowed");
        httpStatusMessages.put(406, "Not Acceptable");
        httpStatusMessages.put(407, "Proxy Authentication Required");
        httpStatusMessages.put(408, "Request Timeout");
        httpStatusMessages.put(409, "Conflict");
        httpStatusMessages.put(410, "Gone");
        httpStatusMessages.put(411, "Length Required");
        httpStatusMessages.put(412, "Precondition Failed");
        httpStatusMessages.put(413, "Payload Too Large");
        httpStatusMessages.put(414, "URI Too Long");
        httpStatusMessages.put(429, "Too Many Requests");
        httpStatusMessages.put(500, "Internal Server Error");
        httpStatusMessages.put(502, "Bad Gateway");
        httpStatusMessages.put(503, "Service Unavailable");
        httpStatusMessages.put(511, "Network Authentication Required");
    }

    /**
     * The directory into which imported files are copied.
     */
    public String targetDirectory;

    /**
     * The callback ID for a promise waiting on an ID token.
     */
    private String pendingCallbackId;

    /**
     * Whether the UID has been reported to the WebView.
     */
    private boolean uidReported;

    /**
     * The UID to be reported to the WebView once it is ready.
     */
    private String pendingUid;

    /**
     * An instance of FileBridge for accessing external file locations.
     */
    private FileBridge fileHelper;

    /**
     * An instance of AssetServer used as a proxy.
     */
    private AssetServer proxyServer;

    /**
     * Whether a local server is being used.
     */
    private boolean useLocalServer;

    /**
     * The base URL used by the proxy server.
     */
    private String baseUrl;

    /**
     * An instance of CustomWebView being used with the activity.
     */
    private CustomWebView webView;

    /**
     * The URI used for starting the application.
     */
    private Uri launchUri;

    /**
     * The file URI for writing if external storage permissions have not been granted yet.
     */
    private String pendingUri;

    /**
     * The text to be written if external storage permissions have not been granted yet.
     */
    private String pendingText;

    /**
     * The text encoding used if external storage permissions have not been granted yet.
     */
    private String pendingEncoding;

    /**
     * The BOM setting used if external storage permissions have not been granted yet.
     */
    private boolean pendingBom;

    /**
     * The callback used by WebView for file chooser options.
     */
    private ValueCallback<Uri[]> fileChooserCallback;

    /**
     * The arrow key reporting mode.
     */
    private ArrowKeyMode arrowMode;

    /**
     * A link to open once the activity for request code 700 returns.
     */
    private String pendingRedirectUrl;

    /**
     * An instance of the PurchaseHelper used for billing purposes.
     */
    private PurchaseHelper billingManager;

    /**
     * An instance of Credential Manager.
     */
    private CredentialManager credentialManager;

    /**
     * The mode used for opening links.
     */
    private String linkMode;

    /**
     * The WebView of the newest window that the page opened.
     */
    private WebView popupView;

    /**
     * A date formatter used for adding dates to asset server headers.
     */
    private final ThreadLocal<SimpleDateFormat> dateFormatter = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat format = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return format;
        }
    };

    /**
     * The major version number of the Chrome engine.
     */
    private int chromeVersion = -1;

    /**
     * A dialog response listener that closes the activity.
     *
     * @param dialog   The dialog being dismissed.
     * @param buttonId The ID of the button being pressed.
     */
    private void exitActivity(DialogInterface dialog, int buttonId) {
        finish();
    }

    /**
     * A dialog response listener that does nothing.
     *
     * @param dialog  The dialog being dismissed.
     * @param buttonId The ID of the button being pressed.
     */
    private static void ignoreDialogClick(DialogInterface dialog, int buttonId) {
    }

    /**
     * Parse the Chrome engine version number.
     *
     * @param userAgent The user agent to check Chrome version.
     */
    private void parseChromeVersion(String userAgent) {
        Matcher matcher = Pattern.compile("Chrom(e|ium)/([0-9]+)\\.").matcher(userAgent);

        if (matcher.find()) {
            String versionString = matcher.group(2);

            // The first capture group is okay to ignore.
            if (versionString != null) {
                try {
                    chromeVersion = Integer.parseInt(versionString);
                } catch (NumberFormatException exception) {
                    chromeVersion = -1;
                }
            }
        }
    }

    /**
     * Get the length of the file at a given URI.
     *
     * @param uri The URI of the file to get the size of.
     */
    private int getFileSize(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{
                OpenableColumns.SIZE
        }, null, null, null)) {

            // Cursor may be null according to documentation.
            if (cursor != null) {
                cursor.moveToFirst();

                return cursor.getInt(0);
            }
        } catch (Exception exception) {
            return -1; // Failure.
        }

        return -1;
    }

    /**
     * Helper function for refreshing the file list.
     */
    private void postRefreshFileList() {
        webView.post(this::refreshFileList);
    }

    /**
     * Helper function for checking external storage permissions on restricted devices.
     *
     * @param permission  The permission to check.
     * @param requestCode The activity request code to use.
     */
    private boolean requestPermissionIfNeeded(String permission, int requestCode) {
        // These storage permissions are treated as granted on newer API levels.
        if (Build.VERSION.SDK_INT >= 33 && Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
            return true;
        }

        if (Build.VERSION.SDK_INT >= 29 && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            return true;
        }

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);

            return false;
        }

        return true;
    }

    /**
     * Helper function for reloading the current file.
     */
    private void postReloadCurrentFile() {
        webView.post(this::reloadCurrentFile);
    }

    /**
     * Helper function for closing sign in popups.
     */
    private void postCloseSignInPopup() {
        webView.post(this::closeSignInPopup);
    }

    /**
     * A function for escaping a JavaScript string.
     *
     * @param value The JavaScript to escape.
     */
    private static String escapeJs(String value) {
        if (value == null) {
            return "";
        }

        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Clear the Firebase user in the WebView.
     */
    private void postClearFirebaseUser() {
        if (!uidReported) {
            pendingUid = null;
        }

        webView.post(this::clearFirebaseUser);
    }

    /**
     * Send the current Firebase user to the WebView.
     */
    private void postFirebaseUser(String uid) {
        JSONObject json = new JSONObject();

        try {
            json.put("uid", uid);
        } catch (JSONException exception) {
            // Allow empty JSON if there's an exception in creating the object.
        }

        final String payload = json.toString();

        // Keep the UID until the WebView reports that it is ready.
        if (!uidReported) {
            pendingUid = uid;
        }

        webView.post(() -> setFirebaseUser(payload));
    }

    /**
     * Helper function for sending package metadata to the WebView.
     *
     * @param packages The collection of SDK packages to send to the WebView.
     */
    private void sendPackageList(Collection<com.revenuecat.purchases.Package> packages) {
        JSONArray payload = new JSONArray();

        for (com.revenuecat.purchases.Package packagePointer : packages) {
            JSONObject data = new JSONObject();
            StoreProduct product;

            try {
                product = packagePointer.getProduct();

                data.put("packageId", packagePointer.getIdentifier());
                data.put("productId", product.getId());
                data.put("title", product.getTitle());
                data.put("description", product.getDescription());
                data.put("price", product.getPrice().getFormatted());
                data.put("currency", product.getPrice().getCurrencyCode());
                payload.put(data);
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }

        final String serialized = payload.toString();

        webView.post(() -> setPackageList(serialized));
    }

    /**
     * Helper function for passing detailed information to the running WebView using JavaScript.
     *
     * @param callbackId The ID of the callback to be resolved on the WebView.
     * @param value      A string value to be passed to the JavaScript. This value will be escaped
     *                   internally, so it should not already be escaped.
     * @param message    The error status to be passed to the JavaScript. This value will be escaped
     *                   internally, so it should not already be escaped.
     */
    private void resolvePromise(String callbackId, String value, String message) {
        // Do not continue if the WebView instance is null.
        if (webView == null) {
            return;
        }

        webView.post(() -> resolvePromiseJs(callbackId, value, message));
    }

    /**
     * Create and show a dialog for confirming exiting the activity.
     */
    private void showConfirmDialog() {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setPositiveButton(R.string.exit_confirm_button, this::exitActivity);
            builder.setNegativeButton(R.string.exit_reject_button, EditorActivity::ignoreDialogClick);
            builder.setTitle(R.string.exit_dialog_title);

            // Set up a text view with the message in the dialog body.
            TextView message = new TextView(this);

            message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            message.setText(R.string.exit_dialog_body);
            message.setPaddingRelative(35, 30, 35, 30);

            builder.setView(message);

            AlertDialog dialog = builder.create();

            dialog.show();
        }
    }

    /**
     * Handle a successful Google sign-in.
     *
     * @param result     The result of a successful sign-in.
     * @param callbackId The callback ID passed by the WebView JavaScript.
     */
    private void handleGoogleCredential(GetCredentialResponse result, String callbackId) {
        // Get the Credential from the response.
        Credential credential = result.getCredential();

        // Check if credential is of type Google ID.
        if ("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL".equals(credential.getType())) {
            GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.getData());
            String idToken = googleIdTokenCredential.getIdToken();
            AuthCredential firebaseCredential = GoogleAuthProvider.getCredential(idToken, null);

            FirebaseAuth.getInstance().signInWithCredential(firebaseCredential).addOnCompleteListener(this, task -> handleSignInTask(callbackId, task));
        }
    }

    /**
     * Helper function for showing an alert dialog.
     *
     * @param title   The title of the alert dialog. This is unescaped.
     * @param message The body of the alert dialog. This is unescaped.
     */
    private void showAlert(String title, String message) {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setPositiveButton(R.string.alert_confirm_button, null);
            builder.setTitle(title);

            // Set up a text view with the message in the dialog body.
            TextView messageContainer = new TextView(this);

            messageContainer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            messageContainer.setText(message);
            messageContainer.setPaddingRelative(35, 30, 35, 30);

            builder.setView(messageContainer);

            AlertDialog dialog = builder.create();

            dialog.show();
        }
    }

    /**
     * Handle a Credential Manager error.
     *
     * @param credentialException The error encountered in calling Credential Manager.
     * @param callbackId          The callback ID of any promise waiting for sign in response.
     */
    private void handleGoogleSignInError(GetCredentialException credentialException, String callbackId) {
        showAlert(getString(R.string.default_error_alert_title), credentialException.getLocalizedMessage());
        postCloseSignInPopup();

        if (callbackId != null) {
            resolvePromise(callbackId, "", "login fail");
        }
    }

    /**
     * A function to prepare a query string for navigating from the URI payload in a WebView intent.
     *
     * @param externalUri The received Uri containing the payload to build the query string with.
     */
    private String buildConnectQuery(Uri externalUri) {
        try {
            // Build a query string, skipping over any values that are absent.
            String connectAction = "?action=connect";
            String clientId = externalUri.getQueryParameter("clientId");
            String secret = externalUri.getQueryParameter("secret");
            String responseSecret = externalUri.getQueryParameter("rs");
            String name = externalUri.getQueryParameter("name");

            // Each value is URL-encoded, with spaces written as "%20".
            if (clientId != null) {
                connectAction += "&clientId=" + URLEncoder.encode(clientId, "UTF-8").replace("+", "%20");
            }

            if (secret != null) {
                connectAction += "&secret=" + URLEncoder.encode(secret, "UTF-8").replace("+", "%20");
            }

            if (responseSecret != null) {
                connectAction += "&rs=" + URLEncoder.encode(responseSecret, "UTF-8").replace("+", "%20");
            }

            if (name != null) {
                connectAction += "&name=" + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
            }

            return connectAction;
        } catch (UnsupportedEncodingException exception) {
            return "";
        }
    }

    /**
     * A helper function for making sure the proxy server is accessible for making requests.
     */
    private String ensureProxyServer() {
        if (proxyServer == null) {
            proxyServer = new AssetServer(FileServer.choosePort(primaryPorts, 5050), getApplicationContext(), true);
            useLocalServer = proxyServer.startServer();
        } else if (!proxyServer.isAlive()) {
            // Restart the existing proxy server if it is no longer running.
            useLocalServer = proxyServer.startServer();
        }

        baseUrl = proxyServer.getServerUrl();

        return baseUrl;
    }

    /**
     * A function to prepare a query string for navigating from the URI payload in a content Uri.
     *
     * @param externalUri The received Uri containing a file reference.
     */
    private String buildFileQuery(Uri externalUri) {
        int fileLength = getFileSize(externalUri);

        if (fileLength == -1) {
            Toast.makeText(this, R.string.open_error, Toast.LENGTH_LONG).show();
        } else if (fileLength > 15 * 1000 * 1000) {
            Toast.makeText(this, R.string.large_file_warning, Toast.LENGTH_LONG).show();
        } else {
            Runtime runtime = Runtime.getRuntime();
            long totalMemory = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
            long maxSafeMemory = (runtime.maxMemory() / (1024 * 1024)) - totalMemory;

            // Refuse to open the file if there's 1MB or less of memory left.
            if (maxSafeMemory <= 1) {
                Toast.makeText(this, R.string.large_file_warning, Toast.LENGTH_LONG).show();
            } else {
                String fileName;
                String escapedName;
                String escapedPath;

                try {
                    fileName = getFileName(externalUri);
                    escapedName = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
                    escapedPath = URLEncoder.encode(externalUri.toString(), "UTF-8").replace("+", "%20");

                    return "?fileName=" + escapedName + "&externalPath=" + escapedPath;
                } catch (UnsupportedEncodingException exception) {
                    Toast.makeText(this, R.string.open_error_fatal, Toast.LENGTH_LONG).show();
                }
            }
        }

        return "";
    }

    /**
     * A helper function for writing text to an external Uri.
     *
     * @param externalUri  The URI of the file to write to.
     * @param text         The text to write to the file.
     * @param textEncoding The encoding to use when writing the file.
     * @param hasBom       Whether to include a Byte Order Mark.
     */
    private String writeFileContent(String externalUri, String text, String textEncoding, boolean hasBom) {
        try (OutputStream stream = getContentResolver().openOutputStream(Uri.parse(externalUri))) {
            if (stream != null && text != null) {
                if ("base64".equalsIgnoreCase(textEncoding)) {
                    FileUtils.writeBase64Stream(stream, text, 256000);
                } else if ("utf8".equalsIgnoreCase(textEncoding) || "utf-8".equalsIgnoreCase(textEncoding)) {
                    FileUtils.writeStringWithBom(stream, text, StandardCharsets.UTF_8, hasBom);
                } else if ("utf16le".equalsIgnoreCase(textEncoding) || "utf-16le".equalsIgnoreCase(textEncoding)) {
                    FileUtils.writeStringWithBom(stream, text, StandardCharsets.UTF_16LE, hasBom);
                } else if ("utf16be".equalsIgnoreCase(textEncoding) || "utf-16be".equalsIgnoreCase(textEncoding)) {
                    FileUtils.writeStringWithBom(stream, text, StandardCharsets.UTF_16BE, hasBom);
                } else if ("latin1".equalsIgnoreCase(textEncoding)) {
                    FileUtils.writeStringWithBom(stream, text, StandardCharsets.ISO_8859_1, false);
                } else {
                    // If the encoding type is not recognized, fall back to plain UTF-8.
                    FileUtils.writeStringWithBom(stream, text, StandardCharsets.UTF_8, false);
                }
            }
        } catch (IllegalArgumentException exception) {
            return FileBridge.errorResponse(OsConstants.EINVAL, exception.getLocalizedMessage());
        } catch (Exception exception) {
            return FileBridge.errorResponse(OsConstants.EACCES, exception.getLocalizedMessage());
        }

        return "{}";
    }

    /**
     * Observe changes to authentication state.
     */
    private void observeAuthState() {
        FirebaseAuth.getInstance().addAuthStateListener(this::onAuthStateChanged);
    }

    /**
     * Set up the lifecycle of the WebView for the current activity.
     */
    private void setupWebView() {
        FileUtils.applyWindowInsetMargins(webView);

        webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
        webView.setWebViewClient(new WebViewClient() {
            /**
             * Build a set of generic headers for web content being served.
             *
             * @param contentType          The content type for the response. Not used if null.
             * @param date                 The formatted current date. Not used if null.
             * @param accessControlHeaders The access control headers for the response. Not used if null.
             */
            private Map<String, String> buildHeaders(String contentType, String date, String accessControlHeaders) {
                Map<String, String> headers = new HashMap<>();

                headers.put("Connection", "close");
                headers.put("Expires", "-1");
                headers.put("Cache-Control", "no-cache");
                headers.put("Access-Control-Allow-Origin", "*");

                if (accessControlHeaders != null) {
                    headers.put("Access-Control-Allow-Headers", accessControlHeaders);
                }

                if (date != null) {
                    headers.put("Date", date + " GMT");
                }

                if (contentType != null) {
                    headers.put("Content-Type", contentType);
                }

                return headers;
            }

            /**
             * Get an asset ready for serving through the proxy server.
             *
             * @param path The path being requested.
             */
            private WebResourceResponse buildAssetResponse(String path) {
                if (proxyServer == null) {
                    return null;
                }

                Response result = proxyServer.serveAsset(path);
                Date today = new Date();
                String dateString = dateFormatter.get().format(today);
                InputStream responseStream = result.getData();
                int code = result.getStatus().getRequestStatus();
                String contentType = result.getMimeType();

                return new WebResourceResponse(contentType, result.getHeader("content-encoding"), code, httpStatusMessages.get(code, "OK"), buildHeaders(contentType, dateString, null), responseStream);
            }

            /**
             * Forward a cross origin proxy request, answering OPTIONS requests directly.
             *
             * @param request The request object being processed.
             */
            private WebResourceResponse proxyResponse(WebResourceRequest request) {
                if (proxyServer == null) {
                    return null;
                }

                String method = request.getMethod();

                if (method.equalsIgnoreCase("OPTIONS")) {
                    return new WebResourceResponse(null, null, 200, "OK", buildHeaders(null, null, "authorization,*"), null);
                }

                try {
                    Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    String trueUrl;
                    String body;
                    Response result;
                    Date today;
                    String dateString;
                    InputStream responseStream;
                    int code;
                    String contentType;

                    headers.putAll(request.getRequestHeaders());

                    trueUrl = headers.get("X-Proxy-To");
                    body = headers.get("X-Request-Body");
                    result = proxyServer.forwardWithBody(trueUrl, method, body, headers);
                    today = new Date();
                    dateString = dateFormatter.get().format(today);
                    responseStream = result.getData();
                    code = result.getStatus().getRequestStatus();
                    contentType = result.getHeader("content-type") != null ? result.getHeader("content-type") : result.getMimeType();

                    // The content type's parameters are not part of the MIME type; its charset is the encoding.
                    String mimeType = contentType == null ? null : contentType.split(";")[0].trim();
                    Matcher charset = Pattern.compile("charset=\"?([^;\"\\s]+)", Pattern.CASE_INSENSITIVE).matcher(contentType == null ? "" : contentType);

                    return new WebResourceResponse(mimeType, charset.find() ? charset.group(1) : null, code, httpStatusMessages.get(code, "OK"), buildHeaders(contentType, dateString, null), responseStream);
                } catch (Exception e) {
                    e.printStackTrace();

                    // A failed forward is answered as the asset server's /proxy answers it.
                    return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", buildHeaders("text/plain", null, null), new ByteArrayInputStream(("ERROR: " + e.getMessage()).getBytes(StandardCharsets.UTF_8)));
                }
            }

            /**
             * Determine if a resource path is the root index file.
             *
             * @param url The path to the resource request.
             */
            private boolean isIndexUrl(String url) {
                return baseUrl != null && (
                        url.equalsIgnoreCase(baseUrl) ||
                        url.equalsIgnoreCase(baseUrl + "/") ||
                        url.startsWith(baseUrl + "/index.html") ||
                        url.startsWith(baseUrl + "/?")
                );
            }

            /**
             * Make the current WebView visible to the user.
             */
            private void showWebView(CustomWebView webView) {
                webView.setVisibility(View.VISIBLE);
            }

            /**
             * Request the insets to be applied again once a page has loaded.
             *
             * @param view The WebView being loaded.
             * @param url  The URL that was loaded.
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.requestApplyInsets();
            }

            /**
             * Load the bundled index page if the index URL fails to load.
             */
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError errorResponse) {
                super.onReceivedError(view, request, errorResponse);

                if (errorResponse.getErrorCode() < 0 && isIndexUrl(request.getUrl().toString())) {
                    webView.loadUrl("file:///android_asset/index.html");
                }
            }

            /**
             * Handle WebView process crashes by replacing the WebView.
             */
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                Log.e("EditorActivity", "Rendering process has crashed.");

                if (view.equals(webView)) {
                    Log.e("EditorActivity", "Resetting WebView.");

                    ViewGroup container = (ViewGroup) view.getParent();

                    container.removeView(view);
                    view.removeAllViews();
                    webView = null;
                    view.destroy();
                    getLayoutInflater().inflate(R.layout.editor, container, true);

                    webView = findViewById(R.id.main_web_view);

                    if (webView != null) {
                        setupWebView();
                    }
                }

                return true;
            }

            /**
             * Intercept WebView requests to handle proxy and asset resources.
             */
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                if (!isIndexUrl(url) && !pageLoadFlag) {
                    pageLoadFlag = true;

                    // The first request that isn't for the index page makes the WebView visible.
                    final CustomWebView finalWebView = webView;

                    if (finalWebView != null) {
                        finalWebView.post(() -> showWebView(finalWebView));
                    }
                }

                if (url.equalsIgnoreCase("http://localhost:19991/proxy")) {
                    return proxyResponse(request);
                }

                if (url.startsWith("http://localhost:19992")) {
                    return buildAssetResponse(url.substring(22));
                }

                return null;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            /**
             * Handle window open requests by creating a temporary WebView.
             */
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMessage) {
                if (view.getHitTestResult().getExtra() != null) {
                    // Only the newest window's WebView is kept: an earlier one is removed and destroyed.
                    if (popupView != null) {
                        view.removeView(popupView);
                        popupView.destroy();
                    }

                    WebView tempView = new WebView(EditorActivity.this);

                    popupView = tempView;
                    view.addView(tempView);

                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMessage.obj;

                    transport.setWebView(tempView);
                    resultMessage.sendToTarget();
                }

                return true;
            }

            /**
             * Handle file chooser requests by launching the chooser intent.
             */
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback callback, FileChooserParams fileChooserParams) {
                if (fileChooserCallback != null) {
                    fileChooserCallback.onReceiveValue(null);
                }

                fileChooserCallback = callback;

                Intent intent = fileChooserParams.createIntent();

                try {
                    startActivityForResult(intent, 100);
                } catch (ActivityNotFoundException exception) {
                    fileChooserCallback = null;

                    Toast.makeText(getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();

                    return false;
                }

                return true;
            }
        });
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");

        WebSettings webSettings = webView.getSettings();

        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        parseChromeVersion(webSettings.getUserAgentString());
        WebView.setWebContentsDebuggingEnabled(false);

        // Initialize the proxy server so that it can be referred to in the rest of this code.
        ensureProxyServer();

        if (useLocalServer) {
            webView.loadUrl(baseUrl + urlQuery);
        } else {
            webView.loadUrl("http://localhost:19992" + urlQuery);
        }

        webView.requestFocus();
    }

    /**
     * Send a message to the running WebView indicating that the sign-in popup has been closed.
     */
    private void closeSignInPopup() {
        webView.evaluateJavascript("window.ACI && window.ACI.closeSignInPopup()", null);
    }

    /**
     * Handle a completed sign in task.
     *
     * @param callbackId The callback ID passed by the WebView JavaScript.
     * @param task       A task that ran Firebase authentication.
     */
    private void handleSignInTask(final String callbackId, final Task task) {
        if (task.isSuccessful()) {
            syncPurchasesUser();

            if (callbackId != null) {
                resolvePromise(callbackId, "success", "");
            }
        } else if (!task.isCanceled()) {
            postCloseSignInPopup();

            if (task.getException() != null) {
                showAlert(getString(R.string.default_error_alert_title), task.getException().getLocalizedMessage());
            }

            if (callbackId != null) {
                resolvePromise(callbackId, "", "login fail");
            }
        }
    }

    /**
     * A dialog response listener that cancels the current operation.
     *
     * @param dialog   The dialog being dismissed.
     * @param buttonId The ID of the button being pressed.
     */
    private static void cancelDialogClick(DialogInterface dialog, int buttonId) {
    }

    /**
     * Copy from a given source URI to the given destination path, then reload the current file.
     *
     * @param sourceUri   The source URI to be copied to a destination path.
     * @param destination The path of the destination file to copy to.
     * @param dialog      The dialog being dismissed.
     * @param buttonId    The ID of the button being pressed.
     */
    private void copyUriToFile(Uri sourceUri, String destination, DialogInterface dialog, int buttonId) {
        try (InputStream stream = getContentResolver().openInputStream(sourceUri)) {
            // The existing file is opened for writing only once there is something to copy.
            if (stream != null) {
                try (FileOutputStream target = new FileOutputStream(destination)) {
                    FileUtils.copy(stream, target);
                }
                postReloadCurrentFile();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            Toast.makeText(this, R.string.file_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handle subscribing to purchases after authentication state changes.
     */
    private void onAuthStateChanged(FirebaseAuth auth) {
        syncPurchasesUser();
    }

    /**
     * Handle successful GitHub task sign in.
     */
    private void onGithubTaskSuccess(String callbackId, AuthResult authResult) {
        syncPurchasesUser();
        resolvePromise(callbackId, "success", "");
    }

    /**
     * Handle failed GitHub task sign in.
     */
    private void onGithubTaskFailure(String callbackId, Exception e) {
        postCloseSignInPopup();
        resolvePromise(callbackId, "", "error");
        showAlert(getString(R.string.default_error_alert_title), e.getLocalizedMessage());
    }

    /**
     * Handle successful GitHub auth sign in.
     */
    private void onGithubAuthSuccess(String callbackId, AuthResult authResult) {
        syncPurchasesUser();
        resolvePromise(callbackId, "success", "");
    }

    /**
     * Handle failed GitHub auth sign in.
     */
    private void onGithubAuthFailure(String callbackId, Exception e) {
        postCloseSignInPopup();
        resolvePromise(callbackId, "", "error");
        showAlert(getString(R.string.default_error_alert_title), e.getLocalizedMessage());
    }

    /**
     * Always consume the event when the WebView is long-clicked.
     */
    private static boolean alwaysConsumeLongClick(View view) {
        return true;
    }

    /**
     * Updates account info in the running WebView.
     *
     * @param data The payload to send to the running WebView as a JSON string.
     */
    private void updateAccountInfo(String data) {
        webView.evaluateJavascript("window.ACI && window.ACI.updateAccountInfo(" + data + ")", null);
    }

    /**
     * Handle the JavaScript response to the back press.
     *
     * @param result The JavaScript string result of the evaluation.
     */
    private void onVirtualBackResult(String result) {
        // The result of "true" or "false" is passed from the JavaScript as a string from a boolean.
        if ("false".equals(result)) {
            showConfirmDialog();
        }
    }

    /**
     * Sending a message to the WebView that the physical back button has been pressed.
     */
    private void sendVirtualBack() {
        webView.evaluateJavascript("window.ACI && window.ACI.virtualBack()", this::onVirtualBackResult);
    }

    /**
     * Send a key press to the WebView.
     */
    private void dispatchKeyToEditor(String key) {
        webView.evaluateJavascript("window.ACI && window.ACI.dispatchKey('" + key + "')", null);
    }

    /**
     * Run a page navigation operation in the WebView.
     *
     * @param query The properly escaped query string to navigate to.
     */
    private void navigateToQuery(String query) {
        webView.loadUrl("javascript:window.location.search='" + query + "'");
    }

    /**
     * Initialize file data from the current launch URI.
     */
    private void initAsyncFile() {
        webView.evaluateJavascript(String.format("window.ACI && window.ACI.initAsync({fileName:%s, externalPath:%s})", JSONObject.quote(getFileName(launchUri)), JSONObject.quote(launchUri.toString())), null);
    }

    /**
     * Helper function for updating the WebView file list.
     */
    private void refreshFileList() {
        webView.evaluateJavascript("window.ACI && window.ACI.updateFileList()", null);
    }

    /**
     * Helper function for refreshing the current WebView file.
     */
    private void reloadCurrentFile() {
        webView.evaluateJavascript("window.ACI && window.ACI.reloadCurrentFile()", null);
    }

    /**
     * Clear the Firebase user in the WebView.
     */
    private void clearFirebaseUser() {
        webView.evaluateJavascript("window.ACI && window.ACI.setFirebaseUserAsync(null)", null);
    }

    /**
     * Set the Firebase user in the WebView.
     */
    private void setFirebaseUser(String payload) {
        webView.evaluateJavascript("window.ACI && window.ACI.setFirebaseUserAsync(" + payload + ")", null);
    }

    /**
     * Helper function for passing a list of SDK packages to the WebView.
     *
     * @param payload A JSON string of the packages to send to the WebView.
     */
    private void setPackageList(String payload) {
        webView.evaluateJavascript("window.ACI && window.ACI.setPackageList(" + payload + ")", null);
    }

    /**
     * Helper function for passing detailed information to the running WebView using JavaScript.
     *
     * @param callbackId The ID of the callback to be resolved on the WebView.
     * @param value      A string value to be passed to the JavaScript. This value will be escaped
     *                   internally, so it should not already be escaped.
     * @param error      The error status to be passed to the JavaScript. This value will be escaped
     *                   internally, so it should not already be escaped.
     */
    private void resolvePromiseJs(String callbackId, String value, String error) {
        // The values are placed in single-quoted JavaScript strings.
        String js = "window.ACI && window.ACI.setPromiseValue('" + escapeJs(callbackId) + "',";

        js += "'" + escapeJs(value) + "',";
        js += "'" + escapeJs(error) + "')";

        webView.evaluateJavascript(js, null);
    }

    /**
     * Sign in to Firebase with the indicated provider
     *
     * @param provider   The provider to use for sign in (either "google" or "github").
     * @param callbackId The callback ID passed by the WebView JavaScript to be resolved on
     *                   completion. If null, the WebView will simply not be updated with the result.
     */
    public void signIn(String provider, String callbackId) throws PackageManager.NameNotFoundException {
        FirebaseAuth auth = FirebaseAuth.getInstance();

        if ("google".equals(provider)) {
            // Check for the availability of the Google Play Services before attempting to use any
            // Google API.
            if (FileUtils.isPlayServicesAvailable(this)) {
                GetSignInWithGoogleOption googleIdOption = new GetSignInWithGoogleOption.Builder(getString(R.string.default_web_client_id)).build();
                GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(googleIdOption).build();

                if(credentialManager == null) {
                    credentialManager = CredentialManager.create(this);
                }

                credentialManager.getCredentialAsync(
                        this,
                        request,
                        null,
                        ContextCompat.getMainExecutor(this),
                        new CredentialManagerCallback() {
                            @Override
                            public void onResult(Object result) {
                                onSignInSuccess((GetCredentialResponse) result);
                            }

                            @Override
                            public void onError(Object e) {
                                onSignInError((GetCredentialException) e);
                            }

                            public void onSignInSuccess(GetCredentialResponse result) {
                                handleGoogleCredential(result, callbackId);
                            }

                            public void onSignInError(GetCredentialException e) {
                                handleGoogleSignInError(e, callbackId);
                            }
                        }
                );
            } else {
                showAlert(getString(R.string.default_error_alert_title), getString(R.string.google_services_error_alert_body));
            }
        } else if ("github".equals(provider)) {
            OAuthProvider.Builder providerBuilder = OAuthProvider.newBuilder("github.com");

            providerBuilder.setScopes(new ArrayList<String>() {{
                add("user:email");
            }});

            // Finish a pending sign in if there is one.
            Task<AuthResult> pending = auth.getPendingAuthResult();

            if (pending != null) {
                pending
                        .addOnSuccessListener(r -> onGithubTaskSuccess(callbackId, r))
                        .addOnFailureListener(e -> onGithubTaskFailure(callbackId, e));
            } else {
                // There's no pending result, so the provider flow will need to be initiated.
                auth
                        .startActivityForSignInWithProvider(this, providerBuilder.build())
                        .addOnSuccessListener(r -> onGithubAuthSuccess(callbackId, r))
                        .addOnFailureListener(e -> onGithubAuthFailure(callbackId, e));
            }
        }
    }

    /**
     * Open an external link.
     *
     * @param url  The target URL to open.
     * @param mode "system" to open the link externally; any other value opens it in-app.
     */
    public void openLink(String url, String mode) {
        if ("system".equals(mode)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException exception) {
                // A link that no installed app handles is ignored.
            }
        } else {
            Intent intent = new Intent(this, WebViewActivity.class);
            Bundle extras = new Bundle();

            extras.putString("externalLink", url);
            extras.putString("domain", ensureProxyServer());
            intent.putExtras(extras);
            startActivity(intent);
        }
    }

    /**
     * Open the page for managing Purchases subscriptions.
     */
    public void openSubscriptions() {
        try {
            String url = String.format("https://play.google.com/store/account/subscriptions?package=%s", getApplicationContext().getPackageName());
            Intent launch = new Intent(Intent.ACTION_VIEW);

            launch.setData(Uri.parse(url));
            startActivity(launch);
        } catch (Exception e) {
            // Failures to open the page are ignored.
        }
    }

    /**
     * Send a message to the WebView indicating that the desired UID is ready.
     */
    public void sendPendingUid() {
        if (!uidReported) {
            uidReported = true;

            if (pendingUid != null) {
                postFirebaseUser(pendingUid);
            }
        }
    }

    /**
     * Opens the keyboard settings for the device.
     */
    public void openKeyboardSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_HARD_KEYBOARD_SETTINGS));
        } catch (Exception exception) {
            // Failures to launch the settings are ignored.
        }
    }

    /**
     * Read an external URI as text.
     *
     * @param externalUri The URL to read text from.
     */
    public String readUriText(Uri externalUri) {
        String output = "";

        try (InputStream stream = getContentResolver().openInputStream(externalUri)) {
            if (stream != null) {
                output = FileUtils.readStreamToString(stream, StandardCharsets.UTF_8);
            }
        } catch (Exception exception) {
            return FileBridge.errorResponse(100, exception.getLocalizedMessage());
        }

        return FileBridge.stringResponse(output);
    }

    /**
     * Read an external URI as text.
     *
     * @param externalUri The URL to read text from.
     */
    public String readUriTextFromString(String externalUri) {
        return readUriText(Uri.parse(externalUri));
    }

    /**
     * Serve a filesystem path from the primary server on localhost.
     *
     * @param path The path being served.
     */
    public void serveFile(String path) {
        File target = new File(path);

        if (primaryServer == null) {
            primaryPort = FileServer.choosePort(primaryAltPorts, 5051);
            primaryServer = new FileServer("localhost", primaryPort, target, true);
            primaryServer.startServer();
        } else {
            primaryServer.setRootDirs(new ArrayList<>(Collections.singletonList(target)));

            if (!primaryServer.isAlive()) {
                primaryServer.startServer();
            }
        }
    }

    /**
     * Synchronize Purchases subscriptions with Firebase.
     */
    public void syncPurchasesUser() {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        String userId;

        if (currentUser != null) {
            userId = currentUser.getUid();

            if (Purchases.isConfigured()) {
                Purchases.getSharedInstance().logIn(userId);
            } else {
                Purchases.configure(new PurchasesConfiguration.Builder(this, getString(R.string.google_maps_key)).appUserID(userId).build());
            }

            postFirebaseUser(userId);
        } else {
            if (Purchases.isConfigured()) {
                Purchases.getSharedInstance().logOut();
            }

            postClearFirebaseUser();
        }
    }

    /**
     * Check whether a given URL is reachable.
     *
     * @param targetUrl A URL to check for accessibility.
     */
    public boolean isUrlReachable(String targetUrl) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(targetUrl).openConnection();

            try {
                connection.connect();

                return connection.getResponseCode() != -1;
            } finally {
                connection.disconnect();
            }
        } catch (IOException unavailableException) {
        }

        return false;
    }

    /**
     * Restore previous successful purchases.
     */
    public void restorePurchases(String callbackId) {
        PurchaseHelper manager = getBillingManager();

        if (manager != null) {
            manager.restorePurchases(new PurchaseHelper.RestoreListener() {
                @Override
                public void onRestoreSuccess() {
                    runOnUiThread(() -> sendRestoreSuccess(callbackId));
                }

                @Override
                public void onRestoreError(String error) {
                    runOnUiThread(() -> sendRestoreError(callbackId, error));
                }

                @Override
                public void onNoPurchases() {
                    runOnUiThread(() -> sendNoPurchases(callbackId));
                }

                private void sendRestoreSuccess(String callbackId) {
                    try {
                        JSONObject result = new JSONObject();
                        result.put("success", true);
                        resolvePromise(callbackId, result.toString(), null);
                    } catch (JSONException e) {
                        resolvePromise(callbackId, null, "JSON error");
                    }
                }

                private void sendRestoreError(String callbackId, String error) {
                    resolvePromise(callbackId, null, error);
                }

                private void sendNoPurchases(String callbackId) {
                    try {
                        JSONObject result = new JSONObject();
                        result.put("success", false);
                        result.put("message", "No purchases to restore");
                        resolvePromise(callbackId, result.toString(), null);
                    } catch (JSONException e) {
                        resolvePromise(callbackId, null, "JSON error");
                    }
                }
            });
        } else {
            // Handle the case where BillingManager is not available
            resolvePromise(callbackId, null, "BillingManager not available");
        }
    }

    /**
     * Set the mode used for opening links.
     *
     * @param linkMode A label representing the chosen link mode.
     */
    public void setLinkMode(String linkMode) {
        this.linkMode = linkMode;
    }

    /**
     * Request a Firebase token asynchronously.
     *
     * @param callbackId When the token is available, it will be passed to the indicated callback.
     */
    public void requestIdToken(String callbackId) {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

        if (currentUser == null) {
            resolvePromise(callbackId, "", "expired");
        } else {
            // Only one token request can be pending at a time.
            if (pendingCallbackId != null) {
                resolvePromise(callbackId, "", "concurrent");
            } else {
                pendingCallbackId = callbackId;
                currentUser.getIdToken(false).addOnCompleteListener(this);
            }
        }
    }

    /**
     * Helper function for getting an initialized instance of BillingManager.
     *
     * @return Initialized BillingManager or null.
     */
    public PurchaseHelper getBillingManager() {
        // Check for the availability of the Google Play Services before attempting to use any
        // Google API.
        if (FileUtils.isPlayServicesAvailable(this)) {
            if (billingManager == null) {
                billingManager = new PurchaseHelper(this);
                billingManager.setListener(this);
            }

            return billingManager;
        }

        showAlert(getString(R.string.default_error_alert_title), getString(R.string.google_services_error_alert_body));

        return null;
    }

    /**
     * Get the mode used for opening links.
     *
     * @return A label representing the chosen link mode.
     */
    public String getLinkMode() {
        return linkMode;
    }

    /**
     * Set the IME mode of the editor.
     *
     * @param mode Either "code" or "basic".
     */
    public void setImeMode(String mode) {
        webView.setImeMode(mode);
    }

    /**
     * Returns the name of the file for display purposes.
     *
     * @param contentUri The content-based URI received for the file.
     */
    public String getFileName(Uri contentUri) {
        String result = null;

        if ("content".equals(contentUri.getScheme())) {
            try (Cursor cursor = getContentResolver().query(contentUri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // Try to get the display name, or get a blank string in the absence of that
                    // information.
                    int nameIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);

                    if (nameIndex >= 0) {
                        result = cursor.getString(nameIndex);
                    } else {
                        result = "";
                    }
                }
            } catch (Exception exception) {
                result = "";
            }
        }

        if(result == null) {
            String fullPath = contentUri.getPath();

            if (fullPath != null) {
                // Trim the filename from the end of the path.
                int i = fullPath.lastIndexOf('/');

                if (i != -1) {
                    result = fullPath.substring(i + 1);
                } else {
                    result = fullPath;
                }
            } else {
                result = "";
            }
        }

        return result;
    }

    /**
     * Get the file helper for the current activity.
     */
    public FileBridge getFileHelper() {
        return fileHelper;
    }

    /**
     * Get the IME mode being used by the editor.
     */
    public String getImeMode() {
        return webView.getImeMode();
    }

    /**
     * Set the arrow key behavior for the volume keys.
     *
     * @param arrowMode The desired arrow key mode.
     */
    public void setArrowMode(ArrowKeyMode arrowMode) {
        this.arrowMode = arrowMode;
    }

    /**
     * Get the URL being used to access the primary server, if it exists.
     *
     * @return A URL string if the server exists, and null otherwise.
     */
    public String getPrimaryServerUrl() {
        if (primaryServer == null) {
            return null;
        }

        return primaryServer.getServerUrl();
    }

    /**
     * Sign out and return to the initial login state.
     */
    public void signOut() {
        try {
            if (Purchases.isConfigured()) {
                Purchases.getSharedInstance().logOut();
            }

            FirebaseAuth.getInstance().signOut();

            if (credentialManager != null) {
                ClearCredentialStateRequest clearRequest = new ClearCredentialStateRequest();
                credentialManager.clearCredentialStateAsync(
                        clearRequest,
                        null,
                        ContextCompat.getMainExecutor(this),
                        new CredentialManagerCallback() {
                            @Override
                            public void onResult(Object result) {
                                onClearSuccess((Void) result);
                            }
                            @Override
                            public void onError(Object e) {
                                onClearError((ClearCredentialException) e);
                            }

                            public void onClearSuccess(Void result) {
                            }

                            public void onClearError(ClearCredentialException e) {
                            }
                        });
            }
        } catch (Exception exception) {
            Toast.makeText(this, "Unexpected Error.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Add packages retrieved from the in-app billing SDK to the WebView using JavaScript.
     *
     * @param packages A collection of Purchases packages.
     */
    @Override
    public void onPackagesLoaded(List<com.revenuecat.purchases.Package> packages) {
        sendPackageList(packages);
    }

    /**
     * Given a URI, copy its contents into the given directory.
     *
     * @param sourceUri       The source content URI.
     * @param targetDirectory The target directory where the file should be copied.
     */
    public void saveIncomingFile(Uri sourceUri, String targetDirectory) {
        DocumentFile info = DocumentFile.fromSingleUri(this, sourceUri);

        if (info == null) {
            return;
        }

        String name = info.getName();

        if (name == null) {
            return;
        }

        String outputPath = targetDirectory + File.separatorChar + name;

        if (!isInsideDirectory(new File(targetDirectory), new File(outputPath))) {
            return;
        }

        if (fileHelper.pathExists(outputPath)) {
            if (!isFinishing()) {
                // Create and show a dialog for confirming file replacement.
                new AlertDialog.Builder(this).setMessage(getString(R.string.import_overwrite_message, name)).setNegativeButton(R.string.cancel_button, EditorActivity::cancelDialogClick).setPositiveButton(R.string.alert_confirm_button, (dialog, confirm) -> copyUriToFile(sourceUri, outputPath, dialog, confirm)).create().show();
            }
        } else {
            try (InputStream stream = getContentResolver().openInputStream(sourceUri);
                 FileOutputStream target = new FileOutputStream(outputPath)) {
                if (stream != null) {
                    FileUtils.copy(stream, target);
                }
            } catch (Exception exception) {
                exception.printStackTrace();

                // A failed copy leaves no partial file, and the user is told.
                new File(outputPath).delete();
                Toast.makeText(this, R.string.file_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Check whether a file lies within the given directory.
     *
     * @param directory The directory that should contain the file.
     * @param file      The file to check.
     */
    static boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath();
            String path = file.getCanonicalPath();

            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException exception) {
            return false;
        }
    }

    /**
     * Add purchases to the WebView using JavaScript.
     *
     * @param purchaseToken The token of the purchase.
     * @param transactionId The transaction ID of the purchase.
     * @param productId     The ID of the product.
     */
    @Override
    public void onPurchased(String purchaseToken, String transactionId, String productId) {
        JSONObject data = new JSONObject();

        try {
            data.put("productId", productId);
            data.put("purchaseToken", purchaseToken);
            data.put("transactionId", transactionId);
        } catch (JSONException exception) {
            // Allow empty JSON if there's an exception in creating the object.
        }

        final String payload = data.toString();

        webView.post(() -> updateAccountInfo(payload));
    }

    /**
     * Start a secondary server, if it isn't already running.
     *
     * @param path The path being served.
     */
    public String startSecondaryServer(String path) {
        File target = new File(path);

        if (secondaryServer == null) {
            secondaryPort = FileServer.choosePort(secondaryPorts, 6051);
            secondaryServer = new FileServer("localhost", secondaryPort, target, true);
            secondaryServer.startServer();
        } else {
            secondaryServer.setRootDirs(new ArrayList<>(Collections.singletonList(target)));

            if (!secondaryServer.isAlive()) {
                secondaryServer.startServer();
            }
        }

        return secondaryServer.getServerUrl();
    }

    /**
     * Write text and/or base64 content to a Uri, or queue the write until storage permission is
     * granted.
     *
     * @param externalUri  The URI of the file to write to.
     * @param text         The text to write to the file.
     * @param textEncoding The encoding to use when writing the file.
     * @param hasBom       Whether to include a Byte Order Mark.
     */
    public String writeFileOrQueue(String externalUri, String text, String textEncoding, boolean hasBom) {
        if (requestPermissionIfNeeded(Manifest.permission.WRITE_EXTERNAL_STORAGE, 300)) {
            return writeFileContent(externalUri, text, textEncoding, hasBom);
        } else {
            pendingUri = externalUri;
            pendingText = text;
            pendingEncoding = textEncoding;
            pendingBom = hasBom;

            // Nothing is written yet: the write waits for the permission.
            return FileBridge.errorResponse(OsConstants.EACCES, getString(R.string.export_no_storage));
        }
    }

    /**
     * Handle intent activity results.
     *
     * @param requestCode The code for the request, determined by the data being requested.
     * @param resultCode  The code for the result, determined by the result of the operation.
     * @param data        The resulting data from the request represented as an intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 100:
                if (fileChooserCallback == null) {
                    return;
                }

                fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                fileChooserCallback = null;

                break;
            case 150:
                // Files selected for import.
                if (targetDirectory == null || data == null) {
                    break;
                }

                if (!fileHelper.pathExists(targetDirectory)) {
                    Toast.makeText(this, R.string.import_no_storage, Toast.LENGTH_LONG).show();
                } else {
                    ClipData clipboard = data.getClipData();

                    if (clipboard == null) {
                        Uri next = data.getData();

                        if (next != null) {
                            saveIncomingFile(next, targetDirectory);
                        }
                    } else {
                        // If startForResult was given a clipboard in the result data, then the
                        // user selected multiple files.
                        for (int i = 0; i < clipboard.getItemCount(); i++) {
                            saveIncomingFile(clipboard.getItemAt(i).getUri(), targetDirectory);
                        }
                    }

                    postRefreshFileList();
                }

                break;
            case 700:
                if (pendingRedirectUrl != null) {
                    openLink(pendingRedirectUrl, linkMode);
                }

                pendingRedirectUrl = null;

                break;
            default:
                break;
        }
    }

    /**
     * Handle responses for Firebase authentication tokens.
     *
     * @param task The task containing the completed response.
     */
    @Override
    public void onComplete(Task task) {
        if (task.isSuccessful()) {
            GetTokenResult result = (GetTokenResult) task.getResult();

            if (result != null) {
                resolvePromise(pendingCallbackId, result.getToken(), "");
            } else {
                resolvePromise(pendingCallbackId, "", "");
            }
        } else {
            resolvePromise(pendingCallbackId, "", "error");
        }

        pendingCallbackId = null;
    }

    /**
     * Perform initialization only necessary to the initial activity launch.
     *
     * @param savedInstanceState The previous instance state when being reactivated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editor);

        launchUri = getIntent().getData();

        if (launchUri != null) {
            String scheme = launchUri.getScheme();

            if ("content".equals(scheme)) {
                if (requestPermissionIfNeeded(Manifest.permission.READ_EXTERNAL_STORAGE, 200)) {
                    urlQuery = buildFileQuery(launchUri);
                }
            } else if ("https".equals(scheme) || "http".equals(scheme)) {
                String externalQuery = launchUri.getQuery();

                if (externalQuery != null) {
                    urlQuery = "?" + externalQuery;
                } else {
                    urlQuery = "";
                }
            } else if ("spck".equals(scheme)) {
                urlQuery = buildConnectQuery(launchUri);
            }
        } else {
            urlQuery = "";
        }

        webView = findViewById(R.id.main_web_view);

        fileHelper = new FileBridge(this);

        // Long presses on the WebView are always consumed.
        webView.setLongClickable(true);
        webView.setOnLongClickListener(EditorActivity::alwaysConsumeLongClick);
        pageLoadFlag = false;

        setupWebView();

        SharedPreferences preferences = getSharedPreferences("editor", MODE_PRIVATE);

        // Default to using the editor if the Chrome version cannot be parsed.
        setImeMode(preferences.getString("ime_mode", chromeVersion >= 60 || chromeVersion <= 1 ? "code" : "basic"));

        try {
            final String consoleCode = FileUtils.readStreamToString(getAssets().open(getString(R.string.console_resource)), StandardCharsets.UTF_8);

            FileServer.registerInjector(null, "text/html", consoleSink, new HashMap<String, String>() {{
                put("consoleCode", consoleCode);
            }});
        } catch (IOException ex) {
            Toast.makeText(this, "Could not load console.", Toast.LENGTH_LONG).show();
        }

        // Listen for authentication state changes.
        try {
            observeAuthState();
        } catch (Exception exception) {
            Toast.makeText(this, "Error authenticating.", Toast.LENGTH_LONG).show();
        }

        try {
            Purchases.configure(new PurchasesConfiguration.Builder(this, getString(R.string.google_maps_key)).build());
        } catch (Exception exception) {
            Toast.makeText(this, "Error initializing libraries.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Perform activity cleanup for when actually exiting.
     */
    @Override
    protected void onDestroy() {
        if (primaryServer != null) {
            primaryServer.stopServer();
        }

        if (proxyServer != null) {
            proxyServer.stopServer();
        }

        if (secondaryServer != null) {
            secondaryServer.stopServer();
        }

        if (billingManager != null) {
            billingManager.close();
        }

        if (webView != null) {
            ViewGroup parent = (ViewGroup) webView.getParent();

            if (parent != null) {
                parent.removeAllViews();
            }

            webView.removeAllViews();
            webView.destroy();
        }

        if (popupView != null) {
            popupView.destroy();
        }

        super.onDestroy();
    }

    /**
     * Handle the back button, and use the volume keys as arrow keys in the editor.
     *
     * @param keyCode    The key ID for the key being handled.
     * @param keyPayload A KeyEvent representing the key action.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyPayload) {
        if (keyPayload.getAction() == KeyEvent.ACTION_DOWN) {
            // Report back-button inputs to the WebView.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                webView.post(this::sendVirtualBack);

                return true;
            }

            // Volume buttons work as arrow keys on the editor screen.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (currentScreen != null && "editor".equals(currentScreen)) {
                    if (arrowMode != ArrowKeyMode.NONE) {
                        String arrowKey = null;

                        if (arrowMode == ArrowKeyMode.VERTICAL) {
                            arrowKey = keyCode == KeyEvent.KEYCODE_VOLUME_UP ? "up" : "down";
                        } else if (arrowMode == ArrowKeyMode.HORIZONTAL
                                ? keyCode != KeyEvent.KEYCODE_VOLUME_UP
                                : keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                            arrowKey = "right";
                        } else {
                            arrowKey = "left";
                        }

                        final String passedKey = arrowKey;

                        webView.post(() -> dispatchKeyToEditor(passedKey));

                        return true;
                    }
                }
            }
        }

        return super.onKeyDown(keyCode, keyPayload);
    }

    /**
     * Handle new intents for custom scheme links.
     *
     * @param intent The new activity intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);

        Uri externalUri = intent.getData();

        // Only custom scheme links are handled here.
        if (externalUri != null && "spck".equals(externalUri.getScheme())) {
            String connectAction = buildConnectQuery(externalUri);

            // If the WebView exists and the query is not empty, the query should be sent to the
            // WebView immediately.
            if (webView != null && !connectAction.isEmpty()) {
                webView.post(() -> navigateToQuery(connectAction));
            }
        }
    }

    /**
     * Handle runtime permission callbacks.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 200:
                // Note that only the results for relevant permissions need to be checked here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (launchUri != null && webView != null) {
                        urlQuery = buildFileQuery(launchUri);
                        webView.post(this::initAsyncFile);

                        break;
                    }
                }

                Toast.makeText(this, R.string.no_storage_permission_message, Toast.LENGTH_LONG).show();

                break;
            case 300:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (pendingUri != null) {
                        // The page was told that the write waits, so a failure now is shown here.
                        if (!"{}".equals(writeFileContent(pendingUri, pendingText, pendingEncoding, pendingBom))) {
                            Toast.makeText(this, R.string.file_error, Toast.LENGTH_LONG).show();
                        }

                        pendingUri = null;
                        pendingText = null;
                    }
                } else {
                    Toast.makeText(this, R.string.export_no_storage, Toast.LENGTH_LONG).show();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Restart the proxy server if it is not running, and reload the page.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (webView == null) {
            return;
        }

        if (proxyServer == null || !proxyServer.isAlive()) {
            ensureProxyServer();

            if (useLocalServer) {
                webView.loadUrl(baseUrl + urlQuery);
            } else {
                webView.loadUrl("http://localhost:19992" + urlQuery);
            }
        }
    }

    /**
     * An enum of the arrow key modes for the volume keys.
     */
    public enum ArrowKeyMode {
        HORIZONTAL,

        REVERSED_HORIZONTAL,

        VERTICAL,

        NONE
    }
}
