/*
 * Bridges the store interface to a single PurchaseService. Every IStoreBridge method forwards its
 * arguments unchanged and returns the service's result, so the controller adds no state or logic
 * of its own. The service is built in the constructor with Unity's current activity and the global
 * purchase callback, and all later calls go to that one instance. Callbacks passed in are handed
 * straight to the service, so when and on which thread they fire is decided there.
 */
package com.dorrinex.purchasing;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public final class PurchaseController implements IStoreBridge {
    private final PurchaseService mService;

    public PurchaseController(final IGlobalPurchaseCallback globalCallback) {
        // The Activity is read once, here; an activity that becomes current later is not passed to
        // the service by this class.
        mService = new PurchaseService(getContext(), globalCallback);
    }

    @Override
    public void connect(final int logLevel, final String base64PublicKey, final IConnectionCallback callback) {
        mService.connect(logLevel, base64PublicKey, callback);
    }

    @Override
    public boolean isConnected() {
        return mService.isConnected();
    }

    @Override
    public void queryProductDetails(final String[] productIds, final String[] subsIds, final IQuerySkuDetailCallback callback) {
        mService.queryProductDetails(productIds, subsIds, callback);
    }

    @Override
    public void purchaseProduct(final String productId, final boolean isOfferPersonalized) {
        mService.purchaseProduct(productId, isOfferPersonalized);
    }

    @Override
    public void consumePurchase(final String purchaseToken, final String orderId, final IAcknowledgeCallback callback) {
        mService.consumePurchase(purchaseToken, orderId, callback);
    }

    @Override
    public void acknowledgePurchase(final String purchaseToken, final String orderId, final IAcknowledgeCallback callback) {
        mService.acknowledgePurchase(purchaseToken, orderId, callback);
    }

    @Override
    public void queryPurchases(final IQueryPurchaseCallback callback) {
        mService.queryPurchases(callback);
    }

    @Override
    public void makeUpOrder(final IMakeUpCallback callback) {
        mService.makeUpOrder(callback);
    }

    @Override
    public boolean isSubscriptionValid(final String productId) {
        return mService.isSubscriptionValid(productId);
    }

    @Override
    public void getSubscriptionState(final String productId, final IQuerySubscriptionStateCallback stateCallback) {
        mService.getSubscriptionState(productId, stateCallback);
    }

    @Override
    public void queryBillingConfig(final IBillingConfigQueryCallback billingConfigQueryCallback) {
        mService.queryBillingConfig(billingConfigQueryCallback);
    }

    /**
     * Returns the static UnityPlayer.currentActivity field as it is at call time.
     */
    private static Activity getContext() {
        return UnityPlayer.currentActivity;
    }
}
