/*
 * Stand-in for the RevenueCat billing SDK's callback (see Purchases).
 */
package com.revenuecat.purchases.interfaces;

import com.revenuecat.purchases.CustomerInfo;

public interface UpdatedCustomerInfoListener {
    void onReceived(CustomerInfo customerInfo);
}
