/*
 * Stand-in for the RevenueCat billing SDK's configuration (see Purchases).
 */
package com.revenuecat.purchases;

import android.content.Context;

public class PurchasesConfiguration {

    final String apiKey;

    final String appUserID;

    private PurchasesConfiguration(Builder builder) {
        this.apiKey = builder.apiKey;
        this.appUserID = builder.appUserID;
    }

    public static class Builder {

        private final String apiKey;

        private String appUserID;

        /**
         * The context is ignored here, whereas the SDK's builder keeps it for its setup.
         */
        public Builder(Context context, String apiKey) {
            this.apiKey = apiKey;
        }

        public Builder appUserID(String appUserID) {
            this.appUserID = appUserID;

            return this;
        }

        public PurchasesConfiguration build() {
            return new PurchasesConfiguration(this);
        }
    }
}
