// Stand-in for Google Play's billing service (the billing service is not rebuilt): a plain
// in-process store that answers unpaid. Its catalogue is empty until addProduct fills it; only a
// test's own placePurchase puts an owned purchase in it. Nothing here is part of Play Billing.
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PlayStore {
    static final Map<String, ProductDetails> catalogue = new HashMap<>();
    /** Owned purchases by purchase token. */
    static final Map<String, Purchase> owned = new LinkedHashMap<>();
    static BillingClient connectedClient;
    /** Purchases that the next billing flow for their first product delivers. */
    private static final Map<String, Purchase> deliveries = new HashMap<>();
    private static int nextSetupResponseCode = BillingClient.BillingResponseCode.OK;

    private PlayStore() {
    }

    /** Adds a product; a subscription gets one offer with one pricing phase and a token. */
    public static void addProduct(String productId, String productType, String title, String description,
                                  long priceAmountMicros, String currencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(currencyCode));
        String formattedPrice = format.format(priceAmountMicros / 1_000_000.0);
        catalogue.put(productId, new ProductDetails(productId, productType, title, description,
                new ProductDetails.Price(formattedPrice, currencyCode, priceAmountMicros)));
    }

    /**
     * Owns the purchase: the next billing flow for its first product delivers it, and purchase
     * queries return it.
     */
    public static void placePurchase(Purchase purchase) {
        owned.put(purchase.getPurchaseToken(), purchase);
        deliveries.put(purchase.getProducts().get(0), purchase);
    }

    /** The next setup answers with this code instead of OK. */
    public static void failNextSetup(int responseCode) {
        nextSetupResponseCode = responseCode;
    }

    /** Drops the last connected client's connection. */
    public static void disconnect() {
        BillingClient client = connectedClient;
        client.connectionCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
        client.post(client.stateListener::onBillingServiceDisconnected);
    }

    static int takeSetupResponseCode() {
        int code = nextSetupResponseCode;
        nextSetupResponseCode = BillingClient.BillingResponseCode.OK;
        return code;
    }

    static Purchase takeDelivery(String productId) {
        return deliveries.remove(productId);
    }

    /** A purchase's type is its first product's type in the catalogue; null when not listed. */
    static String typeOf(Purchase purchase) {
        ProductDetails details = purchase.getProducts().isEmpty() ? null : catalogue.get(purchase.getProducts().get(0));
        return details == null ? null : details.getProductType();
    }
}
