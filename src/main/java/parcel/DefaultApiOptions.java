/*
 * Stateless API options in which equality depends only on the type, so every instance is
 * interchangeable.
 */
package parcel;

public final class DefaultApiOptions implements com.google.android.gms.common.api.Api.ApiOptions {
    // All instances are equal.
    @Override
    public final boolean equals(Object obj) {
        return obj instanceof DefaultApiOptions;
    }

    @Override
    public final int hashCode() {
        // Hashes the class alone, which matches equals so that all instances hash alike.
        return com.google.android.gms.common.internal.Objects.hashCode(DefaultApiOptions.class);
    }
}
