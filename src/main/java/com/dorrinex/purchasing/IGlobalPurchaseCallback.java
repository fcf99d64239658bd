package com.dorrinex.purchasing;

/**
 * Receives the outcome of every purchase flow: OnSuccess with the transaction, or
 * OnPurchasedFailed with an error code and message.
 */
public interface IGlobalPurchaseCallback {
    void OnSuccess(ITransaction transaction);

    void OnPurchasedFailed(int code, String message);
}
