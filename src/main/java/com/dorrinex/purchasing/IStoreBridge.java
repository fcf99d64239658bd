/*
 * Callback arguments carry each asynchronous result back. purchaseProduct has none: its outcome
 * goes to the IGlobalPurchaseCallback given to PurchaseController's constructor.
 */
package com.dorrinex.purchasing;

/**
 * The store calls that Unity makes, implemented by PurchaseController and PurchaseService.
 */
public interface IStoreBridge {
    void connect(int logLevel, String base64PublicKey, IConnectionCallback callback);

    boolean isConnected();

    /**
     * Tests pass null for subsIds when there are no subscriptions to query.
     */
    void queryProductDetails(String[] productIds, String[] subsIds, IQuerySkuDetailCallback callback);

    void purchaseProduct(String productId, boolean isOfferPersonalized);

    void consumePurchase(String purchaseToken, String orderId, IAcknowledgeCallback callback);

    void acknowledgePurchase(String purchaseToken, String orderId, IAcknowledgeCallback callback);

    void queryPurchases(IQueryPurchaseCallback callback);

    void makeUpOrder(IMakeUpCallback callback);

    /**
     * Answers at once, unlike getSubscriptionState, which answers through its callback.
     */
    boolean isSubscriptionValid(String productId);

    void getSubscriptionState(String productId, IQuerySubscriptionStateCallback callback);

    void queryBillingConfig(IBillingConfigQueryCallback callback);
}
