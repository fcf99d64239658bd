/*
 * Wraps a Billing Library Purchase together with a product id string, a currency and a price, so
 * callers read order data through ITransaction. Most getters read the Purchase live.
 */
package com.dorrinex.purchasing;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;

public class Transaction implements ITransaction {
    private final String productIds;
    private final Purchase purchase;
    private final String currency;
    private final long priceAmountMicros;

    public Transaction(String productIds, final Purchase purchase, final String currency, final long priceAmountMicros) {
        this.purchase = purchase;
        this.currency = currency;
        this.priceAmountMicros = priceAmountMicros;
        this.productIds = productIds;
    }

    @Override
    public String getProductIds() {
        return productIds;
    }

    @Override
    public String getTransactionId() {
        // The purchase token serves as the transaction id.
        return purchase.getPurchaseToken();
    }

    @Override
    public String getOrderId() {
        return purchase.getOrderId();
    }

    @Override
    public long getTransactionDate() {
        return purchase.getPurchaseTime();
    }

    @Override
    public String getCurrencyCode() {
        // A null currency is reported as an empty string.
        return this.currency != null ? this.currency : "";
    }

    @Override
    public long getPriceAmountMicros() {
        return this.priceAmountMicros;
    }

    @Override
    public String getMetaValue(String key) {
        // Looks up a few Purchase fields by name. Numeric fields (state, quantity) are returned as
        // decimal text, and any other key, including null, gives an empty string.
        if (TextUtils.equals(key, "state")) {
            return "" + purchase.getPurchaseState();
        }
        if (TextUtils.equals(key, "payload")) {
            return purchase.getDeveloperPayload();
        }
        if (TextUtils.equals(key, "signature")) {
            return purchase.getSignature();
        }
        if (TextUtils.equals(key, "origin")) {
            return purchase.getOriginalJson();
        }
        if (TextUtils.equals(key, "packageName")) {
            return purchase.getPackageName();
        }
        if (TextUtils.equals(key, "quantity")) {
            return "" + purchase.getQuantity();
        }

        return "";
    }
}
