/*
 * Tests of the bridge's store and subscription calls when the store yields no products, and when
 * Google Play services are taken away through PlayServicesShadow.installed. The @After method
 * restores that flag so later tests see the services installed again.
 */
package io.talnetor.editor;

import android.app.AlertDialog;
import android.net.Uri;
import android.widget.TextView;

import host.PlayServicesShadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class BillingTest extends EditorHarness {

    /**
     * Expects the dialog's view to be a TextView and returns its text.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) shadowOf(dialog).getView()).getText().toString();
    }

    @Test
    public void unpaidStoreListsNoPackagesAndBuysNothing() {
        bridge.retrieveSkuList();
        // An empty package list is still sent to the page, and an Error alert follows.
        assertTrue(ran("window.ACI.setPackageList([])"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(alert).getTitle());
        assertEquals("Talnetor Editor could not complete the purchase through the store.", message(alert));

        // A purchase attempt after that must neither update the account nor raise a second dialog,
        // so the same alert stays the latest.
        bridge.launchBillingFlow("pro", "monthly", false);
        assertFalse(ran("updateAccountInfo"));
        assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void restoreResolvesThePromiseWithNoPurchases() {
        String id = bridge.restorePurchases();

        // The promise id returned by restorePurchases ties the page's pending promise to the JSON
        // result, passed as the second argument with an empty error as the third.
        assertTrue(ran("window.ACI.setPromiseValue('" + id + "','{\"success\":false,\"message\":\"No purchases to restore\"}','')"));
    }

    @Test
    public void manageSubscriptionOpensTheStorePage() {
        bridge.manageSubscription();

        assertEquals(Uri.parse("https://play.google.com/store/account/subscriptions?package=io.talnetor.editor"),
                shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void withoutPlayServicesBillingAndGoogleSignInAlert() throws Exception {
        PlayServicesShadow.installed = false;
        bridge.retrieveSkuList();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(alert).getTitle());
        assertEquals("Google Play services are not available on this device.", message(alert));

        String id = bridge.restorePurchases();
        // Without Play services the promise is settled the other way, with an empty value and the
        // error text.
        assertTrue(ran("window.ACI.setPromiseValue('" + id + "','','BillingManager not available')"));

        bridge.launchAuthFlow("google");
        assertEquals("Google Play services are not available on this device.", message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @After
    public void restorePlayServices() {
        PlayServicesShadow.installed = true;
    }
}
