package com.dorrinex.purchasing;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * Forwards every IStoreBridge call unchanged to one PurchaseService.
 */
public final class PurchaseController implements IStoreBridge {
    private final PurchaseService mService;

    public PurchaseController(final IGlobalPurchaseCallback globalCallback) {
        // The service gets whatever UnityPlayer.currentActivity holds when this constructor runs.
        // A later Activity is never passed to it.
        mService = new PurchaseService(getContext(), globalCallback);
    }

    @Override
    public void connect(final int billingClientType, final String base64PublicKey, final IConnectionCallback callback) {
        mService.connect(billingClientType, base64PublicKey, callback);
    }

    @Override
    public boolean isConnected() {
        return mService.isConnected();
    }

    @Override
    public void queryProductDetails(final String[] productIds, final String[] productTypes, final IQuerySkuDetailCallback callback) {
        mService.queryProductDetails(productIds, productTypes, callback);
    }

    @Override
    public void purchaseProduct(final String productId, final boolean isSubscription) {
        mService.purchaseProduct(productId, isSubscription);
    }

    @Override
    public void consumePurchase(final String productId, final String purchaseToken, final IAcknowledgeCallback callback) {
        mService.consumePurchase(productId, purchaseToken, callback);
    }

    @Override
    public void acknowledgePurchase(final String productId, final String purchaseToken, final IAcknowledgeCallback callback) {
        mService.acknowledgePurchase(productId, purchaseToken, callback);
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

    private static Activity getContext() {
        return UnityPlayer.currentActivity;
    }
}
