/*
 * Stand-in for the RevenueCat billing SDK's purchase parameters (see Purchases): with no store,
 * no purchase goes ahead, so the parameters are not kept.
 */
package com.revenuecat.purchases;

import android.app.Activity;

import com.revenuecat.purchases.models.GoogleReplacementMode;

public class PurchaseParams {

    public static class Builder {

        public Builder(Activity activity, Package pack) {
        }

        public Builder oldProductId(String oldProductId) {
            return this;
        }

        public Builder googleReplacementMode(GoogleReplacementMode replacementMode) {
            return this;
        }

        public PurchaseParams build() {
            return new PurchaseParams();
        }
    }
}
