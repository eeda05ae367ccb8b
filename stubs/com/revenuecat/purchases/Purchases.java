/*
 * Stand-in for the RevenueCat billing SDK, whose store client no package registry serves here: a
 * billing service that is not rebuilt. It answers unpaid: with no store on the device, offerings
 * fail with StoreProblemError, a restore finds no active entitlement and a purchase is not
 * allowed. Answers arrive on the main thread, as the SDK's do. Only the members that the app calls.
 */
package com.revenuecat.purchases;

import android.os.Handler;
import android.os.Looper;

import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;

import java.util.Collections;
import java.util.UUID;

public class Purchases {

    private static Purchases sharedInstance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final PurchasesConfiguration configuration;

    private String appUserID;

    private Purchases(PurchasesConfiguration configuration) {
        this.configuration = configuration;
        this.appUserID = configuration.appUserID != null ? configuration.appUserID : anonymousID();
    }

    public static synchronized Purchases configure(PurchasesConfiguration configuration) {
        sharedInstance = new Purchases(configuration);

        return sharedInstance;
    }

    public static synchronized boolean isConfigured() {
        return sharedInstance != null;
    }

    public static synchronized Purchases getSharedInstance() {
        if (sharedInstance == null) {
            throw new IllegalStateException("Purchases is not configured.");
        }

        return sharedInstance;
    }

    public void logIn(String newAppUserID) {
        appUserID = newAppUserID;
    }

    public void logOut() {
        appUserID = anonymousID();
    }

    public void close() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    public void getOfferings(ReceiveOfferingsCallback callback) {
        mainHandler.post(() -> callback.onError(noStore(PurchasesErrorCode.StoreProblemError)));
    }

    public void purchase(PurchaseParams params, PurchaseCallback callback) {
        mainHandler.post(() -> callback.onError(noStore(PurchasesErrorCode.PurchaseNotAllowedError), false));
    }

    public void restorePurchases(ReceiveCustomerInfoCallback callback) {
        // Nothing was ever bought without a store, so the user holds no entitlement.
        CustomerInfo customerInfo = new CustomerInfo(new EntitlementInfos(Collections.emptyMap()));

        mainHandler.post(() -> callback.onReceived(customerInfo));
    }

    private PurchasesError noStore(PurchasesErrorCode code) {
        return new PurchasesError(code, "No store is available on this device (key " + configuration.apiKey + ", user " + appUserID + ").");
    }

    private static String anonymousID() {
        return "$RCAnonymousID:" + UUID.randomUUID().toString().replace("-", "");
    }
}
