/*
 * Runs one walk-through: launch, token, a topic subscription, a product name, a purchase that ends
 * unpaid, and an inventory check, printing after each step. It asserts nothing, so the printed
 * output is its result. The two counters record how far the Unity list and the dialog list have
 * been printed, so each print shows only what that step added.
 */
package jp.valdefen.tennis;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static jp.valdefen.tennis.UnityHost.click;
import static jp.valdefen.tennis.UnityHost.idle;

import android.content.Intent;

import java.util.List;

import jp.valdefen.libs.billing.BillingHelper;
import jp.valdefen.libs.fcm.ValdefenFCMHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (mvn -q test -Dtest=StartExample): does the Unity host's part once and prints, after
 * each step, what Unity received and each dialog shown.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private int mUnitySeen;
    private int mDialogsSeen;

    /**
     * Both lists only grow within a test, so starting from the saved counts prints each entry
     * exactly once.
     */
    private void print(String step) {
        System.out.println("> " + step);
        List<String> unity = UnityHost.unity();
        for (; mUnitySeen < unity.size(); mUnitySeen++) {
            System.out.println("    Unity  <- " + unity.get(mUnitySeen));
        }
        List<String> dialogs = UnityHost.dialogs();
        for (; mDialogsSeen < dialogs.size(); mDialogsSeen++) {
            System.out.println("    dialog:  " + dialogs.get(mDialogsSeen));
        }
    }

    @Test
    public void start() throws Exception {
        UnityHost host = new UnityHost(new Intent(Intent.ACTION_MAIN));
        print("StartActivity launched, game server stand-in at " + host.server.url("/") + ", session id handed in");
        // getToken's message to Unity is logged during the call, so this same print shows it.
        print("ValdefenFCMHelper.getToken(false) = " + ValdefenFCMHelper.getToken(false));
        ValdefenFCMHelper.subscribeToTopic("news");
        idle();
        print("ValdefenFCMHelper.subscribeToTopic(news)");
        print("BillingHelper.GetProductNameById(coin_100) = " + BillingHelper.GetProductNameById("coin_100"));
        BillingHelper.StartBilling("coin_100", "user-1");
        idle();
        print("BillingHelper.StartBilling(coin_100, user-1)");
        // Continue gets an unpaid answer, so this step prints the cancel dialog and an empty
        // OnCompletePurchase.
        click(BUTTON_POSITIVE);
        print("terms dialog: Continue pressed (the store stand-in answers unpaid)");
        BillingHelper.CheckInventory();
        idle();
        print("BillingHelper.CheckInventory()");
        click(BUTTON_POSITIVE);
        print("OK pressed");
        // Stopped here because the class has no @After.
        host.server.stop();
    }
}
