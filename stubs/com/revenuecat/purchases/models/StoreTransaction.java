/*
 * Stand-in for the RevenueCat billing SDK's transaction (see Purchases).
 */
package com.revenuecat.purchases.models;

import java.util.List;

public interface StoreTransaction {
    List<String> getProductIds();

    String getPurchaseToken();

    String getOrderId();
}
