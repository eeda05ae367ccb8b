/*
 * Runs the editor as a web page in a WebView loaded from a local backend server, and gives that
 * page a request proxy, file choosers, popups and content-resolver reads and writes. onCreate
 * first sets the screen orientation. It then turns the launch intent into a query string: an
 * http(s) query, or, for a content URI, the file name and path after the file is read into
 * pendingContent. Next it starts the backend through ensureServer and loads the server address
 * plus that query. The WebViewClient shows the view on the first request that is not for the
 * editor page, rebuilds the WebView if its renderer dies, and answers "/proxy" requests through
 * OkHttp. Storage permissions are requested with codes 200 (read at launch) and 300 (write), and
 * onRequestPermissionsResult resumes that work from launchUri and the pending fields. The static
 * fields initialQuery, fileServer, serverPort and pageShown belong to the class, not to one
 * activity instance.
 */
package io.talnetor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.OpenableColumns;
import android.system.OsConstants;
import android.util.Base64;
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

import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class EditorActivity extends Activity {

	/**
	 * Request code that ties startActivityForResult in onShowFileChooser to the branch in
	 * onActivityResult.
	 */
	private final static int FILECHOOSER_RESULTCODE = 100;
	private CustomWebView webView;
	private WebView popupView;
	private String baseUrl;
	/**
	 * At most one chooser callback is held at a time: it waits for onActivityResult, or is
	 * answered with null when a newer chooser replaces it.
	 */
	private ValueCallback<Uri[]> fileChooserCallback;
	/**
	 * Major Chrome version parsed from the user agent in setupWebView; it stays -1 when unknown,
	 * which keeps the character-mode default off.
	 */
	private int chromeVersion = -1;
	/**
	 * Appended to the backend address on every load, including the reload after a renderer crash.
	 */
	static String initialQuery = "";

	// File server
	static FileServer fileServer;
	/**
	 * Overwritten by serveFile with the port picked from fallbackPorts.
	 */
	static int serverPort = 7700;
	/**
	 * Candidate ports passed to FileServer.pickPort: this list is for the backend server, the next
	 * one for the file server.
	 */
	static final int[] primaryPorts = {7600, 8700, 9800, 7601, 8701, 9801, 10001, 21001};
	static final int[] fallbackPorts = {7700, 8800, 9900, 7701, 8801, 9901, 11001, 22001};
	static final ConsoleAssets consoleAssets = new ConsoleAssets();

	// Backend server
	private BackendServer backendServer;
	
	// Launch data
	private Uri launchUri;
	/**
	 * Text of the launched file, read by buildFileQuery and handed out only once by
	 * takePendingContent.
	 */
	private String pendingContent;

	// Pending write awaiting permission
	private String pendingPath;
	/**
	 * saveFile stores its arguments here when write permission is missing, and they are replayed
	 * once request code 300 is granted.
	 */
	private String pendingData;
	private boolean pendingBase64;

	// Set once the WebView has been made visible
	static boolean pageShown;

	// Proxy requests
	private OkHttpClient httpClient;
	/**
	 * Shared by the proxy's request threads, so every use goes through a synchronized block.
	 */
	private SimpleDateFormat dateFormat;
	/**
	 * Reason phrases for proxied responses; any code not listed falls back to OkHttp's own
	 * message.
	 */
	static final SparseArray<String> statusReasons;
	static {
		statusReasons = new SparseArray<>();
		statusReasons.put(200, "OK");
		statusReasons.put(201, "Created");
		statusReasons.put(202, "Accepted");
		statusReasons.put(204, "No Content");
		statusReasons.put(400, "Bad Request");
		statusReasons.put(401, "Unauthorized");
		statusReasons.put(403, "Forbidden");
		statusReasons.put(404, "Not Found");
		statusReasons.put(405, "Method Not Allowed");
		statusReasons.put(406, "Not Acceptable");
		statusReasons.put(407, "Proxy Authentication Required");
		statusReasons.put(408, "Request Timeout");
		statusReasons.put(409, "Conflict");
		statusReasons.put(410, "Gone");
		statusReasons.put(411, "Length Required");
		statusReasons.put(412, "Precondition Failed");
		statusReasons.put(413, "Payload Too Large");
		statusReasons.put(414, "URI Too Long");
		statusReasons.put(429, "Too Many Requests");
		statusReasons.put(500, "Internal Server Error");
		statusReasons.put(502, "Bad Gateway");
		statusReasons.put(503, "Service Unavailable");
		statusReasons.put(511, "Network Authentication Required");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Results that arrive with no callback pending are dropped; parseResult gives null on
		// cancel, and the callback is cleared so it is never answered twice.
		if (requestCode == FILECHOOSER_RESULTCODE) {
			if (fileChooserCallback == null) return;
			fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
			fileChooserCallback = null;
		}
	}
	
	@Override
 	public void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
 		setContentView(R.layout.editor);
 
 		WindowSetup.apply(this);
 		// Mode 0 is a private preferences file; a stored orientation other than the two named
 		// values falls through to full sensor.
 		SharedPreferences prefs = getSharedPreferences("editor", 0);
		String orientation = prefs.getString(
			"orientation",
			getResources().getBoolean(R.bool.isTablet) ? "landscape" : "portrait"
		);
		switch (orientation) {
			case "landscape":
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
				break;
			case "portrait":
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
				break;
			default:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}

 		launchUri = getIntent().getData();
		if (launchUri != null) {
			String scheme = launchUri.getScheme();
			if (scheme != null) {
				switch (scheme)	{
					case "http":
					case "https":
						String query = launchUri.getQuery();
						if (query != null) initialQuery = "?" + query;
						else initialQuery = "";
						break;
					case "content":
						// Without read permission this starts the request and leaves the query
						// alone; the file is then loaded in onRequestPermissionsResult under code
						// 200.
						if (requestPermissionIfNeeded(Manifest.permission.READ_EXTERNAL_STORAGE, 200)) {
							initialQuery = buildFileQuery(launchUri);
						}
						break;
				}
			}
		} else {
			initialQuery = "";
		}

		// Gives the HTTP date layout without the zone, which responseHeaders appends as " GMT";
		// Locale.US keeps the day and month names in English.
		dateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		httpClient = new OkHttpClient();
 		webView = findViewById(R.id.webView);
 		// Reset before loading so this instance reveals its WebView again.
 		pageShown = false;
 		// Must run before loadUrl so the clients see the first requests, and before the
 		// character-mode default, which reads chromeVersion.
 		setupWebView();
		
 		webView.loadUrl(ensureServer() + initialQuery);
		webView.requestFocus();
		
		// The stored preference wins; otherwise character mode is on only for Chrome versions 2 to
		// 59.
		boolean characterMode = prefs.getBoolean("character_mode", chromeVersion < 60 && chromeVersion > 1);
		setCharacterMode(characterMode);

		// Load the Eruda console
		try {
			// The console script is read as UTF-8 and passed to FileServer.serveHtml under the key
			// consoleCode; a failed read only shows a toast.
			final String consoleCode = IOUtils.toString(getAssets().open("eruda/eruda.js"), StandardCharsets.UTF_8);
			FileServer.serveHtml(null, "text/html", consoleAssets, new HashMap<String, String>() {{put("consoleCode", consoleCode);}});
		} catch (IOException e) {
			Toast.makeText(this, "Could not load console.", Toast.LENGTH_LONG).show();
		}
 	}
 
 	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		// An alpha of 1 out of 255 makes the background almost fully transparent.
		webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
 		webView.setWebViewClient(new WebViewClient() {
			private boolean isEditorUrl(String url) {
				// Matches the bare base address, with a trailing slash, with index.html, or with a
				// query; the query form compares case-sensitively, the others ignore case.
				return baseUrl != null && (
					url.equalsIgnoreCase(baseUrl) ||
					url.equalsIgnoreCase(baseUrl + "/") ||
					url.equalsIgnoreCase(baseUrl + "/index.html") ||
					url.startsWith(baseUrl + "/?")
				);
			}
			
			@Override
			@TargetApi(Build.VERSION_CODES.M)
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// Passes the newer error object to the four-argument overload, so errors on both
				// API levels go through one path.
				onReceivedError(
					view,
					error.getErrorCode(),
					error.getDescription().toString(),
					request.getUrl().toString()
				);
			}
			
			@Override
			public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
				Log.e("EditorActivity", "Rendering process has crashed.");

				// Only the main WebView is rebuilt: it is detached and destroyed, the layout is
				// inflated again into the same parent, and the page is reloaded with the same
				// query.
				if (view.equals(webView)) {
					Log.e("EditorActivity", "Resetting WebView.");
					ViewGroup parent = (ViewGroup) view.getParent();
					parent.removeView(view);
					view.removeAllViews();
					webView = null;
					view.destroy();
					getLayoutInflater().inflate(R.layout.editor, parent, true);
					webView = findViewById(R.id.webView);

					if (webView != null) {
						setupWebView();
						webView.loadUrl(ensureServer() + initialQuery);
						webView.requestFocus();
					}
				}

				// Returning true reports the crash as handled, so the app process is not killed
				// along with the renderer.
				return true;
			}
			
			@Override
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			public WebResourceResponse shouldInterceptRequest(WebView view, final WebResourceRequest request) {
				String url = request.getUrl().toString();

				// The first request for anything other than the editor page reveals the view; the
				// change is posted because this callback runs off the UI thread.
				if (!isEditorUrl(url) && !pageShown) {
					pageShown = true;
					webView.post(new Runnable() {
						@Override
						public void run() {
							webView.setVisibility(View.VISIBLE);
						}
					});
				}

				String hostname = url.substring(url.indexOf("://") + 3);
				int piece = hostname.indexOf('/');
				if (piece < 0) return null;
				String resource = hostname.substring(piece);
				// The match is exact, so "/proxy?x" is not intercepted.
				if (resource.equalsIgnoreCase("/proxy")) return proxyRequest(request);

				return null;
			}

			private Map<String, String> responseHeaders(Response resp, String date) {
				Map<String, String> result = new HashMap<>();
				result.put("Connection", "close");
				result.put("Expires", "-1");
				result.put("Content-Type", resp.header("Content-Type", null));
				result.put("Pragma", resp.header("Pragma", null));
				result.put("Cache-Control", "no-cache");
				result.put("Vary", resp.header("Vary", null));
				result.put("Date", date + " GMT");
				return result;
			}

			// The page names the target in X-Proxy-To and sends any body base64-encoded in
			// X-Request-Body. Only Authorization, Accept and Content-Type are forwarded. Without a
			// body the builder keeps its default GET, whatever method the page used, and a missing
			// X-Proxy-To throws into the 404 error response below.
			private WebResourceResponse proxyRequest(WebResourceRequest request) {
				try {
					// Case-insensitive keys let lookups match the header names in whatever case
					// the WebView delivers them.
					TreeMap<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
					headers.putAll(request.getRequestHeaders());
					String body = headers.get("X-Request-Body");
					String method = request.getMethod();
					Request.Builder reqBuilder = new Request.Builder();
					reqBuilder.url(Objects.requireNonNull(headers.get("X-Proxy-To")));
					reqBuilder.cacheControl(CacheControl.FORCE_NETWORK);
					String auth = headers.get("Authorization");
					if (auth != null) reqBuilder.header("Authorization", auth);
					String accept = headers.get("Accept");
					if (accept != null) reqBuilder.header("Accept", accept);
					String contentType = headers.get("Content-Type");
					if (contentType != null) reqBuilder.header("Content-Type", contentType);
					if (body != null) {
						// With no Content-Type the body is sent without a media type.
						RequestBody requestBody = RequestBody.create(contentType == null ? null : MediaType.parse(contentType), Base64.decode(body, Base64.DEFAULT));
						System.out.print(requestBody);
						reqBuilder.method(method, requestBody);
					}
					// Runs synchronously on the WebView's request thread, which waits for the
					// upstream reply.
					Response proxiedResponse = httpClient.newCall(reqBuilder.build()).execute();
					Date now = new Date();
					// One formatter serves the WebView's request threads, one at a time.
					String date;
					synchronized (dateFormat) {
						date = dateFormat.format(now);
					}
					InputStream byteStream = null;
					if (proxiedResponse.body() != null) byteStream = proxiedResponse.body().byteStream();
					// The content type's parameters are not part of the MIME type; its charset is the encoding.
					String type = proxiedResponse.header("content-type", null);
					Matcher charset = Pattern.compile("charset=\"?([^;\"\\s]+)", Pattern.CASE_INSENSITIVE).matcher(type == null ? "" : type);
					// For example, "text/html; charset=ISO-8859-1" gives the MIME type "text/html"
					// and the encoding "ISO-8859-1"; without a charset the encoding defaults to
					// utf-8.
					return new WebResourceResponse(
						type == null ? null : type.split(";")[0].trim(),
						charset.find() ? charset.group(1) : "utf-8",
						proxiedResponse.code(),
						statusReasons.get(proxiedResponse.code(), proxiedResponse.message()),
						responseHeaders(proxiedResponse, date),
						byteStream
					);
				} catch (Exception e) {
					e.printStackTrace();
					// The page gets the error, not the path loaded as if nothing was intercepted.
					return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null,
						new ByteArrayInputStream(("ERROR: " + e.getMessage()).getBytes(StandardCharsets.UTF_8)));
				}
			}
 		});
 
 		webView.setWebChromeClient(new WebChromeClient() {
			 @Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				WebView.HitTestResult result = view.getHitTestResult();
				// A window is created only when the hit test carries an extra such as a link
				// target; otherwise true is returned and no window is sent.
				if (result.getExtra() != null) {
					// Only the newest window's WebView is kept: an earlier one is removed and destroyed.
					if (popupView != null) {
						view.removeView(popupView);
						popupView.destroy();
					}
					WebView wv = new WebView(EditorActivity.this);
					popupView = wv;
					view.addView(wv);
					// Setting the new WebView on the transport and sending the message makes the
					// requested page load into it.
					WebView.WebViewTransport wvTransport = (WebView.WebViewTransport) resultMsg.obj;
					wvTransport.setWebView(wv);
					resultMsg.sendToTarget();
				}
				return true;
			}

			 @Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				// An earlier unanswered request is given null so the page is not left waiting on
				// it.
				if (fileChooserCallback != null) {
					fileChooserCallback.onReceiveValue(null);
					fileChooserCallback = null;
				}

				fileChooserCallback = filePathCallback;
				Intent intent = fileChooserParams.createIntent();

				try {
					startActivityForResult(intent, FILECHOOSER_RESULTCODE);
				} catch (ActivityNotFoundException e) {
					// With no activity to pick files, the callback is dropped and false tells the
					// WebView that no chooser opened.
					fileChooserCallback = null;
					Toast.makeText(getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
					return false;
				}

				return true;
			}
 		});
 
 		// Exposes WebAppInterface to page script as the global "Android".
 		webView.addJavascriptInterface(new WebAppInterface(this), "Android");
		WebSettings webSettings = webView.getSettings();
 		webSettings.setDomStorageEnabled(true);
 		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setAllowContentAccess(true);
		String ua = webSettings.getUserAgentString();
		// Fills chromeVersion before onCreate reads it for the character-mode default.
		parseChromeVersion(ua);
		WebView.setWebContentsDebuggingEnabled(false);
 	}
 
 	@Override
	protected void onDestroy() {
		// The servers are stopped before the views are torn down.
		if (fileServer != null) fileServer.stop();
		if (backendServer != null) backendServer.stop();
		((ViewGroup) webView.getParent()).removeAllViews();
		webView.removeAllViews();
		webView.destroy();
		if (popupView != null) popupView.destroy();
		super.onDestroy();
	}
 
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks the page script first; the exit dialog opens only when it evaluates to the
        // string "false", and the key is consumed either way.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
			webView.evaluateJavascript(
				"ACI.virtualBack()",
				new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String value) {
						if (value.equals("false")) showExitDialog();
					}
				}
			);
        	return true;
		}
		
        return super.onKeyDown(keyCode, event);
    }

	public String readUriText(Uri uri) {
		// Returns "" when the resolver gives no stream and null on any failure.
		try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
			return inputStream == null ? "" : IOUtils.toString(inputStream, StandardCharsets.UTF_8);
		} catch (Exception e) {
			// No content rather than the error message as the document.
			Toast.makeText(this, R.string.read_file_error, Toast.LENGTH_LONG).show();
			return null;
		}
	}
	
	public String getServerAddress() {
		return fileServer == null ? null : fileServer.getAddress();
	}

	private int getFileSize(Uri uri) {
		// Returns -1 when there is no cursor or the query fails; an empty cursor makes getInt
		// throw, which also gives -1.
		try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
			if (cursor == null) return -1;
			cursor.moveToFirst();
			return cursor.getInt(0);
		} catch (Exception e) {
			return -1;
		}
	}
	
	public void serveFile(String path) {
		// The first call creates the server on a fallback port; later calls replace the served
		// list with just this file and start the server if it is not alive.
		if (fileServer == null) {
			serverPort = FileServer.pickPort(fallbackPorts, 5051);
			fileServer = new FileServer("localhost", serverPort, new File(path), true);
			fileServer.start();
		} else {
			fileServer.files = new ArrayList<>(Collections.singletonList(new File(path)));
			if (!fileServer.isAlive()) fileServer.start();
		}
	}
	
	public String takePendingContent() {
		// Returns the content once; later calls get null until buildFileQuery reads another file.
		String result = pendingContent;
		pendingContent = null;
		return result;
	}

	private boolean requestPermissionIfNeeded(String permission, int requestCode) {
		// Returns true when the permission is already granted; otherwise it starts the request and
		// returns false, and the answer arrives in onRequestPermissionsResult with this request
		// code.
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
			return false;
		} else {
			return true;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 200:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The page has already loaded without the file, so the query is rebuilt, which
					// reads the content into pendingContent, and the page's init is called with
					// the JSON-quoted name and URI.
					initialQuery = buildFileQuery(launchUri);
					webView.evaluateJavascript(
						String.format(
							"m.modules.main.initAsync({fileName:%s, externalPath:%s})",
							JSONObject.quote(getDisplayName(launchUri)),
							JSONObject.quote(launchUri.toString())
						),
						null
					);
				} else {
					Toast.makeText(this, R.string.read_permission_required, Toast.LENGTH_LONG).show();
				}
				break;
			case 300:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Replays the saved write; its result string is discarded.
					writeFileContent(pendingPath, pendingData, pendingBase64);
				} else {
					Toast.makeText(this, R.string.write_permission_required, Toast.LENGTH_LONG).show();
				}
		}
	}
	
	private void parseChromeVersion(String userAgent) {
		// For example, "Chrome/83.0.4103.106" gives 83; no match leaves chromeVersion unchanged.
		Matcher m = Pattern.compile("Chrom(e|ium)/([0-9]+)\\.").matcher(userAgent);
		if (m.find()) {
			String major = m.group(2);
			if (major != null) {
				try {
					 chromeVersion = Integer.parseInt(major);
				 } catch (NumberFormatException ignored) {
					 chromeVersion = -1;
				 }
			}
		}
	}
	
	public void openExternalLink(String url) {
		// The link and the backend address go to WebViewActivity as the extras "externalLink" and
		// "domain".
		Intent openLink = new Intent(this, WebViewActivity.class);	
		Bundle bundle = new Bundle();
		bundle.putString("externalLink", url);
		bundle.putString("domain", ensureServer());
		openLink.putExtras(bundle);
		startActivity(openLink);
	}

	public boolean isCharacterMode() {
		return webView.getCharacterMode();
	}

	public void setCharacterMode(boolean on) {
		webView.setCharacterMode(on);
	}

	@Override
 	protected void onPause() {
 		super.onPause();
 		Log.d("EditorActivity", "Pause.");
 	}

 	@Override
 	protected void onResume() {
 		super.onResume();
 		Log.d("EditorActivity", "Resume.");
 	}
	
	private void showExitDialog() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setPositiveButton(
			R.string.exit_yes_button,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Close the activity
					EditorActivity.this.finish();
				}
			}
		);
		adb.setNegativeButton(
			R.string.exit_no_button,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Do nothing
				}
			}
		);
		
		adb.setTitle(R.string.exit_dialog_title);
		TextView tv = new TextView(this);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		tv.setText(R.string.exit_dialog_message);
		tv.setPaddingRelative(35, 30, 35, 30);
		adb.setView(tv);
		AlertDialog about = adb.create();
		about.show();
	}
	
	private String ensureServer() {
		// Creates the backend on a primary port on first use and restarts it if it is not alive;
		// baseUrl is refreshed on every call because isEditorUrl compares against it.
		if (backendServer == null) {
			backendServer = new BackendServer(FileServer.pickPort(primaryPorts, 5050), getApplicationContext(), true);
			backendServer.start();
		} else if (!backendServer.isAlive()) {
			backendServer.start();
		}
		baseUrl = backendServer.getAddress();
		return baseUrl;
	}

	public String getDisplayName(Uri uri) {
		String result = null, scheme = uri.getScheme();
		// For a content URI the DISPLAY_NAME column is used, and a failed query gives "" without
		// trying the path.
		if (scheme != null && scheme.equals("content")) {
			try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
				if (cursor != null && cursor.moveToFirst()) {
					 result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				}
			} catch (Exception e) {
				result = "";
			}
		}
		// With no name yet, the last path segment is used, so "/docs/a.txt" gives "a.txt"; a URI
		// with no path gives "".
		if (result == null) {
			result = uri.getPath();
			if (result != null) {
				int cut = result.lastIndexOf('/');
				if (cut != -1) {
					result = result.substring(cut + 1);
				}
			} else {
				result = "";
			}
		}
		return result;
	}

	private String buildFileQuery(Uri uri) {
		int fileSize = getFileSize(uri);
		if (fileSize == -1) {
			Toast.makeText(this, R.string.read_file_error, Toast.LENGTH_LONG).show();
		} else if (fileSize > 3145728) {
			Toast.makeText(this, R.string.file_too_large, Toast.LENGTH_LONG).show();
		} else {
			Runtime rt = Runtime.getRuntime();
			long usedMB = (rt.totalMemory() - rt.freeMemory()) / 1048576L;
			long maxHeapSizeMB = rt.maxMemory() / 1048576L;
			long availHeapSizeMB = maxHeapSizeMB - usedMB;
			// Free heap is the maximum minus the used amount in MiB; for example, 256 maximum and
			// 255 used leaves 1, which is refused.
			if (availHeapSizeMB <= 1) {
				Toast.makeText(this, R.string.file_too_large, Toast.LENGTH_LONG).show();
			} else {
				String result = "";
				pendingContent = readUriText(uri);
				try {
					// URLEncoder turns spaces into "+", which is replaced with "%20", so "my
					// file.txt" becomes "my%20file.txt".
					result += ("?fileName=" + URLEncoder.encode(getDisplayName(uri), "UTF-8").replace("+", "%20"));
					result += ("&externalPath=" + URLEncoder.encode(uri.toString(), "UTF-8").replace("+", "%20"));
					return result;
				} catch (UnsupportedEncodingException e) {
					Toast.makeText(this, R.string.filename_encoding, Toast.LENGTH_LONG).show();
				}
			}
		}

		return "";
	}

	private String writeFileContent(String path, String data, boolean base64) {
		// Base64 data is decoded to bytes and plain text is written as UTF-8; an
		// IllegalArgumentException, such as malformed base64, maps to EINVAL and any other failure
		// to EACCES.
		try (OutputStream os = getContentResolver().openOutputStream(Uri.parse(path))) {
			if (base64) {
				IOUtils.write(Base64.decode(data, Base64.DEFAULT), os);
			} else {
				IOUtils.write(data, os, StandardCharsets.UTF_8);
			}
			return FileSystemHelper.SUCCESS;
		} catch (IllegalArgumentException e) {
			return FileSystemHelper.errorResult(OsConstants.EINVAL, e.getLocalizedMessage());
		} catch (Exception e) {
			return FileSystemHelper.errorResult(OsConstants.EACCES, e.getLocalizedMessage());
		}
	}

	public String saveFile(String path, String data, boolean base64) {
		// With permission the write happens now; otherwise the arguments are kept for request code
		// 300.
		if (requestPermissionIfNeeded(Manifest.permission.WRITE_EXTERNAL_STORAGE, 300)) {
			return writeFileContent(path, data, base64);
		}

		pendingPath = path;
		pendingData = data;
		pendingBase64 = base64;
		// Nothing is written yet: the write waits for the permission.
		return FileSystemHelper.errorResult(OsConstants.EACCES, getString(R.string.write_permission_required));
	}
}
