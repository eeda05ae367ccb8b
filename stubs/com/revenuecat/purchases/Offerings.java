/*
 * Stand-in for the RevenueCat billing SDK's offerings (see Purchases).
 */
package com.revenuecat.purchases;

public interface Offerings {
    Offering getCurrent();
}
