/*
 * Stand-in for the RevenueCat billing SDK's package (see Purchases).
 */
package com.revenuecat.purchases;

import com.revenuecat.purchases.models.StoreProduct;

public interface Package {
    String getIdentifier();

    StoreProduct getProduct();
}
