/*
 * Drives BillingHelper's static entry points as Unity would, then checks the dialogs shown, the
 * messages sent to Unity and the form posts that reach host.server. The store behind BillingHelper
 * keeps its owned list and its paid flow in static fields, so launch resets both before creating
 * each new host. Most calls post their work to the main looper, so each call is followed by idle,
 * and each click answers the newest dialog. HTTP runs on a real thread, so the steps that wait for
 * it use waitFor.
 */
package jp.valdefen.libs.billing;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static jp.valdefen.tennis.UnityHost.click;
import static jp.valdefen.tennis.UnityHost.dialogs;
import static jp.valdefen.tennis.UnityHost.idle;
import static jp.valdefen.tennis.UnityHost.lastDialog;
import static jp.valdefen.tennis.UnityHost.purchase;
import static jp.valdefen.tennis.UnityHost.unity;
import static jp.valdefen.tennis.UnityHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.net.InetSocketAddress;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import jp.valdefen.config.UrlConfig;
import jp.valdefen.tennis.NetworkHelper;
import jp.valdefen.tennis.UnityHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
    private UnityHost host;

    @Before
    public void launch() throws Exception {
        // Static store state survives between tests. Clearing it here keeps one test's purchases
        // from showing up as owned in the next.
        BillingClient.setOwnedPurchasesForTest();
        BillingClient.setPaidFlowForTest(null);
        host = new UnityHost(new Intent());
    }

    @After
    public void stop() {
        host.server.stop();
    }

    /**
     * Expected text of the dialog for every failed deposit: a refused request, an unreadable
     * reply, or no URL at all.
     */
    private static final String SERVER_ERROR = "サーバーエラー / サーバーとの通信に失敗しました。時間をおいて再度お試しください。";

    @Test
    public void initQueriesSkuDetailsOfItemCodes() {
        assertEquals("coin_500", BillingHelper.GetProductNameById("coin_500"));
        assertEquals("JPY", BillingHelper.GetCurrencyById("coin_1200"));
        assertEquals("", BillingHelper.GetProductNameById("unknown"));
        assertEquals("", BillingHelper.GetCurrencyById("unknown"));
    }

    @Test
    public void startBillingContinueEndsUnpaid() {
        BillingHelper.StartBilling("coin_100", "user-1");
        idle();
        assertEquals("利用規約 / 購入の前に利用規約をご確認ください。利用規約に同意して購入に進みますか？", lastDialog());
        click(BUTTON_POSITIVE);
        assertEquals("Cancel / 購入をキャンセルしました。", lastDialog());
        assertEquals(Arrays.asList("NativeReceiver.OnCompletePurchase()"), unity());
    }

    @Test
    public void termsDialogCancelAndContractEndTheFlow() {
        BillingHelper.StartBilling("coin_100", "user-1");
        idle();
        click(BUTTON_NEGATIVE);
        BillingHelper.StartBilling("coin_100", "user-1");
        idle();
        click(BUTTON_NEUTRAL);
        Intent terms = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://example.com/terms/", terms.getDataString());
        assertEquals(2, dialogs().size());
        assertEquals(Arrays.asList("NativeReceiver.OnCompletePurchase()", "NativeReceiver.OnCompletePurchase()"), unity());
    }

    @Test
    public void startBillingWithoutSkuDetailsShowsItemNotFound() {
        BillingHelper.StartBilling("coin_9999", "user-1");
        idle();
        assertEquals("アイテムを購入できません / 選択されたアイテムは無効です。\n別の種類のアイテムを選択してください。", lastDialog());
    }

    @Test
    public void paidFlowWithoutKeyIsDroppedBySignatureCheck() throws Exception {
        BillingClient.setPaidFlowForTest(purchase("coin_100", "order-1"));
        BillingHelper.StartBilling("coin_100", "user-1");
        idle();
        click(BUTTON_POSITIVE);
        assertEquals(Arrays.asList("利用規約 / 購入の前に利用規約をご確認ください。利用規約に同意して購入に進みますか？",
                "通信エラー / 購入処理でエラーが発生しました(6)", "エラー / エラーが発生しました(api:6)"), dialogs());
        assertTrue(host.server.requests.isEmpty());
    }

    @Test
    public void checkInventoryWithNothingOwnedShowsNoRestorableItem() {
        BillingHelper.CheckInventory();
        idle();
        assertEquals("復旧結果 / 復旧可能なアイテムはありません。", lastDialog());
        assertTrue(unity().isEmpty());
        click(BUTTON_POSITIVE);
        assertEquals(Arrays.asList("NativeReceiver.OnCompletePurchase()"), unity());
    }

    @Test
    public void checkInventoryDepositsAndConsumesOwnedPurchase() throws Exception {
        BillingClient.setOwnedPurchasesForTest(purchase("coin_100", "order-1"));
        BillingHelper.CheckInventory();
        idle();
        assertEquals("復旧のお知らせ / 付与が完了していない購入アイテムがあります。復旧を実行します。", lastDialog());
        click(BUTTON_POSITIVE);
        waitFor(() -> unity().contains("NativeReceiver.OnCompletePurchase(coin_100)"));
        assertEquals("復旧結果 / 購入アイテムの復旧が完了しました。", lastDialog());
        assertEquals(Arrays.asList(GameServer.DEPOSIT), host.server.paths);
        // signedData and signature come from UnityHost.purchase, mainToken is the session id that
        // UnityHost set, and currency is the store's JPY. iabver and apv are expected to be 3 and
        // 10.
        Map<String, String> sent = host.server.requests.get(0);
        assertEquals(purchase("coin_100", "order-1").getOriginalJson(), sent.get("signedData"));
        assertEquals("signature-order-1", sent.get("signature"));
        assertEquals("session-1", sent.get("mainToken"));
        assertEquals("JPY", sent.get("currency"));
        assertEquals("3", sent.get("iabver"));
        assertEquals("10", sent.get("apv"));
        // Consuming removed order-1 from the store's owned list, so a second check finds nothing
        // to restore.
        BillingHelper.CheckInventory();
        idle();
        assertEquals("復旧結果 / 復旧可能なアイテムはありません。", lastDialog());
    }

    @Test
    public void refusedBadOrUnreachableDepositShowsServerErrorAndKeepsPurchase() throws Exception {
        BillingClient.setOwnedPurchasesForTest(purchase("coin_100", "order-1"));
        host.activity.getConfig().getSession().setSid("");
        BillingHelper.CheckInventory();
        idle();
        click(BUTTON_POSITIVE);
        waitFor(() -> SERVER_ERROR.equals(lastDialog()));
        click(BUTTON_POSITIVE);
        // Port 0 lets the OS pick a free port, which is read back through getAddress to build the
        // URL.
        HttpServer notJson = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        notJson.createContext("/", exchange -> {
            // The content length of 2 matches the two bytes of "OK".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("OK".getBytes());
            exchange.close();
        });
        notJson.start();
        UrlConfig.setUrl(NetworkHelper.KEY_DEPOSIT_WITH_ACK, "http://127.0.0.1:" + notJson.getAddress().getPort() + "/");
        BillingHelper.CheckInventory();
        idle();
        click(BUTTON_POSITIVE);
        waitFor(() -> dialogs().size() == 4);
        notJson.stop(0);
        assertEquals(SERVER_ERROR, lastDialog());
        click(BUTTON_POSITIVE);
        // clearAll removes every URL key, the promotion and point keys too. The next test's
        // UnityHost sets them again.
        UrlConfig.clearAll();
        BillingHelper.CheckInventory();
        idle();
        click(BUTTON_POSITIVE);
        waitFor(() -> dialogs().size() == 6);
        assertEquals(SERVER_ERROR, lastDialog());
        assertEquals(1, host.server.requests.size());
        // The test takes "on Consume Finished." as the sign of a consume, and none may appear
        // after the failed deposits.
        assertTrue(ShadowLog.getLogsForTag("BillingHelper").stream().noneMatch(l -> l.msg.equals("on Consume Finished.")));
    }

    @Test
    public void promotionItemsGoToPromotionAndPointUrls() throws Exception {
        // coin_100 is a normal item, and the expected paths hold only PROMOTION and POINT, so this
        // call sends nothing for coin_100. The paths are compared as sets so the order of the two
        // posts does not matter.
        BillingClient.setOwnedPurchasesForTest(purchase("coin_100", "order-1"), purchase("promo_01", "order-2"), purchase("point_01", "order-3"));
        BillingHelper.CheckAndGivePromotionItems();
        idle();
        click(BUTTON_POSITIVE);
        waitFor(() -> unity().contains("NativeReceiver.OnCompletePurchase(promo_01)") && unity().contains("NativeReceiver.OnCompletePurchase(point_01)"));
        assertEquals(new HashSet<>(Arrays.asList(GameServer.PROMOTION, GameServer.POINT)), new HashSet<>(host.server.paths));
        assertTrue(dialogs().contains("プロモーション / プロモーションアイテムを受け取りました。"));
        assertTrue(dialogs().contains("復旧結果 / 購入アイテムの復旧が完了しました。"));
    }

    @Test
    public void unDepositedRecordsAreRestoredFirstAndDropped() throws Exception {
        // Records under the "depohelper" preferences are keyed by order id, each a JSON with
        // signature and orgjson. order-2 is not JSON. commit writes them before StartBilling reads
        // them.
        host.activity.getSharedPreferences("depohelper", Activity.MODE_PRIVATE).edit()
                .putString("order-1", new JSONObject().put("signature", "signature-order-1")
                        .put("orgjson", purchase("coin_100", "order-1").getOriginalJson()).toString())
                .putString("order-2", "not json").commit();
        BillingHelper.StartBilling("coin_500", "user-1");
        idle();
        // StartBilling restores these records first: the notice shows before any terms dialog.
        // After OK, the last dialog is the coin_100 result, not the coin_500 flow.
        assertEquals("復旧のお知らせ / 付与が完了していない購入アイテムがあります。復旧を実行します。", lastDialog());
        click(BUTTON_POSITIVE);
        waitFor(() -> unity().contains("NativeReceiver.OnCompletePurchase(coin_100)"));
        assertEquals("購入結果 / coin_100を購入しました。", lastDialog());
        // Both records are gone, the restored one and the unreadable one, which is dropped rather
        // than kept for a retry.
        assertTrue(host.activity.getSharedPreferences("depohelper", Activity.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void secondFlowWhileRunningIsRejectedUntilReset() {
        BillingHelper.StartBilling("coin_100", "user-1");
        idle();
        BillingHelper.CheckInventory();
        idle();
        assertEquals("エラー / エラーが発生しました(-4)", lastDialog());
        click(BUTTON_POSITIVE);
        assertEquals(Arrays.asList("NativeReceiver.OnCompletePurchase()"), unity());
        BillingHelper.CheckInventory();
        idle();
        assertEquals("復旧結果 / 復旧可能なアイテムはありません。", lastDialog());
        host.controller.destroy();
        assertTrue(ShadowLog.getLogsForTag("BillingClient").stream().anyMatch(l -> l.msg.equals("endConnection")));
    }
}
