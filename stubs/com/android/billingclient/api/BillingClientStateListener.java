// Stand-in for Google Play Billing (the billing service is not rebuilt): only the members the
// project calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult billingResult);
}
