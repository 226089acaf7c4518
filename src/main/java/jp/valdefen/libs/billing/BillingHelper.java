/*
 * Bridges Unity and the Play billing flow through static methods: Init builds a BillingController
 * with a listener, and the entry points (StartBilling, CheckInventory, CheckAndGivePromotionItems)
 * start flows whose results come back later through that listener. Before an inventory check,
 * StartBilling and CheckInventory look in private SharedPreferences for stored un-deposited
 * purchases and offer to resend those instead. Otherwise a purchase found or bought is posted to a
 * server deposit URL; an accepted reply leads to consumption, and a successful consume leads to a
 * completion dialog and a Unity message. The flags isRestore and isPromoAndPoint, set by the entry
 * points and read by the later callbacks, pick purchase filters, URLs and dialog texts. Init must
 * run before any other method except destroy and resetRunning.
 */
package jp.valdefen.libs.billing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valdefen.network.HttpPostAsyncTask;
import jp.valdefen.network.HttpRequestListener;
import jp.valdefen.tennis.AppConsts;
import jp.valdefen.tennis.NetworkHelper;
import jp.valdefen.tennis.StartActivity;

import org.json.JSONException;
import org.json.JSONObject;

import tw.ralvaza.wct.R;

public class BillingHelper {
    //アプリコンテキスト
    private static Activity mActivity;
    /**
     * Created in Init; every entry point except destroy and resetRunning dereferences it without a
     * null check.
     */
    private static BillingController billingController;
    //UI処理用ハンドラ
    private static Handler mUiHandler;


    //デポジット成功レスポンスコード
    private static final int DEPOSIT_RESPONSE_CODE_OK = 100;

    //購入が未完了の可能性のあるアイテムの保管先のPreferenceのname
    private static final String DEPO_PREF_NAME = "depohelper";
    /**
     * Keys of the JSON object stored as each preference value: the purchase signature and its
     * original purchase JSON, read back by getPurchaseFromJsonString.
     */
    private static final String PURCHASE_JSON_KEY_SIGNATURE = "signature";
    private static final String PURCHASE_JSON_KEY_ORGJSON = "orgjson";

    //コールバックを判別するレスポンスコード
    private static final int RESULT_TYPE_OK = 0;
    /**
     * Compared with the type argument of the listener callbacks: zero and positive values are
     * normal outcomes, negative ones are failures that GetErrorMessage turns into text.
     */
    private static final int RESULT_TYPE_NEW_PURCHASE = 1;//購入完了時
    private static final int RESULT_TYPE_RESTORE = 2;//非消費型復旧時(同じ処理)
    private static final int RESULT_TYPE_CAN_START_BILLING = 3;//課金開始時

    private static final int RESULT_TYPE_USER_CANCELLED = -1;
    private static final int RESULT_TYPE_CALL_QUERY_SKU_DETAILS = -2;
    private static final int RESULT_TYPE_API_ERROR = -3;
    private static final int RESULT_TYPE_ALREADY_RUNNING = -4;//処理実行中
    private static final int RESULT_TYPE_ITEM_NOT_FOUND = -5;//該当商品なし
    private static final int RESULT_TYPE_NW_NOT_REACHABLE = -6;//サーバー接続不可のため中止
    private static final int RESULT_TYPE_NO_PERMITTED= -7;//復旧、ポイント加算、ギフトを起動させなかった

    private static final int RESULT_TYPE_ANOTHER_ERROR=-8;//その他エラー

    private static final boolean isShowNativeErrorDialog = true;
    private static final boolean isShowNativeCompleteDialog = true;


    // API通信が正常終了したことを示す値
    private static final int RESPONSE_CODE_OK = 0;
    //ユーザーが購入をキャンセルした場合
    private static final int RESPONSE_CODE_USER_CANCELED = 1;
    //API通信自体に失敗した場合のエラー
    private static final int RESPONSE_CODE_SERVICE_UNAVAILABLE = 2;
    private static final int RESPONSE_CODE_BILLING_UNAVAILABLE = 3;
    private static final int RESPONSE_CODE_ITEM_UNAVAILABLE = 4;
    private static final int RESPONSE_CODE_DEVELOPER_ERROR = 5;
    private static final int RESPONSE_CODE_ERROR = 6;
    //要求されたアイテムがすでにユーザーに保持されている場合
    private static final int RESPONSE_CODE_ITEM_ALREADY_OWNED = 7;
    //消費アイテムがremoteside上に存在しない場合(他端末でconsumeされている場合など)
    private static final int RESPONSE_CODE_ITEM_NOT_OWNED = 8;

    //ローカルのみから返される系
    //リトライ可能なエラーの場合
    private static final int RESPONSE_CODE_SERVICE_DISCONNECTED = -1;
    //機能がサポートされていない場合
    private static final int RESPONSE_CODE_FEATURE_NOT_SUPPORTED = -2;
    //リクエストがタイムアウトした場合のエラー
    private static final int RESPONSE_CODE_SERVICE_TIMEOUT = -3;

    /**
     * True after CheckInventory or CheckAndGivePromotionItems, false after StartBilling; callbacks
     * arrive later, so they see the value left by whichever entry point ran last, and
     * showCompleteDialog uses it to pick restore or purchase wording.
     */
    private static boolean isRestore = false;
    /**
     * True only after CheckAndGivePromotionItems; it decides which purchases getRestorePurchases
     * keeps, which URL PostRequest uses, and whether showNoRestoredDialog shows anything.
     */
    private static boolean isPromoAndPoint = false;

    private static final String TAG = "BillingHelper";


    /**
     * Does nothing before Init, when the controller is still null.
     */
    public static void destroy(){
        if(billingController != null){
            billingController.destroy();
        }
    }

    /**
     * Called when a flow ends: after an error or no-restore dialog's OK button, when a restore
     * finds nothing, or directly in promotion mode.
     */
    public static void resetRunning(){
        if(billingController != null){
            billingController.resetRunning();
        }
    }

    //プラグイン用初期化
    public static void Init(final Activity activity) throws Exception{
        // The activity and a main-looper handler are kept in static fields so the dialog methods
        // can post UI work from any callback thread.
        Log.d(TAG, "init start.");
        mActivity = activity;
        mUiHandler = new Handler(Looper.getMainLooper());
        billingController = new BillingController(activity, new BillingResultListener() {
            @Override
            public void onSetupFinished() {
                // Loads details for AppConsts.itemCodeId once setup completes, so
                // GetProductNameById and GetCurrencyById can later find titles and currency codes.
                Log.d(TAG, "on Setup Finished.");

                // get Sku Detail
                billingController.querySkuDetails(Arrays.asList(AppConsts.itemCodeId));
            }

            @Override
            public void onSkuDataReceived(List<SkuDetails> skuDetailList, int responseCode) {
                Log.d(TAG, "on Sku Data Received.");
                // nothing to do.
            }

            @Override
            public void onInventoryChecked(List<Purchase> purchaseList, int type, int responseCode, boolean needsConfirmation, String sku, String payload) {

                Log.d(TAG, "on Inventory Checked.");
                // Restore entry points pass empty sku and payload to checkInventory, and both
                // empty here leads to the nothing-to-restore path; with a product (as from
                // StartBilling) the purchase flow starts instead.
                if(type == RESULT_TYPE_CAN_START_BILLING){
                    //対象商品の指定がない場合
                    if(sku.isEmpty() && payload.isEmpty()){
                        showNoRestoredDialog();
                    }else{
                        billingController.startBilling(sku, payload);
                    }
                    return;
                }

                // Keeps only the purchases that fit the current mode; with none left Unity gets an
                // empty sku and the running state is reset, otherwise each purchase is posted for
                // deposit. A restore that needs confirmation falls through to the error check
                // below.
                if(type == RESULT_TYPE_RESTORE && needsConfirmation == false){
                    ArrayList<Purchase> restorePurchases = getRestorePurchases(purchaseList);
                    if(restorePurchases.isEmpty()){
                        UnityPlayer.UnitySendMessage("NativeReceiver", "OnCompletePurchase", "");
                        resetRunning();
                    }else{
                        for (Purchase purchase : restorePurchases) {
                            depositRequest((StartActivity)activity,purchase);
                        }
                    }
                    return;
                }

                // GetErrorMessage returns null for a user cancel; showErrorDialog then shows the
                // generic server-error text, and its OK button resets the running state.
                if (type != RESULT_TYPE_OK) {
                    showErrorDialog(GetErrorMessage(type,responseCode),true);
                }
            }

            @Override
            public void onPurchasesUpdated(List<Purchase> purchaseList, int type, int responseCode) {
                Log.d(TAG, "on Purchases Updated.");
                // A cancel returns with no dialog and no Unity message.
                if(type == RESULT_TYPE_USER_CANCELLED){
                    return;
                }

                // 正常復帰
                if(type == RESULT_TYPE_NEW_PURCHASE || type == RESULT_TYPE_RESTORE) {
                    for (Purchase purchase : purchaseList) {
                        depositRequest((StartActivity)activity,purchase);
                    }
                    return;
                }

                Log.e(TAG, "OnPurchasesUpdated GetErrorMessage: type{"+type+"}, responseCode={"+responseCode+"}");
                // Covers every other type, including zero, so a zero type also ends in an error
                // dialog.
                showErrorDialog(GetErrorMessage(type,responseCode),true);
            }

            @Override
            public void onConsumeFinished(String purchaseToken, String sku, int result) {
                Log.d(TAG, "on Consume Finished.");

                // Only a successful consume tells Unity the sku; this path does not call
                // resetRunning itself.
                if ( result == RESPONSE_CODE_OK) {
                    //アイテムの消費に成功した場合
                    showCompleteDialog(sku);
                    UnityPlayer.UnitySendMessage("NativeReceiver", "OnCompletePurchase", sku);
                } else {
                    showErrorDialog(null,true);
                }

            }

            @Override
            public void onFinished() {
                Log.d(TAG, "on Finished.");
                // Unity gets an empty sku, the same signal used when a restore finds nothing.
                UnityPlayer.UnitySendMessage("NativeReceiver", "OnCompletePurchase", "");
            }
        });
        billingController.init();
    }

    //復旧
    public static void CheckInventory(){
        // The flags are set first so that the callbacks for this check see restore mode without
        // promotions.
        Log.d(TAG, "CheckInventory");
        isPromoAndPoint = false;
        isRestore = true;

        //未ディポジットのサーチ
        ArrayList<Purchase> unDepositedPurchase = getUnDepositedPurchase();
        // Stored un-deposited purchases take priority: while any exist, the recovery dialog
        // appears and no inventory check is made.
        if (unDepositedPurchase.isEmpty()) {
            billingController.checkInventory(false, "", "");
        } else {
            //未ディポジットの処理確認
            restoreUnDepositPurchase(unDepositedPurchase);
        }
    }

    //プロモ、重複ポイント付与、ギフト受取復旧
    public static void CheckAndGivePromotionItems(){
        // Unlike CheckInventory, this goes straight to the inventory check and does not look at
        // stored un-deposited purchases.
        Log.d(TAG, "CheckAndGivePromotionItems");
        isPromoAndPoint = true;
        isRestore = true;
        billingController.checkInventory(false, "", "");
    }

    //課金開始
    public static void StartBilling(String productId, String payload){
        Log.d(TAG, "StartBilling productId: " +productId);
        // Both flags are cleared so the later callbacks treat results as a normal purchase.
        isRestore = false;
        isPromoAndPoint = false;

        //未ディポジットのサーチ
        ArrayList<Purchase> unDepositedPurchase = getUnDepositedPurchase();
        // While stored un-deposited purchases exist, the recovery dialog is shown in place of the
        // purchase, and productId is not kept for a later retry.
        if (unDepositedPurchase.isEmpty()) {
            billingController.checkInventory(false, productId, payload);
        } else {
            //未ディポジットの処理確認
            restoreUnDepositPurchase(unDepositedPurchase);
        }
    }

    private static void ConsumePurchase(String token,String productId){
        // Reached only from DepositRequestListener, after the server has accepted the deposit.
        billingController.consumePurchase(token, productId);
    }

    public static String GetProductNameById(String productId){
        // Returns an empty string when details have not loaded or the id is unknown;
        // showCompleteDialog then falls back to its default message.
        SkuDetails skuDetails = billingController.getSkuDetails(productId);
        if(skuDetails != null){
            return skuDetails.getTitle();
        }else{
            return "";
        }
    }

    public static String GetCurrencyById(String productId){
        // The result goes into the deposit request's currency parameter, as an empty string when
        // details are missing.
        SkuDetails skuDetails = billingController.getSkuDetails(productId);
        if(skuDetails != null){
            return skuDetails.getPriceCurrencyCode();
        }else{
            return "";
        }
    }

    /**
     * A sku counts as promotion or point when it contains either resource tag as a substring.
     * Tagged purchases are kept only in promotion mode and untagged ones only outside it; for
     * example a list of one tagged and one plain sku yields just the plain one when
     * isPromoAndPoint is false and just the tagged one when it is true.
     */
    private static ArrayList<Purchase> getRestorePurchases(List<Purchase> purchases){
        ArrayList<Purchase> restorePurchases = new ArrayList<>();
        String promotag = mActivity.getString( R.string.promo_tag );
        String pointtag = mActivity.getString( R.string.point_tag );

        for(Purchase p : purchases){
            //プロモかポイント加算の場合の判定
            if(p.getSku().contains(promotag) || p.getSku().contains(pointtag)){
                //リストア時の処理
                if (isPromoAndPoint) {
                    //条件を満たしていれば対象に加える
                    restorePurchases.add(p);
                }
            }else if(!isPromoAndPoint){
                restorePurchases.add(p);
            }
        }

        return restorePurchases;
    }


    private static void PostRequest(StartActivity activity,Purchase purchase, HttpRequestListener listener) {

        String sku = purchase.getSku();
        String promotag = activity.getString( R.string.promo_tag );
        String pointtag = activity.getString( R.string.point_tag );

        // デポジットURL
        String url = NetworkHelper.getUrlForDepositWithAck();

        if( sku.contains( promotag ) && isPromoAndPoint){
            // プロモコード種別
            url = NetworkHelper.getUrlForPromotion();
        }
        // Checked after the promotion test, so a sku containing both tags is sent to the point
        // URL.
        if( sku.contains( pointtag ) && isPromoAndPoint){
            // ポイント加算種別
            url = NetworkHelper.getUrlForPoint();
        }


        // The server receives the original purchase JSON and its signature, the session id, the
        // currency code, a fixed iabver of 3 and the app version code.
        Map<String, String> params = new HashMap<String, String>();
        params.put("signedData", purchase.getOriginalJson());
        params.put("signature", purchase.getSignature());
        params.put("mainToken", activity.getConfig().getSession().getSid());
        params.put("currency", GetCurrencyById(sku));
        params.put("iabver", "3");
        params.put("apv", String.valueOf(activity.getConfig().getVersionCode()));
        // The request runs asynchronously, and its result reaches the listener later.
        HttpPostAsyncTask task = new HttpPostAsyncTask(activity, url, params);
        task.setListener(listener);
        task.execute();
    }

    /**
     * Keeps the purchase so that its token and sku are still at hand when the server reply
     * arrives.
     */
    private static class DepositRequestListener implements HttpRequestListener {

        private Purchase mPurchase;

        DepositRequestListener(Purchase purchase) {
            mPurchase = purchase;
        }

        @Override
        public void onReceiveResponse(String response) {
            try {
                JSONObject json = new JSONObject(response);
                // 100, 300, 203, 401 は処理済みとして消費する
                int responseCode = json.getInt("code");
                // Codes 300, 203 and 401 are treated the same as the success code. Any other code,
                // a reply that is not JSON, or one without a code field ends in an error dialog
                // that resets the running state.
                if (responseCode == DEPOSIT_RESPONSE_CODE_OK || responseCode == 300 || responseCode == 203 || responseCode == 401)
                {
                    ConsumePurchase(mPurchase.getPurchaseToken(),mPurchase.getSku());
                }else{
                    //エラー
                    showErrorDialog(null,true);
                }

            } catch (JSONException e) {
                e.printStackTrace();

                showErrorDialog(null,true);
            }
        }

        @Override
        public void onReceiveError(Exception e) {
            // A network failure leaves the purchase unconsumed and shows the generic error dialog.
            Log.e(TAG, "[IABV3] postDepositAsync.onReceiveError : "+e.getMessage());
            showErrorDialog(null,true);
        }
    }

    private static void depositRequest(StartActivity activity,Purchase purchase){
        PostRequest(activity,purchase,new DepositRequestListener(purchase));
    }


    //未ディポジットアイテムの復旧確認ダイアログ
    private static void restoreUnDepositPurchase(final List<Purchase> unDepoPurchases)
    {
        // Only the positive button resends the stored purchases, one request each. Each accepted
        // reply removes the stored entry and reports the sku, and each failure shows an error
        // without resetting the running state. Cancelling the dialog only sends Unity an empty
        // sku. This path does not consume the purchase.
        new android.app.AlertDialog.Builder(mActivity)
                .setTitle(R.string.dialog_title_terms_recovery)//復旧のお知らせ
                .setMessage(mActivity.getString( R.string.dialog_message_terms_recovery2) )
                .setPositiveButton(R.string.dialog_button_terms_conditions_exec, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        for(final Purchase purchase : unDepoPurchases){
                            PostRequest((StartActivity)mActivity, purchase, new HttpRequestListener() {
                                @Override
                                public void onReceiveResponse(String response) {
                                    try {
                                        JSONObject json = new JSONObject(response);
                                        // 100, 300, 203, 401 は処理済みとして保管データから削除する
                                        int responseCode = json.getInt("code");
                                        if (responseCode == DEPOSIT_RESPONSE_CODE_OK || responseCode == 300 || responseCode == 203 || responseCode == 401)
                                        {
                                            // Removal fails when the order id is empty or the
                                            // commit fails; the accepted reply then still falls
                                            // through to the error path below.
                                            if (removeUnDepositedPurchase(purchase)) {
                                                showCompleteDialog(purchase.getSku());
                                                UnityPlayer.UnitySendMessage("NativeReceiver", "OnCompletePurchase", purchase.getSku());
                                                return;
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    showErrorDialog(null,false);
                                    UnityPlayer.UnitySendMessage("NativeReceiver", "OnCompletePurchase", "");
                                }

                                @Override
                                public void onReceiveError(Exception e) {
                                    showErrorDialog(null,false);
                                    UnityPlayer.UnitySendMessage("NativeReceiver", "OnCompletePurchase", "");
                                }
                            });
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        UnityPlayer.UnitySendMessage("NativeReceiver", "OnCompletePurchase", "");
                    }
                })
                .create().show();
    }

    //ここから色々メッセージ周り
    static class ErrorMessage{
        /**
         * The title may be null, as for a user cancel in GetErrorMessage.
         */
        String title;
        String message;
        ErrorMessage(String title,String message){
            this.title=title;this.message=message;
        }
    }

    private static void showCompleteDialog(final String sku) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                String title, message;

                // In restore mode, a sku containing the promotion tag gets promotion wording and
                // any other gets the already-deposited wording.
                if(isRestore){
                    //リストア時の処理
                    String promotag = mActivity.getString( R.string.promo_tag );

                    if (sku.contains(promotag)) {
                        title = mActivity.getString(R.string.notification_promotion_title);
                        message = mActivity.getString(R.string.notification_promotion_message);
                    }else {
                        title = mActivity.getString(R.string.payment_no_purchased_item_title);//復旧結果
                        message = mActivity.getString(R.string.notification_already_deposited);
                    }
                }else{
                    //通常の購入時の処理
                    String productName = GetProductNameById(sku);
                    title = mActivity.getString(R.string.payment_purchased_item_title);//購入結果
                    if(productName.isEmpty()){
                        message = mActivity.getString(R.string.notification_purchase_item_default);
                    }else{
                        // The product title replaces each literal %s in the resource text; an
                        // empty title takes the default message above.
                        message = mActivity.getString(R.string.notification_purchase_item).replace("%s",productName);//アイテムを購入しました
                    }
                }

                new AlertDialog.Builder(mActivity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(R.string.dialog_button_ok, null)
                        .create().show();
            }
        });
    }


    private static void showNoRestoredDialog() {
        // In promotion mode nothing is shown and the running state is reset at once; otherwise the
        // reset waits for the dialog's OK button.
        if( !isPromoAndPoint) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    String title = mActivity.getString(R.string.payment_no_purchased_item_title);//復旧結果
                    //復旧可能なアイテムはありません。
                    String message = mActivity.getString(R.string.payment_no_purchased_item_message);

                    new AlertDialog.Builder(mActivity)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    resetRunning();
                                }
                            })
                            .create().show();
                }
            });
        }else{
            resetRunning();
        }
    }


    private static void showErrorDialog(final ErrorMessage errorMessage,final boolean isReset) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                String title,message;
                // A null message, from GetErrorMessage or passed directly, falls back to the
                // server-error resource strings.
                if (errorMessage != null) {
                    title=errorMessage.title;
                    message=errorMessage.message;
                }else{
                    title = mActivity.getString(R.string.payment_server_error_title);
                    message = mActivity.getString(R.string.payment_server_error_message);
                }

                new AlertDialog.Builder(mActivity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Recovery requests pass false here, so their errors leave the
                                // running state alone.
                                if(isReset){
                                    resetRunning();
                                }
                            }
                        })
                        .create().show();
            }
        });
    }

    private static ErrorMessage GetErrorMessage(int type,int responseCode){
        // The title defaults to the generic error string unless a case below replaces it.
        String title="エラー",text=null;

        switch(type) {

            // The text stays null, so the method returns null for a cancel.
            case RESULT_TYPE_USER_CANCELLED:
                //ユーザーキャンセル時はメッセージなし
                title = null;
                break;
            case RESULT_TYPE_ANOTHER_ERROR:
            case RESULT_TYPE_ALREADY_RUNNING:
            case RESULT_TYPE_CALL_QUERY_SKU_DETAILS:
                text = "エラーが発生しました(" + type + ")";
                break;
            case RESULT_TYPE_ITEM_NOT_FOUND:
                title = "アイテムを購入できません";
                text = "選択されたアイテムは無効です。\n別の種類のアイテムを選択してください。";
                break;
            default:
                // Any type without its own case lands here with the API code, e.g. network
                // unreachable (-6) with responseCode 2 gives text ending in (api:2); listed types
                // such as already running (-4) instead show the type, ending in (-4).
                text = "エラーが発生しました(api:" +responseCode+")";
                break;
        }

        if(text == null){
            return null;
        }else{
            return new ErrorMessage(title,text);
        }

    }

    //アイテムの未ディポジット処理
    private static ArrayList<Purchase> getUnDepositedPurchase()
    {
        // Each entry is keyed by order id and holds the JSON read by getPurchaseFromJsonString;
        // entries that fail to parse are deleted as they are found.
        SharedPreferences pref = mActivity.getSharedPreferences(DEPO_PREF_NAME, Activity.MODE_PRIVATE);
        Map<String, ?> mapData = pref.getAll();
        ArrayList<Purchase> purchases = new ArrayList<>();

        String orderId;
        for (Map.Entry<String, ?> entry : mapData.entrySet()) {
            orderId = entry.getKey();
            Purchase p = getPurchaseFromJsonString((String)entry.getValue());
            if(p == null){
                removeUnDepositedPurchaseByOrderId(orderId);
            }else{
                purchases.add(p);
            }
        }

        return purchases;
    }

    private static boolean removeUnDepositedPurchaseByOrderId(String orderId)
    {
        // A null or empty key returns false without touching storage.
        if(orderId == null || orderId.isEmpty()){
            return false;
        }

        SharedPreferences pref = mActivity.getSharedPreferences(DEPO_PREF_NAME, Activity.MODE_PRIVATE);
        // commit writes at once and returns whether the write succeeded, which the recovery path
        // relies on.
        return pref.edit().remove(orderId).commit();
    }

    private static boolean removeUnDepositedPurchase(Purchase purchase)
    {
        if(purchase == null){
            return false;
        }

        String orderId = purchase.getOrderId();
        // The purchase's order id is the storage key; an empty one returns false.
        if(orderId.isEmpty()){
            return false;
        }else{
            return removeUnDepositedPurchaseByOrderId(orderId);
        }
    }

    private static Purchase getPurchaseFromJsonString(String jsondata){
        Purchase p = null;
        try{
            // Bad JSON, a missing signature or orgjson key, or original JSON that Purchase rejects
            // all yield null, and the caller then deletes the entry.
            JSONObject json = new JSONObject(jsondata);
            String sig = json.getString(PURCHASE_JSON_KEY_SIGNATURE);
            String orgJson = json.getString(PURCHASE_JSON_KEY_ORGJSON);
            p = new Purchase(orgJson,sig);
        }catch(JSONException e){
            e.printStackTrace();
        }
        return p;
    }
}
