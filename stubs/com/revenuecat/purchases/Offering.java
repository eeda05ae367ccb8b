/*
 * Stand-in for the RevenueCat billing SDK's offering (see Purchases).
 */
package com.revenuecat.purchases;

import java.util.List;

public interface Offering {
    List<Package> getAvailablePackages();
}
