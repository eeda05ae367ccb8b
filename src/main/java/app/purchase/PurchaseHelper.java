package app.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.PurchaseParams;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.PurchasesErrorCode;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener;
import com.revenuecat.purchases.models.GoogleReplacementMode;
import com.revenuecat.purchases.models.StoreTransaction;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class to handle RevenueCat purchases and restore operations.
 */
public class PurchaseHelper implements UpdatedCustomerInfoListener {

    // Keep a reference to an Activity for context-sensitive work (dialogs) so we don't leak it.
    private final WeakReference<Activity> activityRef;

    /**
     * Strings come from the application context, so error messages still resolve after the
     * activity is gone.
     */
    private final Context appContext;

    /**
     * Stays null until an offering first loads, and purchase() does nothing until then. Keys are
     * package identifiers; a duplicate identifier keeps the last package.
     */
    private Map<String, Package> packagesById;

    // Listener used to notify the UI when offerings have been loaded or a purchase completed.
    private PurchaseListener listener;

    /**
     * Constructor - initializes activity reference and application context.
     *
     * @param activity The activity context for UI operations
     */
    public PurchaseHelper(final Activity activity) {
        this.activityRef = new WeakReference<>(activity);
        // Only the application context is held strongly, so this helper never keeps the activity
        // alive.
        appContext = activity.getApplicationContext();
    }

    /**
     * Shows purchase error messages based on RevenueCat error codes.
     *
     * @param errorCode The purchase error code from RevenueCat
     */
    private void showPurchaseError(final PurchasesErrorCode errorCode) {

        String title = null;
        String message = null;

        // A cancelled purchase shows no dialog. Codes not listed here show the raw enum name and
        // its description.
        switch (errorCode) {
            case PurchaseCancelledError: {
                // Not really an 'error', silently ignore.
                return;
            }
            case StoreProblemError:
            case UnexpectedBackendResponseError:
            case UnknownBackendError: {
                title = appContext.getString(R.string.error_default);
                message = appContext.getString(R.string.error_purchase,
                        appContext.getString(R.string.app_name));
                break;
            }
            case ProductNotAvailableForPurchaseError:
            case PurchaseInvalidError:
            case ProductAlreadyPurchasedError:
            case IneligibleError:
            case PurchaseNotAllowedError: {
                title = appContext.getString(R.string.error_default);
                message = appContext.getString(R.string.error_purchase_2);
                break;
            }
            case NetworkError: {
                title = appContext.getString(R.string.error_networkio);
                message = appContext.getString(R.string.error_networkio_2);
                break;
            }
            case UnsupportedError: {
                title = appContext.getString(R.string.error_default);
                message = appContext.getString(R.string.error_not_supported);
                break;
            }
            case CustomerInfoError: {
                title = appContext.getString(R.string.error_default);
                message = appContext.getString(R.string.error_load);
                break;
            }
            default: {
                title = errorCode.name();
                message = errorCode.getDescription();
            }
        }

        showMessage(title, message);
    }

    /**
     * Shows an alert dialog with the specified title and message.
     *
     * @param activity The activity context for showing the dialog
     * @param title The dialog title
     * @param message The dialog message
     */
    private static void showAlert(final Activity activity, final String title, final String message) {

        // Checked again here because runOnUiThread may run this after the check in showMessage,
        // and the activity can start finishing in between.
        if(activity.isFinishing()) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // A null listener means tapping the button only dismisses the dialog.
        builder.setPositiveButton(R.string.alert_confirm_button, null);

        builder.setTitle(title);
        // A TextView is used instead of setMessage so the text size (15sp) and padding can be set.
        // Padding is in pixels: 35 at start and end, 30 at top and bottom. Start and end swap
        // sides in right-to-left layouts.
        final TextView textView = new TextView(activity);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setText(message);
        textView.setPaddingRelative(35, 30, 35, 30);
        builder.setView(textView);

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shows a message dialog with the specified title and message.
     *
     * @param title The dialog title
     * @param message The dialog message
     */
    private void showMessage(final String title, final String message) {

        // The weak reference may already be cleared, and then no message is shown.
        final Activity activity = activityRef.get();

        if(activity == null || activity.isFinishing()) {
            return;
        }

        // Dialog work has to run on the UI thread, so this method can be called from any thread.
        activity.runOnUiThread(() -> {
            showAlert(activity, title, message);
        });
    }

    /**
     * Closes the RevenueCat connection to free up resources.
     */
    public void close() {

        // The guard keeps getSharedInstance from running before RevenueCat is configured.
        if(Purchases.isConfigured()) {
            Purchases.getSharedInstance().close();
        }
    }

    /**
     * Loads available offerings from RevenueCat.
     * Results are notified through the PurchaseListener callback.
     */
    public void loadOfferings() {

        // Don't attempt to load packages if RevenueCat isn't configured.
        if(!Purchases.isConfigured()) {
            // Returns without notifying the listener, so the UI gets no packages callback at all.
            return;
        }

        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {

            @Override
            public void onReceived(Offerings offerings) {

                // Only the current offering is used. If there is none, neither the map nor the
                // listener is touched.
                final Offering current = offerings.getCurrent();

                if(current != null) {
                    final List<Package> packages = current.getAvailablePackages();
                    // A new map replaces the old one, so a package dropped from the offering can
                    // no longer be purchased.
                    packagesById = new HashMap<>();
                    for(final Package pack: packages) {
                        final String pid = pack.getIdentifier();
                        packagesById.put(pid, pack);
                    }
                    if (listener != null) {
                        listener.onPackagesLoaded(packages);
                    }
                }
            }

            @Override
            public void onError(PurchasesError error) {
                // packagesById is left as it was, so packages from an earlier successful load stay
                // purchasable.
                showPurchaseError(error.getCode());
                // Notify listener of an empty list
                if (listener != null) {
                    listener.onPackagesLoaded(Collections.emptyList());
                }
            }
        });
    }

    /**
     * Initiates a purchase for the specified product ID.
     * Handles both new purchases and subscription upgrades/downgrades.
     *
     * @param activity The activity to launch the purchase flow
     * @param productId The RevenueCat product identifier to purchase
     * @param oldProductId The existing product ID for upgrades (null for new purchases)
     * @param prorationModeImmediateWithTimeProration Whether to use immediate proration mode
     */
    public void purchase(final Activity activity, final String productId, final String oldProductId, final boolean prorationModeImmediateWithTimeProration) {

        // Returns silently if offerings have not loaded or RevenueCat is not configured. No
        // callback or dialog follows.
        if(packagesById == null || !Purchases.isConfigured()) {
            return;
        }

        // productId is looked up as a package identifier, not a store product id.
        final Package pack = packagesById.get(productId);

        if(pack == null) {
            return;
        }

        if(oldProductId != null) {
            // Upgrading/downgrading: pass the old product ID and the replacement mode
            // when the old package is known.
            final Package oldPack = packagesById.get(oldProductId);

            final PurchaseParams.Builder builder = new PurchaseParams.Builder(activity, pack);

            // If the old package is unknown, this goes ahead as a plain purchase with no
            // replacement.
            if(oldPack != null) {
                // The store product id of the old package is passed here, not its package
                // identifier. true selects CHARGE_PRORATED_PRICE; false selects DEFERRED.
                builder
                        .oldProductId(oldPack.getProduct().getId())
                        .googleReplacementMode(prorationModeImmediateWithTimeProration
                                ? GoogleReplacementMode.CHARGE_PRORATED_PRICE
                                : GoogleReplacementMode.DEFERRED
                        );
            }

            final PurchaseParams purchaseParams = builder.build();

            Purchases.getSharedInstance().purchase(purchaseParams, new PurchaseCallback() {

                @Override
                public void onCompleted(StoreTransaction transaction, CustomerInfo customerInfo) {

                    if (listener != null) {
                        // Only the first product id is reported. With no transaction or no product
                        // ids, all three values are null.
                        if (transaction != null && !transaction.getProductIds().isEmpty()) {
                            listener.onPurchased(transaction.getPurchaseToken(), transaction.getOrderId(), transaction.getProductIds().get(0));
                        } else {
                            listener.onPurchased(null, null, null);
                        }
                    }
                }

                @Override
                public void onError(PurchasesError error, boolean userCancelled) {
                    // userCancelled is not checked; a cancellation arrives as
                    // PurchaseCancelledError and shows no dialog.
                    showPurchaseError(error.getCode());
                }
            });
        } else { // Not upgrading/downgrading.
            PurchaseParams params = new PurchaseParams.Builder(activity, pack).build();

            Purchases.getSharedInstance().purchase(params, new PurchaseCallback() {

                @Override
                public void onCompleted(StoreTransaction transaction, CustomerInfo customerInfo) {
                    if (listener != null) {
                        if (!transaction.getProductIds().isEmpty()) {
                            listener.onPurchased(transaction.getPurchaseToken(), transaction.getOrderId(), transaction.getProductIds().get(0));
                        } else {
                            listener.onPurchased(null, null, null);
                        }
                    }
                }

                @Override
                public void onError(PurchasesError error, boolean userCancelled) {
                    showPurchaseError(error.getCode());
                }
            });
        }
    }

    /**
     * Restores previously purchased subscriptions.
     *
     * @param restoreListener Listener for restore operation callbacks
     */
    public void restorePurchases(final RestoreListener restoreListener) {
        // Reports through the listener without showing a dialog, unlike the onError path below.
        if(!Purchases.isConfigured()) {
            if(restoreListener != null) {
                restoreListener.onRestoreError("RevenueCat not configured");
            }
            return;
        }
        
        Purchases.getSharedInstance().restorePurchases(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(CustomerInfo customerInfo) {
                // Any active entitlement counts as success; no specific entitlement is checked.
                boolean hasActiveEntitlements = !customerInfo.getEntitlements().getActive().isEmpty();
                if(restoreListener != null) {
                    if(hasActiveEntitlements) {
                        restoreListener.onRestoreSuccess();
                        // Also notify the main purchase listener that entitlements changed
                        if (listener != null) {
                            // The main listener is told only when restoreListener is non-null and
                            // entitlements are active.
                            listener.onPurchased(null, null, null);
                        }
                    } else {
                        restoreListener.onNoPurchases();
                    }
                }
            }
            
            @Override
            public void onError(PurchasesError error) {
                // Errors show a dialog and also pass the message to restoreListener.
                showPurchaseError(error.getCode());
                if(restoreListener != null) {
                    restoreListener.onRestoreError(error.getMessage());
                }
            }
        });
    }

    /**
     * Interface for restore purchase operations.
     */
    public interface RestoreListener {
        /** Called when restore found no active entitlements */
        void onNoPurchases();
        /** Called when restore was successful and has active entitlements */
        void onRestoreSuccess();
        /** Called when restore failed with an error */
        void onRestoreError(String message);
    }

    /**
     * Callbacks read this field when they fire, so a listener set after a request starts still
     * gets the result. Null stops notifications.
     */
    public void setListener(PurchaseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceived(CustomerInfo customerInfo) {
        // This will be called when customer info updates
        if (listener != null) {
            // Every update reports all nulls, which is the same signal as a successful restore.
            listener.onPurchased(null, null, null);
        }
    }

    // Listener interface for purchase events
    public interface PurchaseListener {
        /**
         * All three values are null when entitlements changed without transaction details.
         */
        void onPurchased(String purchaseToken, String orderId, String productId);
        /**
         * Receives an empty list when loading offerings fails.
         */
        void onPackagesLoaded(List<Package> packages);
    }

}
