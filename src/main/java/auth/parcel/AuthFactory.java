/*
 * Creates a Logger tagged "Auth", passing the given strings straight through.
 */
package auth.parcel;

import com.google.android.gms.common.logging.Logger;

public abstract class AuthFactory {

    public static Logger create(String... request) {
        return new Logger("Auth", request);
    }
}
