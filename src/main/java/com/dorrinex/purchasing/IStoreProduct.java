package com.dorrinex.purchasing;

/**
 * A product's details as Unity sees them.
 */
public interface IStoreProduct {
    String getId();

    String getLocalizedPriceString();

    String getLocalizedTitle();

    String getLocalizedDescription();

    String getIsoCurrencyCode();

    long getPriceAmountMicros();
}
