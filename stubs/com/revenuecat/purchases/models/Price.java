/*
 * Stand-in for the RevenueCat billing SDK's price (see Purchases).
 */
package com.revenuecat.purchases.models;

public interface Price {
    String getFormatted();

    String getCurrencyCode();
}
