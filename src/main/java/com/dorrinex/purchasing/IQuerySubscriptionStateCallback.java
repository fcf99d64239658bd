package com.dorrinex.purchasing;

/**
 * OnCompleted receives whether the subscription is active.
 */
public interface IQuerySubscriptionStateCallback {
    void OnCompleted(boolean isSubscribed);
}
