/*
 * Stand-in for Google Play Billing Library 3.x (a billing service, not rebuilt here); see BillingClient.
 */
package com.android.billingclient.api;

public class BillingResult {
    private final int mResponseCode;

    BillingResult(int responseCode) {
        mResponseCode = responseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
