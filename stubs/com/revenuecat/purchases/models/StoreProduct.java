/*
 * Stand-in for the RevenueCat billing SDK's product (see Purchases).
 */
package com.revenuecat.purchases.models;

public interface StoreProduct {
    String getId();

    String getTitle();

    String getDescription();

    Price getPrice();
}
