/*
 * Wraps the Play Billing client so callers can connect, look up product details, launch purchases,
 * consume them and list owned items. Results come back through BillingUpdatesListener or through
 * per-call listeners. Every request goes through executeServiceRequest. It runs the request at
 * once when mIsServiceConnected is set; otherwise it starts a connection and runs the request only
 * if setup succeeds. Purchases from a flow are checked against the RSA key given to the
 * constructor and collected in mPurchases before they are reported. Call init after construction
 * so the first connection is made.
 */
package jp.valdefen.libs.billing.gpbl;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";
    /**
     * Static, so it holds the key from the most recently constructed manager, and verifyPurchase
     * reads that value for every instance; a null or empty key makes every purchase fail
     * verification.
     */
    private static String BASE_64_ENCODED_PUBLIC_KEY;

    private BillingClient mBillingClient;
    private final Activity mActivity;
    /**
     * Holds purchases that passed the signature check. handlePurchase appends to it and
     * onQueryPurchasesFinished empties it. The listener is handed this same list object, not a
     * copy.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();

    /**
     * Set true only by a successful setup callback and false on disconnect; it starts false, so
     * the first request on a new manager always triggers a connection attempt.
     */
    private boolean mIsServiceConnected;
    private final BillingUpdatesListener mBillingUpdatesListener;
    /**
     * Created lazily on the first consumeAsync call; a repeated token is stored once because it is
     * a set.
     */
    private Set<String> mTokensToBeConsumed;

    /**
     * @param activity        Activity
     * @param updatesListener BillingUpdatesListener
     */
    public BillingManager(Activity activity, BillingUpdatesListener updatesListener, String base64EncodedPublicKey) {
        Log.d(TAG, "Creating Billing client.");
        BASE_64_ENCODED_PUBLIC_KEY = base64EncodedPublicKey;
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        // The manager itself is the purchase listener, so completed flows arrive in
        // onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).enablePendingPurchases().build();
    }

    /**
     * @param result PurchasesResult
     * @return true if response is ok
     */
    public static boolean isOkResponse(Purchase.PurchasesResult result) {
        return isOkResponse(result.getResponseCode());
    }

    /**
     * 初期化
     */
    public void init() {
        Log.d(TAG, "Starting setup.");

        // The setup runnable runs only when the connection reports OK; on any other setup code,
        // onBillingClientSetupFinished is never called.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                mBillingUpdatesListener.onBillingClientSetupFinished();

                // Setup successful, ready to accept queries
                Log.d(TAG, "Setup successful. Querying inventory.");
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        // Only an OK result has its purchases checked; every other code, including user
        // cancellation, is forwarded unchanged with a null list.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
            if (mPurchases.size() > 0) {
                mBillingUpdatesListener.onPurchasesUpdated(responseCode, mPurchases);
            } else {
                Log.e(TAG, "onPurchasesUpdated successful. But valid purchases were nothing.");
                // Example: an OK update whose only purchase fails verification, with mPurchases
                // empty, reaches the listener as ERROR with a null list.
                mBillingUpdatesListener.onPurchasesUpdated(BillingClient.BillingResponseCode.ERROR, null);
            }
        } else {
            mBillingUpdatesListener.onPurchasesUpdated(responseCode, null);
        }
    }

    /**
     * Start a purchase or subscription replace flow
     *
     * @param skuDetails  SkuDetails
     * @param developerId developerId
     */
    public void initiatePurchaseFlow(final SkuDetails skuDetails, final String developerId) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Launching in-app purchase flow. sku = " + skuDetails.getSku());
                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .setObfuscatedAccountId(developerId)
                        .build();
                mBillingClient.launchBillingFlow(mActivity, purchaseParams);
            }
        });
    }

    /**
     * Clean resources. Can be called when app exiting.
     */
    public void destroy() {
        Log.d(TAG, "Destroying the manager.");
        // If the client is not ready, the connection is not ended and the reference is kept. Once
        // it is nulled, the manager must not be used again, because the other request methods call
        // mBillingClient without a null check.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    public void querySkuDetailsAsync(List<String> skuList, SkuDetailsResponseListener skuDetailsResponseListener) {
        querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList, skuDetailsResponseListener);
    }

    /**
     * 商品情報の問い合わせ
     * BillingClient.SkuType.INAPP or BillingClient.SkuType.SUBS
     */
    public void querySkuDetailsAsync(final @BillingClient.SkuType String itemType, final List<String> skuList, final SkuDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                // The inner listener only forwards to the caller's listener, and it is never
                // invoked if the connection could not be set up.
                mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        listener.onSkuDetailsResponse(billingResult, skuDetailsList);
                    }
                });
            }
        });
    }


    /**
     * @param purchaseToken token
     * @param sku           sku
     */
    public void consumeAsync(@NonNull final String purchaseToken, final String sku) {
        if (mTokensToBeConsumed == null) {
            mTokensToBeConsumed = new HashSet<>();
        }
        mTokensToBeConsumed.add(purchaseToken);

        // The sku is captured here so the callback can report which product was consumed; the
        // token in the callback comes from the billing client.
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                mBillingUpdatesListener.onConsumeFinished(purchaseToken, billingResult.getResponseCode(), sku);
            }
        };

        // The token is recorded before the request runs, so it stays in the set even if setup
        // fails and the consume never happens.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
                mBillingClient.consumeAsync(consumeParams, onConsumeListener);
            }
        });
    }

    /**
     * Handles the purchase
     *
     * @param purchase Purchase to be handled
     */
    private void handlePurchase(Purchase purchase) {
        // A purchase with empty JSON, an empty signature or a non-matching signature is dropped
        // with a warning and never reaches the listener.
        if (!verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.w(TAG, "Got a purchase with an invalid signature. Skipping it.");
            return;
        }
        mPurchases.add(purchase);
    }

    private static boolean verifyPurchase(String signedData, String signature) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(BASE_64_ENCODED_PUBLIC_KEY)) {
            return false;
        }
        try {
            // The key is decoded from Base64 as an X.509 RSA public key, and the signature over
            // the UTF-8 bytes of the original JSON is checked with SHA1withRSA.
            byte[] keyBytes = Base64.decode(BASE_64_ENCODED_PUBLIC_KEY, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Malformed Base64 raises IllegalArgumentException, and a bad key raises
            // GeneralSecurityException; both are logged and count as a failed verification.
            Log.e(TAG, "Purchase signature verification failed: " + e);
            return false;
        }
    }

    private void onQueryPurchasesFinished(Purchase.PurchasesResult result, QueryPurchasesResponseListener listener) {
        // Have we been disposed of in the meantime? Or bad result code?
        if (mBillingClient != null && result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "Query inventory was successful.");
            // Empties the held verified purchases; the query result itself goes to the listener as
            // is, without signature checks.
            mPurchases.clear();
        } else {
            Log.w(TAG, "Billing client was null or result code (" + result.getResponseCode() + ") was bad - quitting");
        }

        // The listener is called whatever the result code, so it must check the code itself, for
        // example with isOkResponse.
        if (listener != null) {
            listener.onQueryPurchaseFinished(result);
        }
    }

    /**
     * Checks if subscriptions are supported for current client
     * <p>Note: This method does not automatically retry for RESULT_SERVICE_DISCONNECTED.
     *
     * @return boolean
     */
    public boolean areSubscriptionsSupported() {
        int responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Query purchases across various use cases and deliver the result in a formalized way through a listener
     */
    public void queryPurchases(QueryPurchasesResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                Log.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time) + "ms");

                // If there are subscriptions supported, we add subscription rows as well
                if (areSubscriptionsSupported()) {
                    Log.i(TAG, "Querying purchases and subscriptions elapsed time: " + (System.currentTimeMillis() - time) + "ms");
                    Purchase.PurchasesResult subscriptionResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    Log.i(TAG, "Querying subscriptions result code: " + subscriptionResult.getResponseCode());

                    // A failed subscription query leaves the in-app result unchanged; its error is
                    // only logged.
                    if (subscriptionResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Log.e(TAG, "Got an error response trying to query subscription purchases");
                    } else {
                        if (subscriptionResult.getPurchasesList() != null) {
                            // When both queries are OK, subscriptions are appended to the in-app
                            // list: 2 in-app plus 1 subscription gives one OK result with 3
                            // purchases. When the in-app query failed or had no list, the
                            // subscription result replaces it: a failed in-app query plus 1
                            // subscription gives an OK result with 1 purchase.
                            if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesResult.getPurchasesList() != null) {
                                purchasesResult.getPurchasesList().addAll(subscriptionResult.getPurchasesList());
                            } else {
                                purchasesResult = subscriptionResult;
                            }
                        } else {
                            Log.e(TAG, "subscriptionResult.getPurchasesList() is null");
                        }
                    }
                } else if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "Skipped subscription purchases query since they are not supported");
                } else {
                    Log.w(TAG, "queryPurchases() got an error response code: " + purchasesResult.getResponseCode());
                }
                onQueryPurchasesFinished(purchasesResult, listener);
            }
        });
    }

    /**
     * サービス接続
     *
     * @param executeOnSuccess Runnable
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                Log.d(TAG, "Setup finished. Response code: " + responseCode);

                // Any code other than OK leaves mIsServiceConnected unchanged and drops the
                // runnable, so the request it carried is not retried.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                mIsServiceConnected = false;
            }
        });
    }

    private void executeServiceRequest(Runnable runnable) {
        // When connected, the runnable runs synchronously on the caller's thread; otherwise it
        // runs later inside the setup callback.
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    public static boolean isOkResponse(@BillingClient.BillingResponseCode int responseCode) {
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Lets a caller tell apart USER_CANCELED, which onPurchasesUpdated forwards with a null list,
     * from other failures.
     */
    public static boolean isUserCancelled(@BillingClient.BillingResponseCode int responseCode) {
        return responseCode == BillingClient.BillingResponseCode.USER_CANCELED;
    }

    /**
     * Listener implemented by Activity or Fragment
     */
    public interface BillingUpdatesListener {
        /**
         * Called from the runnable that init passes to its connection, and only when that setup
         * reports OK.
         */
        void onBillingClientSetupFinished();

        /**
         * responseCode is OK only together with a non-empty list of verified purchases; in every
         * other case purchases is null.
         */
        void onPurchasesUpdated(int responseCode, List<Purchase> purchases);

        /**
         * @param purchaseToken String
         * @param statusCode    int
         * @param sku           String
         */
        void onConsumeFinished(String purchaseToken, int statusCode, String sku);
    }

    public interface QueryPurchasesResponseListener {
        void onQueryPurchaseFinished(Purchase.PurchasesResult purchaseResult);
    }

}
