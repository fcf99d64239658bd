// Stand-in for Google Play Billing's client (the billing service is not rebuilt): only the members
// the project calls. It answers from the in-process PlayStore, always on the main thread, and
// every call made while not connected answers with the code that the connection holds.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class BillingClient {
    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int NETWORK_ERROR = 12;
    }

    public interface ConsumeResponseListener {
        void onConsumeResponse(BillingResult result, String purchaseToken);
    }

    public interface AcknowledgePurchaseResponseListener {
        void onAcknowledgePurchaseResponse(BillingResult result);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult productDetailsResult);
    }

    public interface BillingConfigResponseListener {
        void onBillingConfigResponse(BillingResult result, BillingConfig config);
    }

    /**
     * The context is ignored in this stub, whereas the real builder needs it to bind to the Play
     * Store's billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Ignored in this stub.
         */
        public Builder enableAutoServiceReconnection() {
            return this;
        }

        /**
         * Nothing is checked here, while the real builder throws when no purchases listener is set
         * or pending purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    BillingClientStateListener stateListener;
    int connectionCode = BillingResponseCode.SERVICE_DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * No service is bound: the setup code is taken from PlayStore and posted back through the main
     * handler, unlike the real client, which reports the outcome of its service connection.
     */
    public void startConnection(BillingClientStateListener listener) {
        stateListener = listener;
        connectionCode = PlayStore.takeSetupResponseCode();
        PlayStore.connectedClient = this;
        BillingResult result = result(connectionCode);
        post(() -> listener.onBillingSetupFinished(result));
    }

    public boolean isReady() {
        return connectionCode == BillingResponseCode.OK;
    }

    /** Nothing is paid here: the flow delivers a purchase a test placed for its product, or else is cancelled. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return result(connectionCode);
        }
        // Only the first product's id is read and the activity is unused; no purchase screen
        // appears.
        Purchase delivered = PlayStore.takeDelivery(params.productDetailsParamsList.get(0).productDetails.getProductId());
        if (delivered == null) {
            post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        } else {
            post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(delivered)));
        }
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        int code = isReady() ? ownedCode(PlayStore.owned.remove(params.purchaseToken)) : connectionCode;
        post(() -> listener.onConsumeResponse(result(code), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = connectionCode;
        if (isReady()) {
            Purchase purchase = PlayStore.owned.get(params.purchaseToken);
            if (purchase != null) {
                purchase.acknowledged = true;
            }
            code = ownedCode(purchase);
        }
        BillingResult result = result(code);
        post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        if (isReady()) {
            for (Purchase purchase : PlayStore.owned.values()) {
                if (params.productType.equals(PlayStore.typeOf(purchase))) {
                    purchases.add(purchase);
                }
            }
        }
        BillingResult result = result(connectionCode);
        post(() -> listener.onQueryPurchasesResponse(result, purchases));
    }

    /** Returns the catalogue's products of the asked type; the rest are reported unfetched. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        List<UnfetchedProduct> unfetched = new ArrayList<>();
        if (isReady()) {
            for (QueryProductDetailsParams.Product product : params.products) {
                ProductDetails details = PlayStore.catalogue.get(product.productId);
                if (details != null && details.getProductType().equals(product.productType)) {
                    found.add(details);
                } else {
                    unfetched.add(new UnfetchedProduct(product.productId, UnfetchedProduct.PRODUCT_NOT_FOUND));
                }
            }
        }
        BillingResult result = result(connectionCode);
        post(() -> listener.onProductDetailsResponse(result, new QueryProductDetailsResult(found, unfetched)));
    }

    /** The config gives the default Locale's country. */
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        BillingConfig config = isReady() ? new BillingConfig(Locale.getDefault().getCountry()) : null;
        BillingResult result = result(connectionCode);
        post(() -> listener.onBillingConfigResponse(result, config));
    }

    void post(Runnable task) {
        mainHandler.post(task);
    }

    private static int ownedCode(Purchase purchase) {
        return purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "Billing response " + code);
    }
}
