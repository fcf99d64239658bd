package com.dorrinex.purchasing;

/**
 * The result of a consume or acknowledge call; onFailed carries an error code and message.
 */
public interface IAcknowledgeCallback {
    void onSucceed();

    void onFailed(int code, String message);
}
