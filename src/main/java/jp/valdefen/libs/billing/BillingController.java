/*
 * Drives in-app purchases on top of BillingManager and reports every outcome to one
 * BillingResultListener as a ResultType code paired with the raw billing response code.
 * querySkuDetails fills a static SKU cache, and startBilling reads that cache, so products must be
 * queried before a purchase can start. checkInventory with isCheckOnly false sets a running flag
 * that refuses overlapping checks. It then either shows a recovery dialog for owned purchases or
 * reports CAN_START_BILLING with the product and user ids that startBilling takes. Each flow ends
 * in finishBillingRunning, which sends onFinished and clears the flag.
 */
package jp.valdefen.libs.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.valdefen.libs.billing.gpbl.BillingManager;

import tw.ralvaza.wct.R;

public class BillingController implements BillingManager.BillingUpdatesListener {
    private Activity mActivity;
    private BillingManager mBillingManager;
    private BillingResultListener mBillingResultListener;

    /**
     * SKUごとに取得済みのSkuDetails
     */
    public static HashMap<String, SkuDetails> mSkuInfo = new HashMap<>();
    // ダイアログ制御
    private AlertDialog mNewPurchaseAlertDialog = null;
    /**
     * Both dialog fields hold the dialog currently on screen and are set back to null when it
     * closes, so resetRunning dismisses only one that is still showing.
     */
    private AlertDialog mInventoryFoundAlertDialog = null;

    private final static String TAG = "BillingController";

    /**
     * Plain int constants nested in an annotation type, used as the result type argument of the
     * listener callbacks in this class.
     */
    public @interface ResultType {
        int ANOTHER_ERROR = -8;
        int NO_PERMITTED = -7;
        int ALREADY_RUNNING = -4;
        int API_ERROR = -3;
        /**
         * Reported by startBilling when the SKU cache is empty, meaning no successful
         * querySkuDetails response with entries has filled it.
         */
        int CALL_QUERY_SKU_DETAILS = -2;
        /**
         * Negative values are failures; zero and above are outcomes.
         */
        int ITEM_NOT_FOUND = -5;
        int NW_NOT_REACHABLE = -6;
        int OK = 0;
        int USER_CANCELLED = -1;
        int NEW_PURCHASE = 1;
        int RESTORE = 2;
        /**
         * Sent when a full inventory check finds no purchased items; that callback carries the
         * product and user ids so they can be passed on to startBilling.
         */
        int CAN_START_BILLING = 3;
    }

    /**
     * True from a checkInventory call with isCheckOnly false until finishBillingRunning ends that
     * flow; startBilling never sets it, but each of its exits clears it.
     */
    private boolean mBillingRunning;

    /**
     * A null listener is rejected up front because every path reports through it. init must run
     * before any billing call, since mBillingManager stays null until then.
     */
    public BillingController(Activity activity, BillingResultListener listener) throws Exception {
        if (listener == null) {
            throw new Exception("listener must not be null.");
        }
        mActivity = activity;
        mBillingResultListener = listener;
        mBillingRunning = false;
    }

    /**
     * IABクラスの初期化
     */
    public void init() {
        // Passing this controller as the update listener routes BillingManager results into
        // onBillingClientSetupFinished, onPurchasesUpdated and onConsumeFinished.
        mBillingManager = new BillingManager(mActivity, this, null);
        mBillingManager.init();
    }

    public void destroy() {
        Log.e(TAG, "destroy");
        // Only valid after init, which creates mBillingManager.
        mBillingManager.destroy();
    }

    /**
     * Aborts a flow in progress and does nothing unless the running flag is set. Dialog.dismiss
     * does not fire the dialogs' cancel listeners, so the listener gets onFinished but no
     * USER_CANCELLED for the aborted flow.
     */
    public void resetRunning() {
        if (mBillingRunning) {
            Log.e(TAG, "resetRunning");
            if (mNewPurchaseAlertDialog != null) {
                mNewPurchaseAlertDialog.dismiss();
                mNewPurchaseAlertDialog = null;
            }
            if (mInventoryFoundAlertDialog != null) {
                mInventoryFoundAlertDialog.dismiss();
                mInventoryFoundAlertDialog = null;
            }
            mBillingRunning = false;
            finishBillingRunning();
        }
    }

    /**
     * 指定したskuに紐づくSkuDetailsを返す<br>
     * skuDetailsを取得していない場合はnullが返る
     * @param sku SKU
     * @return  SkuDetails
     */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuInfo.get(sku);
    }

    public void querySkuDetails(List<String> skuList){
        // The response arrives asynchronously. The cache is replaced only on an OK code with a
        // non-null list, so a failed query leaves the previous entries in place.
        mBillingManager.querySkuDetailsAsync(skuList, new SkuDetailsResponseListener(){
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList){
                int code = billingResult.getResponseCode();
                if (code != BillingResponseCode.OK) {
                    Log.e(TAG, "Unsuccessful query. Error code: " + code);
                } else {
                    if (skuDetailsList == null) {
                        Log.e(TAG, "SkuDetails is null");
                    } else {
                        // Clearing first makes the cache mirror exactly this response, so a SKU
                        // missing from it later yields ITEM_NOT_FOUND in startBilling.
                        mSkuInfo.clear();
                        StringBuilder sb = new StringBuilder();
                        for (SkuDetails skuDetails : skuDetailsList) {
                            mSkuInfo.put(skuDetails.getSku(), skuDetails);
                            sb.append(skuDetails.toString());
                            sb.append(", ");
                        }
                        Log.e(TAG, "GetSkuDetails result=" + sb);
                    }
                }
                // Reached on every branch, so failures are reported as well; skuDetailsList may be
                // null here, and code is the raw billing response code.
                mBillingResultListener.onSkuDataReceived(skuDetailsList, code);
            }
        });
    }

    /**
     * インベントリチェック<br>
     * 非同期処理<br>
     *  @param isCheckOnly      確認のみの場合はtrue<br>
     *                          trueの場合リカバリーダイアログを表示しない
     * @param productId        購入対象の商品ID
     * @param obfuscatedUserId 難読化されたユーザーID
     */
    public void checkInventory(final boolean isCheckOnly, final String productId, final String obfuscatedUserId) {
        // Only one full flow may run at a time; while it runs, any further request, check-only
        // included, is refused with ALREADY_RUNNING and an empty list.
        if (mBillingRunning) {
            Log.d(TAG, "[IABV3] Billing Process is already running");
            mBillingResultListener.onInventoryChecked(new ArrayList<Purchase>(), ResultType.ALREADY_RUNNING, BillingResponseCode.ITEM_UNAVAILABLE, isCheckOnly, "", "");
            return;
        } else {
            if (!isCheckOnly) { // 確認のみの場合は実行中フラグを立てない
                mBillingRunning = true;
            }
        }

        Log.d(TAG, "[IABV3] checkInventory start querying inventory");
        // On a failed query the flag is cleared only when this call set it, so a check-only
        // failure never fires onFinished.
        mBillingManager.queryPurchases(new BillingManager.QueryPurchasesResponseListener() {
            @Override
            public void onQueryPurchaseFinished(Purchase.PurchasesResult purchasesResult) {
                if (!BillingManager.isOkResponse(purchasesResult)) {
                    Log.e(TAG, "[IABV3] onQueryPurchaseFinished problem : " + purchasesResult.getResponseCode());
                    mBillingResultListener.onInventoryChecked(new ArrayList<Purchase>(), ResultType.API_ERROR, purchasesResult.getResponseCode(), isCheckOnly, "", "");
                    if (!isCheckOnly) { // 確認のみの場合は実行中フラグを立てていない
                        finishBillingRunning();
                    }
                } else {
                    Log.d(TAG, "[IABV3] onQueryPurchaseFinished success");
                    processCheckInventoryResult(purchasesResult, isCheckOnly, productId, obfuscatedUserId);
                }
            }
        });
    }

    /**
     * Keeps only PURCHASED purchases and then picks one outcome. A check-only call reports OK with
     * the list, an empty list reports CAN_START_BILLING, and anything else opens a recovery dialog
     * that reports RESTORE or USER_CANCELLED. For example, with two owned items, one PURCHASED and
     * one PENDING, the list has one element and the dialog is shown.
     */
    private void processCheckInventoryResult(final Purchase.PurchasesResult purchasesResult, final boolean isCheckOnly, final String productId, final String obfuscatedUserId) {

        /**
         * 購入済み状態の購入のみを対象にする
         */
        final ArrayList<Purchase> purchases = new ArrayList<>();
        if (purchasesResult.getPurchasesList() != null) {
            Log.d(TAG, "[IABV3] processCheckInventoryResult " + purchasesResult.getPurchasesList().size());
            if (purchasesResult.getPurchasesList() != null && purchasesResult.getPurchasesList().size() > 0) {
                for (Purchase purchase : purchasesResult.getPurchasesList() ) {
                    // Pending and other states are dropped, so an unpaid order neither triggers
                    // recovery nor prevents CAN_START_BILLING.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        purchases.add(purchase);
                    } else {
                        Log.d(TAG, "[IABV3] skip purchase Purchase = " + purchase);
                    }
                }
            }
        }

        // A check-only call never set the running flag, so it returns without calling
        // finishBillingRunning.
        if (isCheckOnly) {
            mBillingResultListener.onInventoryChecked(purchases, ResultType.OK, purchasesResult.getResponseCode(), true, "", "");
            return;
        }


        // The running flag stays set here and onFinished is not sent; only a later exit from
        // startBilling or a call to resetRunning clears it.
        if (purchases.size() == 0) {
            mBillingResultListener.onInventoryChecked(purchases, ResultType.CAN_START_BILLING, purchasesResult.getResponseCode(), false, productId, obfuscatedUserId);
            return;
        }

        final String orgMsg = mActivity.getString(R.string.dialog_message_terms_recovery2);
        // The dialog has only a positive button. Cancelling it, for example with back, runs the
        // cancel listener and reports USER_CANCELLED, and both paths end the flow.
        mInventoryFoundAlertDialog = new AlertDialog.Builder(mActivity)
            .setTitle(R.string.dialog_title_terms_recovery)
            .setMessage(orgMsg)
            .setPositiveButton(R.string.dialog_button_terms_conditions_exec, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mInventoryFoundAlertDialog = null;
                    mBillingResultListener.onInventoryChecked(purchases, ResultType.RESTORE, purchasesResult.getResponseCode(), false, "", "");
                    finishBillingRunning();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mInventoryFoundAlertDialog = null;
                    mBillingResultListener.onInventoryChecked(purchases, ResultType.USER_CANCELLED, purchasesResult.getResponseCode(), false, "", "");
                    finishBillingRunning();
                }
            })
            .create();
        mInventoryFoundAlertDialog.show();
    }

    /**
     * 購入フロー実行の準備<br>
     * ・ユーザーによる利用規約の同意<br>
     * ・商品データの準備
     *
     * @param productId        購入する商品ID
     * @param obfuscatedUserId 購入フローに渡す難読化されたユーザーID
     */
    public void startBilling(final String productId, final String obfuscatedUserId) {
        // An empty cache yields CALL_QUERY_SKU_DETAILS, and a non-empty cache without this id
        // yields ITEM_NOT_FOUND; both end the flow before any dialog is shown.
        SkuDetails skuDetails = mSkuInfo.get(productId);
        if (skuDetails == null) {
            mBillingResultListener.onPurchasesUpdated(new ArrayList<Purchase>(), mSkuInfo.size() == 0 ? ResultType.CALL_QUERY_SKU_DETAILS : ResultType.ITEM_NOT_FOUND, BillingResponseCode.ITEM_UNAVAILABLE);
            finishBillingRunning();
            return;
        }
        // Every exit except the positive button reports USER_CANCELLED with response code OK and
        // ends the flow. The neutral button also opens the terms URL through an ACTION_VIEW
        // intent.
        mNewPurchaseAlertDialog = new AlertDialog.Builder(mActivity)
            .setTitle(R.string.dialog_title_terms_conditions)
            .setMessage(R.string.dialog_message_terms_conditions2)
            .setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mBillingResultListener.onPurchasesUpdated(new ArrayList<Purchase>(), ResultType.USER_CANCELLED, BillingResponseCode.OK);
                    mNewPurchaseAlertDialog = null;
                    finishBillingRunning();
                }
            })
            .setNeutralButton(R.string.dialog_button_terms_conditions_check_contract, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mBillingResultListener.onPurchasesUpdated(new ArrayList<Purchase>(), ResultType.USER_CANCELLED, BillingResponseCode.OK);
                    finishBillingRunning();
                    mNewPurchaseAlertDialog = null;

                    Uri uri = Uri.parse(mActivity.getString(R.string.url_terms));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    mActivity.startActivity(intent);
                }
            })
            .setPositiveButton(R.string.dialog_button_terms_conditions_continue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The purchase flow is started from a post to the main looper. The running
                    // flag stays set until BillingManager reports back through onPurchasesUpdated.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mNewPurchaseAlertDialog = null;
                            // The cache is read again when the runnable runs, so a querySkuDetails
                            // response that arrives while the dialog is open supplies the newer
                            // SkuDetails, or null if the id is gone.
                            mBillingManager.initiatePurchaseFlow(mSkuInfo.get(productId), obfuscatedUserId);
                        }
                    });
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mNewPurchaseAlertDialog = null;
                    mBillingResultListener.onPurchasesUpdated(new ArrayList<Purchase>(), ResultType.USER_CANCELLED, BillingResponseCode.OK);
                    finishBillingRunning();
                }
            })
            .create();
        mNewPurchaseAlertDialog.show();
    }

    /**
     * Forwards setup completion to the listener as is, with no ResultType attached.
     */
    @Override
    public void onBillingClientSetupFinished() {
        mBillingResultListener.onSetupFinished();
    }

    /**
     * 購入結果が更新されたときに実行される。
     *
     * @param resultCode 結果コード
     * @param purchases Purchaseリスト
     */
    @Override
    public void onPurchasesUpdated(int resultCode, List<Purchase> purchases) {
        // A non-OK code shows an error dialog and reports USER_CANCELLED when BillingManager
        // classes it as a user cancel, otherwise API_ERROR. An OK code reports NEW_PURCHASE. Both
        // paths end the flow and pass purchases through as received.
        Log.d(TAG, "[IABV3] onPurchasesUpdated: " + resultCode + ", purchase: " + purchases);
        if (!BillingManager.isOkResponse(resultCode)) {
            Log.e(TAG, "[IABV3] onPurchasesUpdated : " + resultCode);

            // For a failure that is not a cancel, the numeric response code is the single format
            // argument of the network_purchase_error string.
            showSimpleDialog(
                    BillingManager.isUserCancelled(resultCode) ? android.R.string.cancel : R.string.network_error,
                    BillingManager.isUserCancelled(resultCode) ? mActivity.getString(R.string.payment_user_cancelled) : String.format(mActivity.getString(R.string.network_purchase_error), resultCode),
                    R.string.dialog_button_ok);

            mBillingResultListener.onPurchasesUpdated(purchases, BillingManager.isUserCancelled(resultCode) ? ResultType.USER_CANCELLED : ResultType.API_ERROR, resultCode);
            finishBillingRunning();
            return;
        }
        Log.d(TAG, "[IABV3] onPurchasesUpdated successful. Start deposit.");
        // Success here does not consume the purchase; consumption happens only through
        // consumePurchase.
        mBillingResultListener.onPurchasesUpdated(purchases, ResultType.NEW_PURCHASE, resultCode);
        finishBillingRunning();
    }

    /**
     * デポジット完了シグナル
     * @param purchaseToken 確認用のpurchaseToken
     * @param developerPayload プロダクトID
     */
    public void consumePurchase(String purchaseToken, String developerPayload) {
        // The result comes back asynchronously through onConsumeFinished.
        mBillingManager.consumeAsync(purchaseToken, developerPayload);
    }

    @Override
    public void onConsumeFinished(String token, int result, String skuId) {
        // The arguments are reordered to token, skuId, result to match the listener's signature.
        mBillingResultListener.onConsumeFinished(token, skuId, result);
    }

    /**
     * The button has no click handler, so it only closes the dialog, and nothing is reported to
     * the listener.
     */
    private void showSimpleDialog(int titleResId, String message, int buttonResId) {
        new AlertDialog.Builder(mActivity)
                .setTitle(titleResId)
                .setMessage(message)
                .setPositiveButton(buttonResId, null)
                .create()
                .show();
    }

    /**
     * onFinished runs before the flag is cleared, so the flow still counts as running during that
     * callback, and a checkInventory started from inside it gets ALREADY_RUNNING.
     */
    private void finishBillingRunning() {
        mBillingResultListener.onFinished();
        mBillingRunning = false;
    }
}
