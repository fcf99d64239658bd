/*
 * Copies a product's id, title, description and price out of a Billing Library ProductDetails, so
 * the values can be read through IStoreProduct without keeping the details object.
 */
package com.dorrinex.purchasing;

import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import java.util.List;

public class StoreProduct implements IStoreProduct {
    private final String productId;
    /**
     * The price fields stay null, null and 0 when no offer or phase is present, because the
     * constructor then finishes without setting them.
     */
    private String formattedPrice;
    private final String title;
    private final String description;
    private String priceCurrencyCode;
    /**
     * Held in micros, each a millionth of a currency unit, so 990000 means 0.99.
     */
    private long priceAmountMicros;

    public StoreProduct(final ProductDetails productDetails) {
        this.productId = productDetails.getProductId();

        this.title = productDetails.getTitle();
        this.description = productDetails.getDescription();

        // For subscriptions the price comes from the first pricing phase of the first offer that
        // has any phases; the return leaves both loops once that phase is read.
        if (TextUtils.equals(productDetails.getProductType(), BillingClient.ProductType.SUBS)) {
            final List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();
            if (offerDetails != null) {
                for (final ProductDetails.SubscriptionOfferDetails offerDetail : offerDetails) {
                    final List<ProductDetails.PricingPhase> pricingPhases = offerDetail.getPricingPhases().getPricingPhaseList();
                    for (final ProductDetails.PricingPhase pricingPhase : pricingPhases) {
                        this.formattedPrice = pricingPhase.getFormattedPrice();
                        this.priceCurrencyCode = pricingPhase.getPriceCurrencyCode();
                        this.priceAmountMicros = pricingPhase.getPriceAmountMicros();

                        return;
                    }
                }
            }
        } else {
            // For every other product type, the one-time offer supplies the price.
            final ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
            if (oneTimePurchaseOfferDetails != null) {
                this.formattedPrice = oneTimePurchaseOfferDetails.getFormattedPrice();
                this.priceCurrencyCode = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
                this.priceAmountMicros = oneTimePurchaseOfferDetails.getPriceAmountMicros();
                return;
            }
        }
    }

    @Override
    public String getId() {
        return productId;
    }

    @Override
    public String getLocalizedPriceString() {
        return formattedPrice;
    }

    @Override
    public String getLocalizedTitle() {
        return title;
    }

    @Override
    public String getLocalizedDescription() {
        return description;
    }

    @Override
    public String getIsoCurrencyCode() {
        return priceCurrencyCode;
    }

    @Override
    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }
}
