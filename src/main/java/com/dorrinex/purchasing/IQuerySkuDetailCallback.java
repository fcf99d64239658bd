package com.dorrinex.purchasing;

/**
 * onLoadData receives each queried product, then onSucceed; onFailed carries an error code and
 * message.
 */
public interface IQuerySkuDetailCallback {
    void onLoadData(IStoreProduct product);

    void onSucceed();

    void onFailed(int code, String message);
}
