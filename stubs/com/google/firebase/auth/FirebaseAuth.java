/*
 * Stand-in for Firebase Authentication, which no package registry serves: a sign-in service that
 * is not rebuilt here. It signs a local user in from the credential or provider it is given, with
 * a uid and an ID token computed from them, tells its listeners of each change, and signs out.
 * Only the members that the app calls.
 */
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    /**
     * Told of the signed-in user on registration and on every sign-in and sign-out.
     */
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();

    private FirebaseUser currentUser;

    private Task<AuthResult> pendingResult;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }

        return instance;
    }

    /**
     * Adds an auth-state listener.
     */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        mainHandler.post(() -> listener.onAuthStateChanged(this));
    }

    /**
     * The signed-in user, or null.
     */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * The provider sign-in still under way, or null.
     */
    public Task<AuthResult> getPendingAuthResult() {
        return pendingResult;
    }

    /**
     * Signs the current user out.
     */
    public void signOut() {
        setUser(null);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.secret == null || credential.secret.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("The " + credential.providerId + " credential holds no token."));
        }

        return Tasks.forResult(signIn(credential.providerId, credential.secret));
    }

    /**
     * Runs the provider's sign-in flow; it ends on the main thread, as after the provider's page.
     */
    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();

        pendingResult = source.getTask();
        mainHandler.post(() -> {
            pendingResult = null;
            source.setResult(signIn(provider.providerId, String.join(" ", provider.scopes)));
        });

        return source.getTask();
    }

    private AuthResult signIn(String providerId, String secret) {
        String uid = hash(providerId + ":" + secret).substring(0, 28);

        setUser(new FirebaseUser(uid, hash(uid + ":" + System.currentTimeMillis())));

        return new AuthResult() {
        };
    }

    private void setUser(FirebaseUser user) {
        currentUser = user;

        for (AuthStateListener listener : listeners) {
            mainHandler.post(() -> listener.onAuthStateChanged(this));
        }
    }

    private static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();

            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }

            return hex.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
