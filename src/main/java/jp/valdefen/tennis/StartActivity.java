/*
 * Sets up native push, billing and asset work when the app starts, in a fixed order inside
 * onCreate. First it saves a push message from the launch intent, then it creates the notification
 * channel, starts billing and finally starts the asset and notification services. A billing
 * failure is only logged, so the steps after it still run. onDestroy ends billing. Config and its
 * Session live as long as the activity and hold the version code and the session id that the
 * deposit request sends as mainToken.
 */
package jp.valdefen.tennis;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import jp.valdefen.libs.AssetService;
import jp.valdefen.libs.NtcIntentService;
import jp.valdefen.libs.billing.BillingHelper;
import jp.valdefen.libs.fcm.ValdefenFCMHelper;

import tw.ralvaza.wct.BuildConfig;
import tw.ralvaza.wct.R;

/**
 * 起動Activity。プッシュ通知、課金、アセット確認のネイティブ処理を準備する。
 */
public class StartActivity extends Activity {

    private static final String TAG = "StartActivity";

    private final Config mConfig = new Config();

    public Config getConfig() {
        return mConfig;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // プッシュ通知から起動された場合はメッセージを保存する
        ValdefenFCMHelper.init(this);
        // getExtras() is null for a plain launch such as new Intent(), and the tests launch that
        // way, so this call has to accept null.
        ValdefenFCMHelper.saveFcmMessageIfAvailable(getIntent().getExtras());

        // ValdefenFirebaseMessagingServiceの通知はこのチャンネルに出す
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.notification_channel_id),
                    getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        // Catching here lets the services below still start even when Init throws.
        try {
            BillingHelper.Init(this);
        } catch (Exception e) {
            Log.e(TAG, "BillingHelper.Init failed", e);
        }

        // With the "start" extra, AssetService runs on every request. ServicesTest shows that
        // without the extra only its first request runs.
        startService(new Intent(this, AssetService.class).putExtra("asset", "start"));
        startService(new Intent(this, NtcIntentService.class));
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy. BillingHelperTest checks that the store connection's
        // endConnection is logged when the activity is destroyed.
        BillingHelper.destroy();
        super.onDestroy();
    }

    /**
     * 課金サーバーへ送る設定
     */
    public static class Config {
        private final Session mSession = new Session();

        public Session getSession() {
            return mSession;
        }

        public int getVersionCode() {
            // Fixed at build time from tw.ralvaza.wct's BuildConfig.
            return BuildConfig.VERSION_CODE;
        }
    }

    /**
     * ログイン後にUnity側からセッションIDが渡される
     */
    public static class Session {
        /**
         * Starts as "" rather than null, so a read before login gives an empty string.
         * BillingHelperTest shows that an empty id makes the deposit fail with the server error
         * dialog.
         */
        private String mSid = "";

        public String getSid() {
            return mSid;
        }

        public void setSid(String sid) {
            mSid = sid;
        }
    }
}
