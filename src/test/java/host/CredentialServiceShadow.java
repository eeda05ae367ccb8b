/*
 * Host stand-in (the device's, not the app's): the credential service of this Robolectric device,
 * where androidx.credentials finds it. It answers a Google ID token request with a credential for
 * the device's first Google account, and a request it cannot serve with its error.
 */
package host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.credentials.ClearCredentialStateException;
import android.credentials.ClearCredentialStateRequest;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Base64;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric runs these methods in place of CredentialManager's on SDK 34 and later; the minSdk
 * keeps the shadow off lower SDK levels.
 */
@Implements(value = CredentialManager.class, minSdk = 34)
public class CredentialServiceShadow {

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        // Only accounts of type com.google count, and the first one, accounts[0], is the identity
        // every answered request uses.
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");

        // Options are checked in order, and the first Google ID token option answers the whole
        // request. Other option types are passed over, and with no Google account even a matching
        // option falls through to the error.
        for (CredentialOption option : request.getCredentialOptions()) {
            if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(option.getType()) && accounts.length > 0) {
                String clientId = GetSignInWithGoogleOption.createFrom(option.getCredentialRetrievalData()).getServerClientId();
                // The token is the claims JSON encoded as URL-safe base64 on one line, with no
                // header or signature parts. The aud claim carries the option's server client id
                // and the email claim carries the account name, both inserted without JSON
                // escaping.
                String claims = "{\"aud\":\"" + clientId + "\",\"email\":\"" + accounts[0].name + "\"}";
                String idToken = Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
                GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder().setId(accounts[0].name).setIdToken(idToken).build();

                // The result is delivered through the caller's executor rather than directly, and
                // the method returns at once so no error follows it.
                executor.execute(() -> callback.onResult(new GetCredentialResponse(new Credential(credential.getType(), credential.getData()))));

                return;
            }
        }

        executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credentials available")));
    }

    @Implementation
    protected void clearCredentialState(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
            Executor executor, OutcomeReceiver<Void, ClearCredentialStateException> callback) {
        // Clearing succeeds at once with a null result, delivered through the given executor.
        executor.execute(() -> callback.onResult(null));
    }
}
