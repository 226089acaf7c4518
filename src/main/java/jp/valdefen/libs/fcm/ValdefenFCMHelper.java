/*
 * Connects Firebase Cloud Messaging to Unity: it fetches the registration token, subscribes to
 * topics and reports results to the Unity object "NativeReceiver". Message payloads are reduced to
 * a JSON string of title, body and key. saveFcmMessageIfAvailable stores that string in default
 * shared preferences, and getSavedMessage and getSavedUrl each read it once. init must run first,
 * because every preference access goes through the stored activity. getToken records the sandbox
 * flag that the Oshirase methods later read to choose the topic.
 */
package jp.valdefen.libs.fcm;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ValdefenFCMHelper {
    private static final String TAG = "ValdefenFCMHelper";

    /**
     * Set by init; any method that reads preferences or calls getToken dereferences it.
     */
    private static Activity activity = null;

    //sandboxとproductionの状態を保存するためのpreference key
    private static final String PREF_KEY_FCM_IS_SANDBOX = "PREF_KEY_FIREBASE_IS_SANDBOX";
    private static final String PREF_KEY_FCM_SAVED_MESSAGE = "PREF_KEY_FCM_SAVED_MESSAGE";
    private static final String PREF_KEY_FCM_SAVED_KEY_URL = "PREF_KEY_FCM_SAVED_KEY_URL";


    private static final String TOPIC_OSHIRASE = "android.oshirase";
    /**
     * Sandbox devices use a prefixed topic name, so sandbox and production sends reach separate
     * subscribers.
     */
    private static final String TOPIC_OSHIRASE_SANDBOX = "sandbox." + TOPIC_OSHIRASE;

    public static void init(Activity a) {
        activity = a;
    }

    public static String getToken(boolean isSandbox) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();
        // The flag is saved before the availability checks, so it is recorded even when no token
        // is returned; commit writes it synchronously.
        editor.putBoolean(PREF_KEY_FCM_IS_SANDBOX, isSandbox);
        editor.commit();
        // In case of google play service is not available
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS) {
            return null;
        }

        // In case token is not available
        if (FirebaseInstanceId.getInstance() == null) {
            return null;
        }

        // Uses the synchronous getter, which can return null before a token exists; in that case
        // Unity is not notified.
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token == null) {
            return null;
        }

        Log.d(TAG, "FCMTOKEN:" + token);
        // The token is sent to Unity as well as returned, so the game receives it both ways.
        UnityPlayer.UnitySendMessage("NativeReceiver", "setGCMRegistrationId", token);
        return token;
    }

    public static void subscribeOshirase() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        // Defaults to the production topic when getToken has never stored a flag.
        boolean isSandbox = pref.getBoolean(PREF_KEY_FCM_IS_SANDBOX, false);
        if (isSandbox) {
            FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_OSHIRASE_SANDBOX);
            Log.d(TAG, "subscribe TOPIC OSHIRASE for SANDBOX");
        } else {
            FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_OSHIRASE);
            Log.d(TAG, "subscribe TOPIC OSHIRASE for Production");
        }
    }

    public static void unsubscribeOshirase() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        boolean isSandbox = pref.getBoolean(PREF_KEY_FCM_IS_SANDBOX, false);
        if (isSandbox) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(TOPIC_OSHIRASE_SANDBOX);
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(TOPIC_OSHIRASE);
        }
    }

    //購読
    public static void subscribeToTopic(final String topic) {
        // One listener object serves all four task callbacks; topic and isSubscribe decide which
        // Unity method it calls and which text it sends.
        SubscribeListener subscribeListener = new SubscribeListener();
        subscribeListener.topic = topic;
        subscribeListener.isSubscribe = true;

        FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnSuccessListener(subscribeListener)
                .addOnFailureListener(subscribeListener)
                .addOnCanceledListener(subscribeListener)
                .addOnCompleteListener(subscribeListener);
    }

    //購読解除
    public static void unSubscribeFromTopic(final String topic) {
        SubscribeListener unsubscribeListener = new SubscribeListener();
        unsubscribeListener.topic = topic;
        unsubscribeListener.isSubscribe = false;
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                .addOnSuccessListener(unsubscribeListener)
                .addOnFailureListener(unsubscribeListener)
                .addOnCanceledListener(unsubscribeListener)
                .addOnCompleteListener(unsubscribeListener);
    }

    public static String getSavedMessage() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        // Read-once: the stored value is replaced with an empty string after reading, so a second
        // call returns "" until a new message is saved.
        String ret = pref.getString(PREF_KEY_FCM_SAVED_MESSAGE, "");
        //load後データをクリア
        pref.edit().putString(PREF_KEY_FCM_SAVED_MESSAGE, "").commit();
        return ret;
    }

    public static String getSavedUrl() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        // Cleared the same way as the saved message, so the URL is also delivered only once.
        String ret = pref.getString(PREF_KEY_FCM_SAVED_KEY_URL, "");
        pref.edit().putString(PREF_KEY_FCM_SAVED_KEY_URL, "").commit();
        return ret;
    }

    public static void onTokenRefresh(String token) {
        Log.d(TAG, "onTokenRefresh token=" + token);
        // Forwards a refreshed token to the same Unity method that getToken uses.
        UnityPlayer.UnitySendMessage("NativeReceiver", "setGCMRegistrationId", token);
    }

    public static void onMessageReceived(String title, String body, Map<String, String> map) {
        Log.d(TAG, "onMessageReceived(title, body, data) message=" + convertMessageToJson(title, body, map));
    }

    public static void handleReceivedMessage(Bundle bundle) {
        Log.d(TAG, "onMessageReceived(bundle) message=" + extractMessageFromBundle(bundle));
    }

    public static void saveFcmMessageIfAvailable(Bundle bundle) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        String msg = extractMessageFromBundle(bundle);

        //そもそもメッセージが存在しないチェック
        if (msg == null) {
            //保存済みurlは空にしておく
            pref.edit().putString(PREF_KEY_FCM_SAVED_KEY_URL, "").commit();
            // With no FCM message, the saved URL is cleared but any previously saved message is
            // kept.
            return;
        }

        String url = bundle.getString("url", "");

        //メッセージ、urlを保存
        pref.edit().putString(PREF_KEY_FCM_SAVED_MESSAGE, msg).commit();
        pref.edit().putString(PREF_KEY_FCM_SAVED_KEY_URL, url).commit();
        Log.d(TAG, "onMessageReceived message=" + msg);
    }

    private static String extractMessageFromBundle(final Bundle bundle) {
        // Only a bundle carrying "google.message_id" counts as an FCM message; any other bundle,
        // or null, yields null.
        if (bundle == null || !bundle.containsKey("google.message_id")) {
            return null;
        }

        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            data.put(key, value.toString());
        }

        return convertMessageToJson(null, null, data);
    }

    private static String convertMessageToJson(String title, String body, Map<String, String> data) {
        // Entries in the data map override the passed title and body. Example: title "A", body
        // null and data {title:"B", key:"k"} give {"title":"B","key":"k"}, because a null value is
        // left out of a JSONObject.
        if (data.containsKey("title")) {
            title = data.get("title");
        }

        if (data.containsKey("body")) {
            body = data.get("body");
        }

        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put("title", title);
            jsonMessage.put("body", body);

            if (data != null && data.containsKey("key")) {
                jsonMessage.put("key", data.get("key"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSON error the method returns null, which saveFcmMessageIfAvailable treats as
            // no message.
            return null;
        }

        return jsonMessage.toString();
    }

    private static class SubscribeListener implements OnSuccessListener, OnFailureListener, OnCanceledListener, OnCompleteListener {
        public String topic;
        public boolean isSubscribe;

        public SubscribeListener() {
            this.isSubscribe = true;
        }

        @Override
        public void onSuccess(Object o) {
            if (isSubscribe) {
                // On success Unity receives the topic followed by ",Success", for example
                // "news,Success".
                UnityPlayer.UnitySendMessage("NativeReceiver", "onSubscribeToTopic", topic + ",Success");
            } else {
                UnityPlayer.UnitySendMessage("NativeReceiver", "onUnSubscribeFromTopic", topic + ",Success");
            }
        }

        @Override
        public void onFailure(Exception e) {
            if (isSubscribe) {
                // Failure and cancellation both send the topic followed by ", ", for example
                // "news, ", so the text after the comma is the only sign of the outcome.
                UnityPlayer.UnitySendMessage("NativeReceiver", "onSubscribeToTopic", topic + ", ");
            } else {
                UnityPlayer.UnitySendMessage("NativeReceiver", "onUnSubscribeFromTopic", topic + ", ");
            }
        }

        @Override
        public void onCanceled() {
            if (isSubscribe) {
                UnityPlayer.UnitySendMessage("NativeReceiver", "onSubscribeToTopic", topic + ", ");
            } else {
                UnityPlayer.UnitySendMessage("NativeReceiver", "onUnSubscribeFromTopic", topic + ", ");
            }
        }

        @Override
        public void onComplete(Task task) {
        }
    }
}
