/*
 * Gives the tests one launched StartActivity, with host.server behind all three billing URLs and
 * the session id already set. Its static helpers run the main looper and read what was shown.
 * unity and dialogs read Robolectric's log and shown-dialog lists. click and waitFor run the
 * looper so that posted work is seen. Callers stop server when they are done.
 */
package jp.valdefen.tennis;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;

import gameserver.GameServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.valdefen.config.UrlConfig;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the Unity host's part for the tests and the start example: the game server stand-in behind
 * the three UrlConfig URLs, StartActivity launched, the session id handed in after login.
 */
public class UnityHost {
    public final GameServer server;
    public final ActivityController<StartActivity> controller;
    public final StartActivity activity;

    public UnityHost(Intent launch) throws IOException {
        server = new GameServer();
        // The URLs go in before setup so they are in place when StartActivity.onCreate runs. Each
        // new host sets them again, undoing an earlier test's UrlConfig.clearAll.
        UrlConfig.setUrl(NetworkHelper.KEY_DEPOSIT_WITH_ACK, server.url(GameServer.DEPOSIT));
        UrlConfig.setUrl(NetworkHelper.KEY_PROMOTION, server.url(GameServer.PROMOTION));
        UrlConfig.setUrl(NetworkHelper.KEY_POINT, server.url(GameServer.POINT));
        // setup runs create, start and resume, so onCreate's billing init and service starts have
        // happened by the time it returns.
        controller = Robolectric.buildActivity(StartActivity.class, launch).setup();
        activity = controller.get();
        // Set after launch, as Unity does after login. Tests that want another id overwrite it.
        activity.getConfig().getSession().setSid("session-1");
    }

    /**
     * Token and signature both come from the order id. For example, purchase("coin_100",
     * "order-1") gives token-order-1 and signature-order-1, which BillingHelperTest checks.
     */
    public static Purchase purchase(String sku, String orderId) throws JSONException {
        return new Purchase(new JSONObject().put("orderId", orderId).put("productId", sku)
                .put("purchaseToken", "token-" + orderId).put("purchaseState", 0).toString(), "signature-" + orderId);
    }

    public static void idle() {
        // Robolectric's paused main looper runs posted tasks only when idled. This runs everything
        // queued, including what those tasks post in turn.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background work (HTTP, services) runs on real threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 10 seconds, every 10 ms, idling on each pass because results from real
        // threads are posted back to the main looper. On timeout the test fails.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    /** What Unity received, in order, as "NativeReceiver.method(text)". */
    public static List<String> unity() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Each dialog shown so far, as "title / message". */
    public static List<String> dialogs() {
        List<String> texts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Framework dialogs are read through their shadow. Any other dialog is taken as an
            // androidx AlertDialog and read from its title and message views.
            if (dialog instanceof android.app.AlertDialog) {
                texts.add(shadowOf((android.app.AlertDialog) dialog).getTitle() + " / " + shadowOf((android.app.AlertDialog) dialog).getMessage());
            } else {
                texts.add(((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText() + " / "
                        + ((TextView) dialog.findViewById(android.R.id.message)).getText());
            }
        }
        return texts;
    }

    public static String lastDialog() {
        List<String> texts = dialogs();
        // null when no dialog has been shown yet.
        return texts.isEmpty() ? null : texts.get(texts.size() - 1);
    }

    /** Presses a button of the newest dialog, then runs what it posted. */
    public static void click(int which) {
        // This is the newest dialog shown, so a click answers the dialog that appeared last, not
        // an older one that is still open.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }
}
