/*
 * Exposes a bridge object to the editor's WebView, so page script can call each
 * @JavascriptInterface method and receive primitives or strings, some of them JSON text. Device
 * and app facts such as SDK level, the tablet flag and storage directories are read directly.
 * Editor settings such as input mode, orientation and console flags are applied to the
 * EditorActivity and persisted in SharedPreferences. Path-based file calls are forwarded to one
 * FileSystemHelper built from the same activity. Base64 payloads are decoded and either saved
 * under the app's files directory and handed to a share intent, or written to the shared Downloads
 * collection, with names kept inside their target directory.
 */
package io.talnetor;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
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
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.files.FileUtils;

public class WebAppInterface {
  /**
   * The activity whose state, preferences, clipboard and content resolver the bridge calls use; it
   * is also the context the FileSystemHelper is built with.
   */
  private EditorActivity activity;
  /**
   * Receives all path-based operations (read, list, write, move, link); the bridge methods only
   * forward their arguments and return its string results unchanged.
   */
  private final FileSystemHelper fileSystem;

  WebAppInterface(EditorActivity editorActivity) {
    activity = editorActivity;
    fileSystem = new FileSystemHelper(activity);
  }

  @JavascriptInterface
  public int sdkVersion() {
    return Build.VERSION.SDK_INT;
  }

  @JavascriptInterface
  public int appVersion() {
    return 66;
  }

  @JavascriptInterface
  public String versionName() {
    return "5.1.2";
  }

  @JavascriptInterface
  public String getDirectory() {
    // Canonical path of the internal files directory, always ending in "/" so script can append
    // relative names directly; null if canonicalisation fails.
    try {
      String out;
      out = this.activity.getApplicationContext().getFilesDir().getCanonicalPath();
      if (!out.endsWith("/")) {
        out += "/";
      }
      return out;
    } catch (IOException e) {
      return null;
    }
  }

  @JavascriptInterface
  public boolean isTablet() {
    return activity.getResources().getBoolean(R.bool.isTablet);
  }

  @JavascriptInterface
  public String getFileContent() {
    return activity.takePendingContent();
  }

  @JavascriptInterface
  public String getIMEMode() {
    // Reports "basic" when the activity is in character mode and "full" otherwise; setIMEMode
    // accepts the same two words.
    return activity.isCharacterMode() ? "basic" : "full";
  }

  @JavascriptInterface
  public String getAvailableExternalFilesDirs() {
    // Builds a JSON array with one object per app-specific external files directory, each holding
    // its mount state, canonical path and free bytes from StatFs.
    File[] files = activity.getExternalFilesDirs(null);

    JSONArray array = new JSONArray();

    for (File file : files) {
      String status = Environment.getExternalStorageState(file);
      JSONObject object = new JSONObject();

      // If canonicalising the path throws, nothing has been put yet and an empty object is still
      // appended, so there stays one entry per directory.
      try {
        StatFs cacheStat = new StatFs(file.getCanonicalPath());
        object.put("state", status);
        object.put("path", file.getCanonicalPath());
        object.put("availableSize", cacheStat.getAvailableBytes());
      } catch (JSONException | IOException ignored) {
        // do nothing
      }
      array.put(object);
    }
    return array.toString();
  }

  @JavascriptInterface
  public void setIMEMode(String mode) {
    // Any value other than exactly "basic" selects full mode; the choice is applied to the
    // activity at once and stored under "character_mode" in the "editor" preferences, which
    // apply() writes asynchronously.
    SharedPreferences.Editor preferencesEditor =
        this.activity.getSharedPreferences("editor", Context.MODE_PRIVATE).edit();
    if (mode.equals("basic")) {
      this.activity.setCharacterMode(true);
      preferencesEditor.putBoolean("character_mode", true);
    } else {
      this.activity.setCharacterMode(false);
      preferencesEditor.putBoolean("character_mode", false);
    }
    preferencesEditor.apply();
  }

  @JavascriptInterface
  public void switchKeyboardIME() {
    // Opens the system keyboard picker; nothing happens if the input method service is
    // unavailable.
    InputMethodManager m = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (m != null) {
      m.showInputMethodPicker();
    }
  }

  @JavascriptInterface
  public String getUrlFor(String path) {
    // Without a server address the result is an empty string; otherwise the path follows one "/",
    // so "index.html" becomes the address followed by "/index.html".
    final String serverAddress = this.activity.getServerAddress();
    if (serverAddress == null) {
      return "";
    }
    return serverAddress + "/" + path;
  }

  @JavascriptInterface
  public boolean proxySupported() {
    return true;
  }

  @JavascriptInterface
  public void setConsoleMode(String mode) {
    // Only "legacy", in any letter case, turns the legacy console on; the result goes into two
    // static flags, so it affects every WebViewActivity and the shared console assets, and nothing
    // here persists it.
    WebViewActivity.debugConsoleEnabled = mode.equalsIgnoreCase("legacy");
    EditorActivity.consoleAssets.legacyMode = WebViewActivity.debugConsoleEnabled;
  }

  @JavascriptInterface
  public boolean getConsole() {
    // Reads the "console" flag from the "webview" preferences, false when never set; this flag is
    // separate from the static state that setConsoleMode changes.
    return activity.getApplicationContext()
        .getSharedPreferences("webview", Context.MODE_PRIVATE)
        .getBoolean("console", false);
  }

  @JavascriptInterface
  @SuppressLint("SwitchIntDef")
  public String getOrientation() {
    // Maps the requested orientation back to the words setOrientation accepts; three landscape and
    // three portrait variants each collapse to one word, and everything else, including the
    // full-sensor value used for auto, gives "auto".
    switch (this.activity.getRequestedOrientation()) {
      case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
      case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
      case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
        return "landscape";
      case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
      case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
      case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
        return "portrait";
      default:
        return "auto";
    }
  }

  @JavascriptInterface
  public void setOrientation(String mode) {
    // Unknown words fall back to full-sensor rotation, yet the raw word is stored under
    // "orientation" in the "editor" preferences, so a later reader sees exactly what script sent.
    SharedPreferences.Editor preferencesEditor =
        this.activity.getSharedPreferences("editor", Context.MODE_PRIVATE).edit();
    if (mode.equals("landscape")) {
      this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
    } else if (mode.equals("portrait")) {
      this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
    } else {
      this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }
    preferencesEditor.putString("orientation", mode);
    preferencesEditor.apply();
  }

  @JavascriptInterface
  public void setConsole(boolean enabled) {
    // Written to the application context's "webview" preferences, the same file and key that
    // getConsole reads.
    SharedPreferences.Editor editor = activity.getApplicationContext()
        .getSharedPreferences("webview", Context.MODE_PRIVATE)
        .edit();
    editor.putBoolean("console", enabled);
    editor.apply();
  }

  @JavascriptInterface
  public String setServerDir(String path) {
    // The helper resolves the directory and returns what the activity should serve; the reply to
    // script is always an empty JSON object.
    String serveFile = fileSystem.setServerDir(path);
    activity.serveFile(serveFile);
    return "{}";
  }

  @JavascriptInterface
  public void launchWebView(String url) {
    // A null URL is ignored; any other value goes to the activity's external link handler.
    if (url != null) {
      activity.openExternalLink(url);
    }
  }

  @JavascriptInterface
  public void copyText(String text) {
    // Replaces the primary clip with the text as plain text labelled "editorText"; nothing happens
    // without a clipboard service.
    ClipboardManager clipboard = (ClipboardManager) this.activity.getSystemService(Context.CLIPBOARD_SERVICE);
    if (clipboard != null) {
      ClipData clip = ClipData.newPlainText("editorText", text);
      clipboard.setPrimaryClip(clip);
    }
  }

  @JavascriptInterface
  public String clipboardText() {
    ClipboardManager clipboard = (ClipboardManager) this.activity.getSystemService(Context.CLIPBOARD_SERVICE);
    if (clipboard != null) {
      ClipData clip = clipboard.getPrimaryClip();
      // Only the first item of the primary clip is read, coerced to text; with no clipboard
      // service, no clip or an empty clip the result is an empty string.
      if (clip != null && clip.getItemCount() > 0) {
        return String.valueOf(clip.getItemAt(0).coerceToText(activity));
      }
    }
    return "";
  }

  @JavascriptInterface
  public String gitHashObject(String cwd, String path) {
    return fileSystem.gitHashObject(cwd, path);
  }

  @JavascriptInterface
  public String readFile(String path, String cwd) {
    return fileSystem.readFile(path, cwd);
  }

  @JavascriptInterface
  public String readdir(String path, boolean shallow, boolean posix) {
    return fileSystem.readdir(path, shallow, posix);
  }

  @JavascriptInterface
  public String readdirDeep(String path, boolean shallow, boolean posix, String base) {
    return fileSystem.readdirDeep(path, shallow, posix, base);
  }

  @JavascriptInterface
  public boolean exists(String path) {
    return fileSystem.exists(path);
  }

  @JavascriptInterface
  public String mkdirp(String path) {
    return fileSystem.mkdirp(path);
  }

  @JavascriptInterface
  public String write(String path, String data, boolean binary) {
    return fileSystem.write(path, data, binary);
  }

  @JavascriptInterface
  public String writeExternal(String name, String format, boolean executable) {
    // Handled by the activity's saveFile rather than the file helper; its result is passed
    // straight back to script.
    return activity.saveFile(name, format, executable);
  }

  @JavascriptInterface
  public String remove(String path) {
    return fileSystem.remove(path);
  }

  @JavascriptInterface
  public String copy(String srcPath, String destPath) {
    return fileSystem.copy(srcPath, destPath);
  }

  @JavascriptInterface
  public String mv(String srcPath, String destPath) {
    return fileSystem.mv(srcPath, destPath);
  }

  @JavascriptInterface
  public String lstat(String path) {
    return fileSystem.lstat(path);
  }

  @JavascriptInterface
  public String writelink(String target, String linkName) {
    return fileSystem.writelink(target, linkName);
  }

  @JavascriptInterface
  public String readlink(String path) {
    return fileSystem.readlink(path);
  }

  @JavascriptInterface
  public void showToast(String message, String duration) {
    // Only the exact word "long" gives a long toast; every other value gives a short one.
    Toast.makeText(
        activity,
        message,
        duration.contentEquals("long") ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT
    ).show();
  }

  @JavascriptInterface
  public void saveBase64(String data, String format) {
    // Null data or a null name does nothing and shows no message.
    if (data != null && format != null) {
      File fileDir = this.activity.getFilesDir();
      // The name is resolved against the internal files directory, so a name holding separators or
      // ".." could point elsewhere; the containment check rejects such names before anything is
      // opened.
      File file = new File(fileDir, format);
      FileOutputStream outputStream;
      try {
        if (!isInsideDirectory(fileDir, file)) {
          throw new FileNotFoundException(format);
        }
        // Opened without append, so an existing file of that name is overwritten.
        outputStream = new FileOutputStream(file, false);
      } catch (FileNotFoundException notFoundException) {
        Toast.makeText(
            activity,
            R.string.export_file_error,
            Toast.LENGTH_LONG
        ).show();
        return;
      } catch (IOException ioException) {
        Toast.makeText(
            activity,
            R.string.write_file_error,
            Toast.LENGTH_LONG
        ).show();
        return;
      }
      try {
        try {
          // Malformed Base64 raises IllegalArgumentException, which reaches the write-error
          // handler below; the finally block closes the stream either way.
          byte[] bytes = Base64.decode(data, Base64.DEFAULT);
          outputStream.write(bytes);
          outputStream.flush();
        } finally {
          outputStream.close();
        }

        // getUriForFile throws IllegalArgumentException when the file is outside the provider's
        // configured roots, which also ends in the write-error toast.
        Uri blobUrl = FileProvider.getUriForFile(activity,
            "io.talnetor.fileprovider", file);

        ShareCompat.IntentBuilder shareIntentBuilder = ShareCompat.IntentBuilder.from(activity);
        shareIntentBuilder.setStream(blobUrl);
        String type = mimeTypeFor(format);

        shareIntentBuilder.setType(type);

        Intent intent = shareIntentBuilder.getIntent();
        // Each package whose activity can take the share intent is granted read and write access
        // to the content URI before the intent is started.
        List<ResolveInfo> resInfoList =
            this.activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resInfoList) {
          String packageName = resolveInfo.activityInfo.packageName;
          this.activity.grantUriPermission(
              packageName,
              blobUrl,
              Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        this.activity.startActivity(intent);
      } catch (FileNotFoundException notFound) {
        Toast.makeText(
            activity,
            R.string.export_file_error,
            Toast.LENGTH_LONG
        ).show();
        return;
      } catch (IOException | IllegalArgumentException ioException) {
        Toast.makeText(
            activity,
            R.string.write_file_error,
            Toast.LENGTH_LONG
        ).show();
        return;
      }
    }
  }

  @JavascriptInterface
  public void saveBase64AsDownload(String data, String format) {
    // Null data or a null name does nothing and shows no message.
    if (data != null && format != null) {
      OutputStream outputStream;
      try {
        // Malformed data is refused before a Downloads entry is made.
        byte[] out = Base64.decode(data, Base64.DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          ContentResolver resolver = this.activity.getContentResolver();
          ContentValues contentValues = new ContentValues();
          // On Android 10 and later the file is created through MediaStore in the Downloads
          // collection, named by the format string and typed by its extension.
          contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, format);
          contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeFor(format));
          contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
          Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
          // requireNonNull turns a failed insert into a NullPointerException instead of passing a
          // null URI on.
          outputStream = resolver.openOutputStream(Objects.requireNonNull(uri));
        } else {
          // Older releases write straight into the public Downloads directory, with the same
          // containment check as saveBase64, so a name cannot climb out of it.
          String filesDir = Environment.getExternalStoragePublicDirectory(Environment
              .DIRECTORY_DOWNLOADS).toString();
          File file = new File(filesDir, format);
          if (!isInsideDirectory(new File(filesDir), file)) {
            throw new FileNotFoundException(format);
          }
          outputStream = new FileOutputStream(file);
        }
        // A null stream from the resolver means nothing is written and no message is shown.
        if (outputStream != null) {
          try {
            outputStream.write(out);
            outputStream.flush();
          } finally {
            outputStream.close();
          }
        }
      } catch (FileNotFoundException notFound) {
        Toast.makeText(
            activity,
            R.string.export_file_error,
            Toast.LENGTH_LONG
        ).show();
        return;
      } catch (IOException | IllegalArgumentException ioException) {
        Toast.makeText(
            activity,
            R.string.write_file_error,
            Toast.LENGTH_LONG
        ).show();
        return;
      }
    }
  }

  private static boolean isInsideDirectory(File directory, File file) throws IOException {
    // Both paths are canonical, so ".." segments and symlinks are resolved before comparing. The
    // appended separator keeps a sibling from matching: for a base of /x/files, /x/files/a.txt
    // passes, while /x/files2/a.txt and /x/files itself do not.
    String basePath = directory.getCanonicalPath();
    if (!basePath.endsWith(File.separator)) {
      basePath += File.separator;
    }
    return file.getCanonicalPath().startsWith(basePath);
  }

  private String mimeTypeFor(String format) {
    // Picks a MIME type from the lowercased extension, and anything unlisted becomes text/plain.
    // The default label sits in the middle of the switch but applies only when no case matches, so
    // an extension of MP3 still maps to audio/mpeg.
    String ext = FileUtils.getExtension(format).toLowerCase();
    switch (ext) {
      case "jpg":
      case "jpeg":
        return "image/jpg";
      default:
        return "text/plain";
      case "png":
        return "image/png";
      case "gif":
        return "image/gif";
      case "zip":
        return "application/zip";
      case "mpeg":
      case "mpe":
      case "mpg":
        return "video/mpeg";
      case "mp4":
        return "video/mp4";
      case "mp3":
      case "mp2":
        return "audio/mpeg";
      case "ogg":
        return "application/ogg";
    }
  }
}
