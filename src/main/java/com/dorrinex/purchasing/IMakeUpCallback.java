/*
 * Receives each transaction recovered by makeUpOrder, or a failure code and message.
 */
package com.dorrinex.purchasing;

public interface IMakeUpCallback {
    void onMakeUp(ITransaction transaction);

    void onFailed(int code, String message);
}
