package com.dorrinex.purchasing;

/**
 * onSucceed when the store connection is set up; onFailed carries an error code and message.
 */
public interface IConnectionCallback {
    void onSucceed();

    void onFailed(int code, String message);

    void onDisconnected();
}
