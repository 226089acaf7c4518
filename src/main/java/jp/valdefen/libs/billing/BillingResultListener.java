/*
 * Callbacks that BillingHelper.Init hands to BillingController: setup, product details, inventory
 * checks, purchase updates, consumption and finish. BillingHelper's anonymous listener is the only
 * implementation shown.
 */
package jp.valdefen.libs.billing;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface BillingResultListener {
    void onSetupFinished();

    void onSkuDataReceived(List<SkuDetails> skuDetailsList, int responseCode);

    void onInventoryChecked(List<Purchase> purchaseList, int type, int responseCode, boolean needsConfirmation, String sku, String payload);

    void onPurchasesUpdated(List<Purchase> purchaseList,int type,int responseCode);

    void onConsumeFinished(String token, String productId, int result);

    void onFinished();
}
