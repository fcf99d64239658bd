package com.dorrinex.purchasing;

/**
 * onDataLoad receives each owned transaction, then onSucceed; onFailed carries an error code and
 * message.
 */
public interface IQueryPurchaseCallback {
    void onDataLoad(ITransaction transaction);

    void onSucceed();

    void onFailed(int code, String message);
}
