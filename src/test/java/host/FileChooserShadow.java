/*
 * Host stand-in (the device's, not the app's): the WebView provider's answer to a file chooser,
 * which Robolectric's device lacks. As a device's WebView does, a picked result gives the data's
 * URI, or each URI of its clip when several files were picked; anything else gives null.
 */
package host;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class FileChooserShadow {

    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }

        ClipData clip = data.getClipData();

        if (clip != null && clip.getItemCount() > 0) {
            Uri[] uris = new Uri[clip.getItemCount()];

            for (int i = 0; i < uris.length; i++) {
                uris[i] = clip.getItemAt(i).getUri();
            }

            return uris;
        }

        return data.getData() == null ? null : new Uri[] { data.getData() };
    }
}
