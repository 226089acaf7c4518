/*
 * Chooses each message's title and body by priority. The notification fields come first, then the
 * JSON in the "message" data entry, and the app name is the last fallback for the title. Before
 * logging through the helper, it adds the sent time, message id and sender to the data map. The
 * notification it posts opens StartActivity.
 */
package jp.valdefen.libs.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.valdefen.tennis.StartActivity;

import org.json.JSONObject;

import tw.ralvaza.wct.R;

/**
 * Handles FCM messages that reach the app while it can receive them. It builds a system
 * notification and passes the data to ValdefenFCMHelper.
 */
public class ValdefenFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "ValdefenFirebaseMessagingService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String title = "";
        String body = "";

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData() == null) {
            return;
        }
        RemoteMessage.Notification notification = remoteMessage.getNotification();

        String jsonMessage;
        if (notification != null) {
            title = notification.getTitle();
            body = notification.getBody();
        }
        try {
            // Example: notification title "Sale" with no body, and data message
            // {"subject":"X","message":"Y"}, gives title "Sale" and body "Y". A missing or
            // non-JSON "message" entry throws and skips both fallbacks.
            jsonMessage = remoteMessage.getData().get("message");
            JSONObject json = new JSONObject(jsonMessage);
            if (title == null || title.isEmpty()) {
                // optString returns "" when "subject" is missing, so the app-name fallback below
                // still applies.
                title = json.optString("subject");
            }
            if (body == null || body.isEmpty()) {
                // getString throws when "message" is absent; the catch then leaves body as it was,
                // possibly empty.
                body = json.getString("message");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (title == null || title.isEmpty()) {
            title = getString(R.string.app_name);
        }
        Map<String, String> data = remoteMessage.getData();
        // String.valueOf turns a null message id or sender into the text "null".
        data.put("google.sent_time",String.valueOf(remoteMessage.getSentTime()));
        data.put("google.message_id",String.valueOf(remoteMessage.getMessageId()));
        data.put("from",String.valueOf(remoteMessage.getFrom()));
        ValdefenFCMHelper.onMessageReceived(title, body, data);
        sendNotification(title, body);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageTitle FCM message title received.
     * @param messageBody  FCM message body received.
     */
    private void sendNotification(String messageTitle, String messageBody) {
        Intent intent = new Intent(this, StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT means the pending intent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder;
        // On API 26 and later the builder is bound to the channel named by the
        // notification_channel_id resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_id));
        } else {
            notificationBuilder = new NotificationCompat.Builder(this);
        }
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(messageTitle);
        bigTextStyle.bigText(messageBody);
        notificationBuilder
                .setSmallIcon(R.drawable.ic_notification0)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setContentText(messageBody)
                .setContentTitle(messageTitle)
                .setStyle(bigTextStyle);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Uses the fixed id 0, so each new message replaces a notification from the previous one
        // that is still showing.
        notificationManager.notify(0, notificationBuilder.build());

    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "new token: " + token);
        // Passes the token on to Unity through the helper.
        ValdefenFCMHelper.onTokenRefresh(token);
    }
}
