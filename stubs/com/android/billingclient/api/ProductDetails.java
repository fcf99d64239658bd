// Stand-in for Google Play Billing (the billing service is not rebuilt): only the members the
// project calls.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * A catalogue product: an in-app product has one one-time offer, a subscription one offer with
 * one pricing phase and an offer token.
 */
public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final String title;
    private final String description;
    private final OneTimePurchaseOfferDetails oneTimeOffer;
    private final List<SubscriptionOfferDetails> subscriptionOffers;

    ProductDetails(String productId, String productType, String title, String description, Price price) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.description = description;
        boolean subscription = BillingClient.ProductType.SUBS.equals(productType);
        this.oneTimeOffer = subscription ? null : new OneTimePurchaseOfferDetails(price);
        // Every subscription gets exactly one offer, whose token is its product id plus ":offer",
        // with one pricing phase at the catalogue price; Play Billing can return several offers
        // and phases per subscription, with tokens issued by the store.
        this.subscriptionOffers = subscription
                ? Collections.singletonList(new SubscriptionOfferDetails(productId + ":offer", new PricingPhase(price)))
                : null;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimeOffer;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOffers;
    }

    static class Price {
        private final String formattedPrice;
        private final String priceCurrencyCode;
        private final long priceAmountMicros;

        Price(String formattedPrice, String priceCurrencyCode, long priceAmountMicros) {
            this.formattedPrice = formattedPrice;
            this.priceCurrencyCode = priceCurrencyCode;
            this.priceAmountMicros = priceAmountMicros;
        }

        Price(Price price) {
            this(price.formattedPrice, price.priceCurrencyCode, price.priceAmountMicros);
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }
    }

    public static final class OneTimePurchaseOfferDetails extends Price {
        OneTimePurchaseOfferDetails(Price price) {
            super(price);
        }
    }

    public static final class PricingPhase extends Price {
        PricingPhase(Price price) {
            super(price);
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhase pricingPhase) {
            this.offerToken = offerToken;
            this.pricingPhases = new PricingPhases(Collections.singletonList(pricingPhase));
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }
}
