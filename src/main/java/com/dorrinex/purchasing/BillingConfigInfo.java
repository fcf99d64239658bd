package com.dorrinex.purchasing;

import com.android.billingclient.api.BillingConfig;

/**
 * The Play billing config as Unity sees it.
 */
public class BillingConfigInfo {
    private final String countryCode;

    public BillingConfigInfo(final BillingConfig config) {
        this.countryCode = config.getCountryCode();
    }

    public String getCountryCode() {
        return countryCode;
    }
}
