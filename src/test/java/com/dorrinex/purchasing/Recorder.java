/*
 * A test double that implements eight store callback interfaces and turns every call into one line
 * of text in calls, so a test can assert the exact callbacks and their order. take() hands over
 * the lines so far and starts a fresh record.
 */
package com.dorrinex.purchasing;

import java.util.ArrayList;
import java.util.List;

/** Records every store callback as a line, in the order they arrive. */
class Recorder implements IGlobalPurchaseCallback, IConnectionCallback, IQuerySkuDetailCallback,
        IAcknowledgeCallback, IQueryPurchaseCallback, IMakeUpCallback, IQuerySubscriptionStateCallback,
        IBillingConfigQueryCallback {
    final List<String> calls = new ArrayList<>();

    /** The calls so far, which are then forgotten. */
    List<String> take() {
        // The copy is made before clearing, so the returned list keeps its lines.
        List<String> taken = new ArrayList<>(calls);
        calls.clear();
        return taken;
    }

    @Override
    public void OnSuccess(ITransaction transaction) {
        // Only the product ids are recorded, so a test tells transactions apart by product.
        calls.add("OnSuccess " + transaction.getProductIds());
    }

    @Override
    public void OnPurchasedFailed(int code, String message) {
        calls.add("OnPurchasedFailed " + code + " " + message);
    }

    @Override
    public void onSucceed() {
        calls.add("onSucceed");
    }

    @Override
    public void onFailed(int code, String message) {
        // The message is dropped, unlike OnPurchasedFailed, so failures here match on code only.
        calls.add("onFailed " + code);
    }

    @Override
    public void onDisconnected() {
        calls.add("onDisconnected");
    }

    @Override
    public void onLoadData(IStoreProduct product) {
        // Fields are joined by single spaces: id, title, price string, currency and micros, so an
        // empty field shows as two spaces.
        calls.add("onLoadData " + product.getId() + " " + product.getLocalizedTitle() + " "
                + product.getLocalizedPriceString() + " " + product.getIsoCurrencyCode() + " " + product.getPriceAmountMicros());
    }

    @Override
    public void onDataLoad(ITransaction transaction) {
        calls.add("onDataLoad " + transaction.getProductIds());
    }

    @Override
    public void onMakeUp(ITransaction transaction) {
        calls.add("onMakeUp " + transaction.getProductIds());
    }

    @Override
    public void OnCompleted(boolean isSubscribed) {
        calls.add("OnCompleted " + isSubscribed);
    }

    @Override
    public void onSuccess(BillingConfigInfo billingConfigInfo) {
        calls.add("onSuccess " + billingConfigInfo.getCountryCode());
    }
}
