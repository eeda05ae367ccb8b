/*
 * Holds an immutable sign-in request that travels as a safe parcel. The constructor stores seven
 * values and rejects only a null scope list. equals and hashCode both use all seven values with
 * null-aware equality. writeToParcel emits them as fields 1 to 7 in a fixed id order that any
 * reader has to match.
 */
package parcel;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.List;

public final class SignInRequest extends AbstractSafeParcelable {
    /**
     * The Parcelable runtime looks up this static CREATOR field to unmarshal instances.
     */
    public static final Parcelable.Creator<SignInRequest> CREATOR = new SignInRequestCreator();
    private final String accountName;
    private final String displayName;
    private final String token;
    /**
     * writeToParcel writes this with writeStringList, so it is treated as a list of strings.
     */
    private final List scopes;
    private final GoogleSignInAccount signInAccount;
    private final PendingIntent pendingIntent;
    private final Bundle extras;

    public SignInRequest(String accountName, String displayName, String token, List scopes, GoogleSignInAccount signInAccount, PendingIntent pendingIntent, Bundle extras) {
        this.accountName = accountName;
        this.displayName = displayName;
        this.token = token;
        // Only scopes is checked. A null list throws here, while the other six values may be null.
        this.scopes = com.google.android.gms.common.internal.Preconditions.checkNotNull(scopes);
        this.signInAccount = signInAccount;
        this.pendingIntent = pendingIntent;
        this.extras = extras;
    }

    @Override
    public final boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(obj instanceof SignInRequest)) {
            return false;
        }
        SignInRequest signInRequest = (SignInRequest) obj;
        // Objects.equal treats two nulls as equal, so requests that leave the same fields unset
        // compare equal.
        if (!com.google.android.gms.common.internal.Objects.equal(this.accountName, signInRequest.accountName)
                || !com.google.android.gms.common.internal.Objects.equal(this.displayName, signInRequest.displayName)
                || !com.google.android.gms.common.internal.Objects.equal(this.token, signInRequest.token)
                || !com.google.android.gms.common.internal.Objects.equal(this.scopes, signInRequest.scopes)
                || !com.google.android.gms.common.internal.Objects.equal(this.pendingIntent, signInRequest.pendingIntent)
                || !com.google.android.gms.common.internal.Objects.equal(this.signInAccount, signInRequest.signInAccount)
                || !com.google.android.gms.common.internal.Objects.equal(this.extras, signInRequest.extras)) {
            return false;
        }
        return true;
    }

    public final Bundle getExtras() {
        return this.extras;
    }

    public final String getAccountName() {
        return this.accountName;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    /**
     * Returns the same list reference held in the field, not a copy.
     */
    public final List getScopes() {
        return this.scopes;
    }

    @Override
    public final int hashCode() {
        // Hashes the same seven values that equals compares, which keeps the two consistent.
        return com.google.android.gms.common.internal.Objects.hashCode(this.accountName, this.displayName, this.token, this.scopes, this.pendingIntent, this.signInAccount, this.extras);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // beginObjectHeader reserves a size slot and returns its position, and finishObjectHeader
        // fills in the size after all fields are written.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // The false argument means a null value is left out rather than written as a null marker,
        // and the same holds for each field below.
        SafeParcelWriter.writeString(parcel, 1, getAccountName(), false);
        SafeParcelWriter.writeString(parcel, 2, getDisplayName(), false);
        SafeParcelWriter.writeString(parcel, 3, this.token, false);
        SafeParcelWriter.writeStringList(parcel, 4, getScopes(), false);
        // The flags are passed on to the nested account and pending intent.
        SafeParcelWriter.writeParcelable(parcel, 5, getSignInAccount(), flags, false);
        SafeParcelWriter.writeParcelable(parcel, 6, getPendingIntent(), flags, false);
        SafeParcelWriter.writeBundle(parcel, 7, getExtras(), false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }

    public final PendingIntent getPendingIntent() {
        return this.pendingIntent;
    }

    public final GoogleSignInAccount getSignInAccount() {
        return this.signInAccount;
    }
}
