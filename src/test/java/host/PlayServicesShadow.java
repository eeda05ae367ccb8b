/*
 * Host stand-in (the device's, not the app's): this Robolectric device has Google Play services
 * installed and up to date, unless a test takes them off the device.
 */
package host;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class PlayServicesShadow {

    /** Whether the device has Google Play services. */
    public static boolean installed = true;

    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
        return installed ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
