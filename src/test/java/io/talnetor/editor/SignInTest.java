/*
 * Checks the bridge's sign-in calls against FirebaseAuth. Each async call returns a promise id,
 * and the bridge settles it by running a window.ACI.setPromiseValue script with that id, a value
 * and an error string. Google sign-in needs a Google account on the device; without one it fails
 * with "login fail", closes the popup and shows an alert. GitHub sign-ins that overlap both
 * succeed. ID tokens fail with "expired" when no user is signed in and with "concurrent" when
 * another request is pending. Each change of user is pushed to the page through
 * setFirebaseUserAsync, with null on sign-out.
 */
package io.talnetor.editor;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SignInTest extends EditorHarness {

    /**
     * Builds the exact script expected for a settled promise; an empty value marks a failure and
     * an empty error marks a success.
     */
    private static String resolved(String id, String value, String error) {
        return "window.ACI && window.ACI.setPromiseValue('" + id + "','" + value + "','" + error + "')";
    }

    /**
     * Signs in through GitHub, checks that its promise settled with success, and returns the new
     * user's uid for later checks.
     */
    private String signInWithGithub() throws Exception {
        String id = bridge.launchAuthFlow("github");
        assertTrue(ran(resolved(id, "success", "")));
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    @Test
    public void googleSignInGoesThroughCredentialManagerToFirebase() throws Exception {
        // Registers a "com.google" account so that the Google flow finds one; the test without an
        // account leaves this out.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("dev@example.org", "com.google"));

        String id = bridge.launchAuthFlow("google");
        // The scripts run so far are taken once, and the checks below search that one list.
        List<String> scripts = ranScripts();
        assertTrue(scripts.contains(resolved(id, "success", "")));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The user pushed to the page is JSON holding only the uid.
        assertTrue(scripts.contains("window.ACI && window.ACI.setFirebaseUserAsync({\"uid\":\"" + uid + "\"})"));

        // The page that starts later is told the signed-in user once it is ready.
        bridge.notifyAppInitialized();
        assertTrue(ran("setFirebaseUserAsync({\"uid\":\"" + uid + "\"})"));
    }

    @Test
    public void googleSignInWithoutAnAccountAlertsAndFails() throws Exception {
        String id = bridge.launchAuthFlow("google");
        List<String> scripts = ranScripts();

        // A failed Google sign-in settles with an empty value and the error "login fail".
        assertTrue(scripts.contains(resolved(id, "", "login fail")));
        assertTrue(scripts.contains("window.ACI && window.ACI.closeSignInPopup()"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void githubSignInAlsoFinishesAPendingOne() throws Exception {
        String first = bridge.launchAuthFlow("github");
        // The second flow starts before the first has finished, and both must still settle with
        // success.
        String second = bridge.launchAuthFlow("github");
        List<String> scripts = ranScripts();

        assertTrue(scripts.contains(resolved(first, "success", "")));
        assertTrue(scripts.contains(resolved(second, "success", "")));
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void idTokensAreExpiredWithoutAUserAndConcurrentWhileOneIsPending() throws Exception {
        String early = bridge.getIdToken();
        // With no user signed in, a token request settles at once with the error "expired".
        assertTrue(ran(resolved(early, "", "expired")));

        signInWithGithub();
        String first = bridge.getIdToken();
        // Asked again before the first answer arrives, so this request is turned away with
        // "concurrent".
        String second = bridge.getIdToken();
        List<String> scripts = ranScripts();

        assertTrue(scripts.contains(resolved(second, "", "concurrent")));
        // The first request settles with a token of 64 lowercase hex digits and an empty error.
        assertTrue(scripts.stream().anyMatch(script -> script.matches(".*setPromiseValue\\('" + first + "','[0-9a-f]{64}',''\\)")));
    }

    @Test
    public void signOutClearsTheUser() throws Exception {
        signInWithGithub();
        bridge.signOut();

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Signing out tells the page that no user is signed in.
        assertTrue(ran("window.ACI.setFirebaseUserAsync(null)"));
    }
}
