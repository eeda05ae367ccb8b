/*
 * Stand-in for the RevenueCat billing SDK's error (see Purchases).
 */
package com.revenuecat.purchases;

public class PurchasesError {

    private final PurchasesErrorCode code;

    private final String underlyingErrorMessage;

    PurchasesError(PurchasesErrorCode code, String underlyingErrorMessage) {
        this.code = code;
        this.underlyingErrorMessage = underlyingErrorMessage;
    }

    public PurchasesErrorCode getCode() {
        return code;
    }

    /**
     * The underlying message is appended here, whereas the SDK's message is the code's description
     * alone.
     */
    public String getMessage() {
        return code.getDescription() + " " + underlyingErrorMessage;
    }
}
