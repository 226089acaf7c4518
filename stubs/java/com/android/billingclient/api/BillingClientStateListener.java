/*
 * Stand-in for Google Play Billing Library 3.x (a billing service, not rebuilt here); see BillingClient.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
