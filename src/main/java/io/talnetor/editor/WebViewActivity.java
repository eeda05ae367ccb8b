/*
 * Hosts a WebView that previews the page named by the "externalLink" intent extra, with either a
 * native console pane (when debugConsoleEnabled is set) or the page's in-page eruda console driven
 * through JavaScript. onCreate picks the layout, restores console visibility and orientation from
 * the "webview" preferences, then setupWebView installs the clients and settings. Those clients
 * send console output into the pane, keep one popup window, rebuild the WebView after a renderer
 * crash, and broker camera and microphone requests. A permission request runs in order:
 * onPermissionRequest stores the request and shows a dialog, the dialog asks Android with code
 * 101, and onRequestPermissionsResult grants the stored resources and reloads.
 */
package io.talnetor.editor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class WebViewActivity extends Activity {

	/**
	 * Read on every onCreate and by the menu and client callbacks, so it must be set before the
	 * activity starts; true selects the native console layout, false the eruda console.
	 */
	static boolean debugConsoleEnabled;
	private WebView webView;
	private TextView consoleText;
	private EditText consoleInput;
	private ScrollView consoleScroll;
	private SplitPaneLayout splitPane;
	private SharedPreferences prefs;
	/**
	 * Shared by typed-command results and page console messages, so only the very first entry
	 * appended to the console skips its leading line break.
	 */
	private boolean firstLine = true;
	/**
	 * At most one permission dialog is kept; a newer request dismisses the older dialog before
	 * replacing it.
	 */
	private Dialog permissionDialog;
	/**
	 * Holds the page's request between showing the dialog and onRequestPermissionsResult, together
	 * with the resources to grant.
	 */
	private PermissionRequest pendingPermissionRequest;
	private String[] pendingResources;
	/**
	 * Newest popup WebView from onCreateWindow; destroyed when replaced or in onDestroy.
	 */
	private WebView popupView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The console views exist only in the console layout, which is why every later use of them
		// is null-checked.
		if (debugConsoleEnabled) {
			setContentView(R.layout.webview);
			consoleText = findViewById(R.id.textView);
			consoleInput = findViewById(R.id.consoleInput);
			splitPane = findViewById(R.id.splitView);
			consoleScroll = findViewById(R.id.scrollView);
			if (consoleInput != null) {
				consoleInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Only the Go action runs the typed text as page JavaScript; the result
						// string arrives asynchronously and is appended as a new console line.
						if (actionId == EditorInfo.IME_ACTION_GO) {
							webView.evaluateJavascript(consoleInput.getText().toString(),
									new ValueCallback<String>() {

										@Override
										public void onReceiveValue(String value) {
											String br = firstLine ? "" : "<br />";
											firstLine = false;
											if (consoleText != null && consoleScroll != null) {
												consoleText.append(toSpanned(
														br + value));
												consoleScroll.fullScroll(View.FOCUS_DOWN);
											}
										}
									});
							if (consoleInput != null) {
								consoleInput.getText().clear();
							}
							return true;
						}
						return false;
					}
				});
			}
		} else {
			// Nulling these makes showConsolePane, hideConsolePane and the console-message handler
			// skip the pane entirely.
			setContentView(R.layout.webview_no_console);
			consoleText = null;
			consoleInput = null;
			splitPane = null;
			consoleScroll = null;
		}

		webView = findViewById(R.id.pageWebview);

		prefs = getApplicationContext().getSharedPreferences("webview",
				Context.MODE_PRIVATE);

		// One "console" flag serves both modes: here it shows the native pane, while in eruda mode
		// onPageFinished applies it after each load.
		boolean showConsole = prefs.getBoolean("console", false);
		if (debugConsoleEnabled && showConsole) {
			if (splitPane != null) {
				// Orientation is applied before the pane is shown, so its splitter position is set
				// against the final layout direction.
				splitPane.setOrientation(getConsoleOrientation());
			}
			showConsolePane();
		} else {
			hideConsolePane();
		}

		setupWebView(showConsole);

		String externalLink = getIntent().getStringExtra("externalLink");
		webView.loadUrl(externalLink);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		((ViewGroup) webView.getParent()).removeAllViews();
		if (splitPane != null) {
			splitPane.removeAllViews();
		}
		if (consoleScroll != null) {
			consoleScroll.removeAllViews();
		}
		webView.removeAllViews();
		webView.destroy();
		if (popupView != null) {
			popupView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the page history first and closes the activity only when there is nothing to
		// go back to; either way the key is consumed.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The editor is created for every item, but only the console and orientation cases write
		// to it and apply it.
		SharedPreferences.Editor editor = prefs.edit();
		switch (item.getItemId()) {

		case R.id.back:
			if (webView.canGoBack()) {
				webView.goBack();
			}
			break;
		case R.id.forward:
			if (webView.canGoForward()) {
				webView.goForward();
			}
			break;
		case R.id.refresh:
			webView.reload();
			break;
		case R.id.clear_cache:
			webView.clearCache(true);
			break;
		case R.id.console:
			// The checked state is flipped by hand and then read back to decide the new mode.
			item.setChecked(!item.isChecked());
			if (item.isChecked()) {
				// Exactly one console kind is active: native mode hides eruda and shows the pane,
				// otherwise the pane is hidden and eruda shown.
				if (debugConsoleEnabled) {
					hideErudaConsole();
					showConsolePane();
				} else {
					hideConsolePane();
					showErudaConsole();
				}
				editor.putBoolean("console", true);
			} else {
				if (debugConsoleEnabled) {
					hideConsolePane();
				} else {
					hideErudaConsole();
				}
				editor.putBoolean("console", false);
			}
			editor.apply();
			break;
		case R.id.console_orientation:
			// Only possible with the split layout; checked means side by side (HORIZONTAL),
			// unchecked stacked (VERTICAL), and the choice is saved for getConsoleOrientation.
			if (splitPane != null) {
				item.setChecked(!item.isChecked());
				int orientation = item.isChecked() ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;
				splitPane.setOrientation(orientation);
				editor.putInt("consoleOrientation", orientation);
				editor.apply();
			}
			break;
		case R.id.open_in_browser:
			// Hands the current page URL to whatever app handles ACTION_VIEW.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl())));
			break;
		case R.id.exit:
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem back = menu.findItem(R.id.back);
		MenuItem forward = menu.findItem(R.id.forward);
		MenuItem console = menu.findItem(R.id.console);
		MenuItem consoleOrientation = menu.findItem(R.id.console_orientation);
		// Runs each time the menu is shown, so navigation and console items reflect the current
		// history and saved preferences.
		back.setEnabled(webView.canGoBack());
		forward.setEnabled(webView.canGoForward());
		consoleOrientation.setVisible(debugConsoleEnabled);
		if (debugConsoleEnabled) {
			consoleOrientation.setChecked(getConsoleOrientation() == LinearLayout.HORIZONTAL);
		}
		console.setChecked(prefs.getBoolean("console", false));

		// Hide "Open in Browser" unless the page is served from localhost
		String url = webView.getUrl();
		// A null URL, before any page has loaded, also hides the item.
		if (url == null || !url.startsWith(UrlBuilder.buildBaseUrl("localhost", EditorActivity.primaryPort))) {
			menu.findItem(R.id.open_in_browser).setVisible(false);
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Code 101 matches createPermissionDialog; only the first result is checked, and then all
		// pending resources are granted and the page reloaded.
		if (requestCode == 101) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& pendingPermissionRequest != null) {
				pendingPermissionRequest.grant(pendingResources);
				webView.reload();
			}
		}
	}

	/**
	 * Shown after a renderer crash reset; its only button just closes the dialog.
	 */
	private Dialog createCrashDialog() {
		return new AlertDialog.Builder(this)
				.setMessage(R.string.crash_message)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.create();
	}

	/**
	 * Get orientation of the console.
	 *
	 * @return The console orientation, defaults to LinearLayout.HORIZONTAL for
	 *         tablets and LinearLayout.VERTICAL for handsets.
	 */
	private int getConsoleOrientation() {
		// On a tablet with nothing saved this returns HORIZONTAL; once the menu has saved a value,
		// that value wins on any device.
		int defaultOrientation = getResources().getBoolean(R.bool.isTablet) ?
				LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;
		return prefs.getInt("consoleOrientation", defaultOrientation);
	}

	private void showErudaConsole() {
		// The leading window.eruda test makes the script do nothing on pages without eruda;
		// showOnLoad on EditorActivity.consoleSink records the choice as well.
		webView.evaluateJavascript("window.eruda && eruda.show() && eruda.get('entryBtn').show();", null);
		EditorActivity.consoleSink.showOnLoad = true;
	}

	private void hideErudaConsole() {
		webView.evaluateJavascript("window.eruda && eruda.hide() && eruda.get('entryBtn').hide();", null);
		EditorActivity.consoleSink.showOnLoad = false;
	}

	private void showConsolePane() {
		// Both views exist only in the console layout, so in the other layout this does nothing.
		if (consoleScroll != null && splitPane != null) {
			consoleScroll.setVisibility(View.VISIBLE);
			consoleScroll.fullScroll(View.FOCUS_DOWN);
			splitPane.setSplitterMovable(true);
			// A 12-unit movable splitter with the split at 0.3 of the layout.
			splitPane.setSplitterSize(12);
			splitPane.setSplitterPositionPercent(0.3f);
		}
	}

	private void hideConsolePane() {
		if (consoleScroll != null && splitPane != null) {
			// Runs only while the pane is visible, so repeated hides leave the splitter alone.
			if (consoleScroll.getVisibility() == View.VISIBLE) {
				splitPane.setSplitterMovable(false);
				splitPane.setSplitterSize(0);
				splitPane.setSplitterPositionPercent(0);
				consoleScroll.setVisibility(View.GONE);
			}
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView(final boolean showConsole) {

		// The title is blanked until onPageFinished puts in the loaded page's title.
		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle("");
		}

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {

				// Avoid RuntimeExceptions thrown due to a crashing renderer process
				Log.e("WebView", "Rendering process has crashed.");

				// Only the main WebView is rebuilt; a crashed popup is just logged, though true is
				// still returned.
				if (webView.equals(WebViewActivity.this.webView)) {

					Log.e("WebView", "Resetting WebView.");
					ViewGroup parent = (ViewGroup) webView.getParent();
					parent.removeView(webView);
					webView.removeAllViews();
					// The field is cleared before destroy, then a new WebView fills the same
					// parent; setupWebView reinstalls clients and settings, and about:blank is
					// loaded instead of the lost page.
					WebViewActivity.this.webView = null;
					webView.destroy();
					WebViewActivity.this.webView = new WebView(WebViewActivity.this);
					WebViewActivity.this.webView.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					parent.addView(WebViewActivity.this.webView);
					setupWebView(showConsole);
					WebViewActivity.this.webView.loadUrl("about:blank");
					createCrashDialog().show();
				}
				// Returning true tells WebView the crash was handled, so the app process is not
				// terminated.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (actionBar != null) {
					actionBar.setTitle(webView.getTitle());
					actionBar.setSubtitle("Preview");
				}
				// Each load replaces the page that holds eruda, so the saved console choice is
				// applied again after every page finishes.
				if (!debugConsoleEnabled) {
					if (prefs.getBoolean("console", false)) {
						showErudaConsole();
					} else {
						hideErudaConsole();
					}
				}
			}
		});

		WebChromeClient chromeClient = new WebChromeClient() {

			@Override
			public boolean onConsoleMessage(ConsoleMessage msg) {
				// Messages are consumed only in native console mode; otherwise default handling
				// applies.
				if (debugConsoleEnabled && consoleText != null && consoleScroll != null) {
					super.onConsoleMessage(msg);
					ConsoleMessage.MessageLevel messageLevel = msg.messageLevel();
					// LOG and any other level use the dark grey default.
					String color = "<font color=\"#3f3f3f\">";
					if (messageLevel.equals(ConsoleMessage.MessageLevel.DEBUG)) {
						color = "<font color=\"#d23be7\">";
					} else if (messageLevel.equals(ConsoleMessage.MessageLevel.ERROR)) {
						color = "<font color=\"#e6261f\">";
					} else if (messageLevel.equals(ConsoleMessage.MessageLevel.TIP)) {
						color = "<font color=\"#34bbe6\">";
					} else if (messageLevel.equals(ConsoleMessage.MessageLevel.WARNING)) {
						color = "<font color=\"#eb7532\">";
					}
					String src = "<font color=\"#999999\">[" + msg.sourceId() + "</font>";
					String ln = "<font color=\"#999999\">:" + msg.lineNumber() + "]</font>";
					String br = firstLine ? "" : "<br />";
					firstLine = false;
					consoleText.append(toSpanned(
							br + src + ln + "<br />" + color + msg.message() + "</font>"));
					consoleScroll.fullScroll(View.FOCUS_DOWN);
					return true;
				}
				return super.onConsoleMessage(msg);
			}

			@Override
			public boolean onCreateWindow(WebView view, boolean userGesture, boolean isDialog,
										  android.os.Message resultMsg) {
				// Only the newest window's WebView is kept: an earlier one is removed and destroyed.
				if (popupView != null) {
					view.removeView(popupView);
					popupView.destroy();
				}
				final WebView newWebView = new WebView(WebViewActivity.this);
				popupView = newWebView;
				view.addView(newWebView);
				// The transport in resultMsg.obj receives the new WebView, and sending the message
				// completes popup creation.
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(newWebView);
				resultMsg.sendToTarget();
				return true;
			}

			@Override
			public void onPermissionRequest(PermissionRequest request) {
				String[] requestedResources = request.getResources();
				ArrayList<String> permissions = new ArrayList<>();
				// Only the kinds checked here are granted: audio and video capture.
				ArrayList<String> resources = new ArrayList<>();
				// Becomes true only when a needed Android permission (RECORD_AUDIO or CAMERA) is
				// not yet held, which routes the request through the dialog.
				boolean granted = false;

				for (String r : requestedResources) {
					switch (r) {
						case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
							resources.add(r);
							if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO)
									!= PackageManager.PERMISSION_GRANTED) {
								permissions.add(Manifest.permission.RECORD_AUDIO);
								granted = true;
							}
							break;
						case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
							resources.add(r);
							if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA)
									!= PackageManager.PERMISSION_GRANTED) {
								permissions.add(Manifest.permission.CAMERA);
								granted = true;
							}
							break;
					}
				}
				// Three outcomes: ask the user for missing permissions, grant immediately when all
				// are held, or deny when nothing audio or video was requested.
				if (granted) {
					pendingPermissionRequest = request;
					// Includes every matched resource, even those whose permission is already
					// held, so one grant covers the whole request.
					pendingResources = resources.toArray(new String[0]);
					if (permissionDialog != null) {
						permissionDialog.dismiss();
					}
					final String[] permissionsArray = permissions.toArray(new String[permissions.size()]);
					permissionDialog = createPermissionDialog(permissionsArray);
					permissionDialog.show();
				} else if (!resources.isEmpty()) {
					request.grant(resources.toArray(new String[0]));
				} else {
					request.deny();
				}
			}

			@Override
			public void onPermissionRequestCanceled(PermissionRequest request) {
				// We got a cancellation, so clear everything.
				pendingPermissionRequest = null;
				if (permissionDialog != null) {
					permissionDialog.dismiss();
				}
			}
		};

		webView.setWebChromeClient(chromeClient);

		// Multiple-window support is what lets pages open popups through onCreateWindow; caching
		// is off so each reload fetches fresh content.
		WebSettings webSettings = webView.getSettings();
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Static call, so remote debugging is enabled for all WebViews in the app process.
		WebView.setWebContentsDebuggingEnabled(true);
	}

	public static Spanned toSpanned(String str) {
		// API 24 added the flags argument; legacy mode matches the older single-argument parsing.
		if (Build.VERSION.SDK_INT >= 24) {
			return Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY);
		} else {
			//noinspection deprecation
			return Html.fromHtml(str);
		}
	}

	private Dialog createPermissionDialog(final String[] permissions) {
		// The permission names are listed one per line inside the grant_permission message.
		final String permissionsString = TextUtils.join("\n", permissions);
		return new AlertDialog.Builder(this)
				.setMessage(getString(R.string.grant_permission, permissionsString))
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Code 101 routes the user's answer to onRequestPermissionsResult.
						ActivityCompat.requestPermissions(WebViewActivity.this, permissions,
								101);
					}
				}).create();
	}

}
