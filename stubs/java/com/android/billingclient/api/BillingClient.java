/*
 * Stand-in for Google Play Billing Library 3.x (a billing service, not rebuilt here).
 * The store connects at once, gives SkuDetails for every id asked, owns nothing and answers a
 * purchase flow unpaid (USER_CANCELED). Owned purchases and a flow that returns a purchase exist
 * only when a test sets them (setOwnedPurchasesForTest / setPaidFlowForTest). Consuming removes
 * an owned purchase; a token that is not owned gives ITEM_NOT_OWNED.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class BillingClient {
    private static final String TAG = "BillingClient";

    private static final List<Purchase> sOwned = new ArrayList<>();
    private static Purchase sPaidFlowPurchase;

    private final PurchasesUpdatedListener mListener;
    private boolean mReady;

    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    /** Only a test calls this: the purchases the store then reports as owned. */
    public static void setOwnedPurchasesForTest(Purchase... purchases) {
        sOwned.clear();
        sOwned.addAll(Arrays.asList(purchases));
    }

    /** Only a test calls this: the next purchase flow is paid and returns this purchase. */
    public static void setPaidFlowForTest(Purchase purchase) {
        sPaidFlowPurchase = purchase;
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Reports OK at once and synchronously, unlike the real client, which binds to the Play
     * service, calls back later and can fail.
     */
    public void startConnection(BillingClientStateListener listener) {
        Log.i(TAG, "startConnection");
        mReady = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public boolean isReady() {
        return mReady;
    }

    public void endConnection() {
        Log.i(TAG, "endConnection");
        mReady = false;
    }

    /**
     * Always FEATURE_NOT_SUPPORTED whatever the feature, unlike the real client, which answers per
     * feature.
     */
    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.getSkuType())
                        .put("title", sku).put("price_currency_code", "JPY").toString()));
            }
        } catch (JSONException e) {
            listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.ERROR), null);
            return;
        }
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> owned = SkuType.INAPP.equals(skuType) ? new ArrayList<>(sOwned) : new ArrayList<Purchase>();
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), owned);
    }

    /**
     * Calls onPurchasesUpdated before returning and shows no purchase screen, whereas the real
     * client opens Google Play's screen and reports the result later.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Log.i(TAG, "launchBillingFlow " + params.getSkuDetails().getSku());
        Purchase paid = sPaidFlowPurchase;
        sPaidFlowPurchase = null;
        if (paid == null) {
            mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        } else {
            sOwned.add(paid);
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(paid);
            mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases);
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        for (Iterator<Purchase> it = sOwned.iterator(); it.hasNext(); ) {
            if (it.next().getPurchaseToken().equals(params.getPurchaseToken())) {
                it.remove();
                listener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.getPurchaseToken());
                return;
            }
        }
        listener.onConsumeResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED), params.getPurchaseToken());
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }
}
