/*
 * Stand-in for the RevenueCat billing SDK's replacement modes (see Purchases): those the app names.
 */
package com.revenuecat.purchases.models;

public enum GoogleReplacementMode {
    CHARGE_PRORATED_PRICE,
    DEFERRED
}
