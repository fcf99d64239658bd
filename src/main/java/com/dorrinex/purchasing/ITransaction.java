package com.dorrinex.purchasing;

/**
 * A purchase as Unity sees it.
 */
public interface ITransaction {
    String getProductIds();

    String getTransactionId();

    String getOrderId();

    long getTransactionDate();

    String getCurrencyCode();

    long getPriceAmountMicros();

    String getMetaValue(String key);
}
