/*
 * Stand-in for the RevenueCat billing SDK's error codes (see Purchases): the codes the app names.
 */
package com.revenuecat.purchases;

public enum PurchasesErrorCode {
    PurchaseCancelledError("Purchase was cancelled."),
    StoreProblemError("There was a problem with the store."),
    PurchaseNotAllowedError("The device or user is not allowed to make the purchase."),
    PurchaseInvalidError("One or more of the arguments provided are invalid."),
    ProductNotAvailableForPurchaseError("The product is not available for purchase."),
    ProductAlreadyPurchasedError("This product is already active for the user."),
    NetworkError("Error performing request."),
    UnexpectedBackendResponseError("Received unexpected response from the backend."),
    UnknownBackendError("There was an unknown backend error."),
    IneligibleError("The User is ineligible for that action."),
    UnsupportedError("There was a problem with the operation. Looks like we doesn't support that yet."),
    CustomerInfoError("There was a problem related to the customer info.");

    private final String description;

    PurchasesErrorCode(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
