package com.dorrinex.purchasing;

/**
 * onSuccess receives the billing config; onFailed carries an error code and message.
 */
public interface IBillingConfigQueryCallback {
    void onSuccess(BillingConfigInfo billingConfigInfo);

    void onFailed(int code, String message);
}
