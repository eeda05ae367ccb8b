/*
 * Stand-in for the RevenueCat billing SDK's entitlements (see Purchases).
 */
package com.revenuecat.purchases;

import java.util.Map;

public class EntitlementInfos {

    private final Map<String, Object> active;

    EntitlementInfos(Map<String, Object> active) {
        this.active = active;
    }

    public Map<String, Object> getActive() {
        return active;
    }
}
