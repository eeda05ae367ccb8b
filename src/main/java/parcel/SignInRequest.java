package parcel;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.List;

/**
 * Immutable value type that is written to a parcel and compared field by field.
 */
public final class SignInRequest extends D0.a_2 {
    public static final Parcelable.Creator<SignInRequest> CREATOR = new SignInRequestCreator();
    private final String accountName;
    private final String displayName;
    private final String token;
    private final List scopes;
    private final GoogleSignInAccount signInAccount;
    private final PendingIntent pendingIntent;
    private final Bundle extras;

    public SignInRequest(String str, String str2, String str3, List list, GoogleSignInAccount googleSignInAccount, PendingIntent pendingIntent, Bundle bundle) {
        this.accountName = str;
        this.displayName = str2;
        this.token = str3;
        // scopes must not be null; checkNotNull throws NullPointerException otherwise. The other
        // fields may be null.
        this.scopes = (List) com.google.android.gms.common.internal.Preconditions.checkNotNull(list);
        this.signInAccount = googleSignInAccount;
        this.pendingIntent = pendingIntent;
        this.extras = bundle;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof SignInRequest)) {
            return false;
        }
        SignInRequest signInRequest = (SignInRequest) obj;
        // Equality covers all seven fields, including token, which has no getter.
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

    public final List getScopes() {
        return this.scopes;
    }

    @Override
    public final int hashCode() {
        // Hashes the same seven fields that equals compares, so equal requests share a hash.
        return com.google.android.gms.common.internal.Objects.hashCode(this.accountName, this.displayName, this.token, this.scopes, this.pendingIntent, this.signInAccount, this.extras);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // Field ids 1 to 7 must stay in step with the reader behind CREATOR. Renumbering or
        // reordering them breaks reading of earlier parcels.
        int start = D0.c_2.a(parcel);
        D0.c_2.C(parcel, 1, getAccountName(), false);
        D0.c_2.C(parcel, 2, getDisplayName(), false);
        // token is written from the field directly because it has no getter.
        D0.c_2.C(parcel, 3, this.token, false);
        D0.c_2.E(parcel, 4, getScopes(), false);
        // The flags in i are passed on to the nested account and pending intent.
        D0.c_2.A(parcel, 5, getSignInAccount(), i, false);
        D0.c_2.A(parcel, 6, getPendingIntent(), i, false);
        D0.c_2.j(parcel, 7, getExtras(), false);
        D0.c_2.b(parcel, start);
    }

    public final PendingIntent getPendingIntent() {
        return this.pendingIntent;
    }

    public final GoogleSignInAccount getSignInAccount() {
        return this.signInAccount;
    }
}
