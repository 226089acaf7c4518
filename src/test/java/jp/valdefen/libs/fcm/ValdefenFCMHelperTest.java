/*
 * Checks ValdefenFCMHelper and ValdefenFirebaseMessagingService. It covers the token and topic
 * replies sent to Unity, push messages saved from a launch intent and read back, the logged
 * message JSON, and the notifications built from received messages. There is no @Before, so each
 * test calls launch with its own intent first, because stop needs host. Unity replies and log
 * lines are read from ShadowLog.
 */
package jp.valdefen.libs.fcm;

import static jp.valdefen.tennis.UnityHost.idle;
import static jp.valdefen.tennis.UnityHost.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jp.valdefen.tennis.StartActivity;
import jp.valdefen.tennis.UnityHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ValdefenFCMHelperTest {
    /**
     * The saved form of fcmLaunch: title, body and key in that order. google.message_id and url
     * are not part of it.
     */
    private static final String MESSAGE_JSON = "{\"title\":\"お知らせ\",\"body\":\"本文\",\"key\":\"event\"}";

    private UnityHost host;

    private void launch(Intent intent) throws Exception {
        host = new UnityHost(intent);
    }

    /**
     * Carries google.message_id as a push launch does. Compare
     * launchWithoutMessageClearsOnlyTheUrl, where an intent without it leaves the saved message
     * alone.
     */
    private static Intent fcmLaunch() {
        return new Intent().putExtra("google.message_id", "m-1").putExtra("title", "お知らせ").putExtra("body", "本文")
                .putExtra("key", "event").putExtra("url", "https://example.com/news");
    }

    @After
    public void stop() {
        host.server.stop();
    }

    @Test
    public void getTokenSendsTokenToUnity() throws Exception {
        launch(new Intent());
        String token = ValdefenFCMHelper.getToken(false);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token);
        assertEquals(Arrays.asList("NativeReceiver.setGCMRegistrationId(" + token + ")"), unity());
    }

    @Test
    public void oshiraseTopicFollowsSandboxFlag() throws Exception {
        launch(new Intent());
        ValdefenFCMHelper.getToken(true);
        ValdefenFCMHelper.subscribeOshirase();
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("sandbox.android.oshirase"));
        ValdefenFCMHelper.unsubscribeOshirase();
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("sandbox.android.oshirase"));
        ValdefenFCMHelper.getToken(false);
        ValdefenFCMHelper.subscribeOshirase();
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("android.oshirase"));
    }

    @Test
    public void topicSubscriptionsAnswerUnity() throws Exception {
        launch(new Intent());
        ValdefenFCMHelper.subscribeToTopic("news");
        ValdefenFCMHelper.unSubscribeFromTopic("news");
        ValdefenFCMHelper.subscribeToTopic("bad topic");
        ValdefenFCMHelper.unSubscribeFromTopic("");
        idle();
        assertEquals(Arrays.asList("NativeReceiver.onSubscribeToTopic(news,Success)", "NativeReceiver.onUnSubscribeFromTopic(news,Success)",
                "NativeReceiver.onSubscribeToTopic(bad topic, )", "NativeReceiver.onUnSubscribeFromTopic(, )"), unity());
    }

    @Test
    public void launchMessageIsSavedAndReadOnce() throws Exception {
        launch(fcmLaunch());
        assertEquals(MESSAGE_JSON, ValdefenFCMHelper.getSavedMessage());
        assertEquals("https://example.com/news", ValdefenFCMHelper.getSavedUrl());
        assertEquals("", ValdefenFCMHelper.getSavedMessage());
        assertEquals("", ValdefenFCMHelper.getSavedUrl());
    }

    @Test
    public void launchWithoutMessageClearsOnlyTheUrl() throws Exception {
        launch(fcmLaunch());
        Robolectric.buildActivity(StartActivity.class, new Intent().putExtra("url", "https://example.com/other")).setup();
        assertEquals("", ValdefenFCMHelper.getSavedUrl());
        assertEquals(MESSAGE_JSON, ValdefenFCMHelper.getSavedMessage());
    }

    @Test
    public void receivedMessagesAreLoggedAsJson() throws Exception {
        launch(new Intent());
        Map<String, String> data = new HashMap<>();
        data.put("title", "データの題");
        data.put("key", "event");
        ValdefenFCMHelper.onMessageReceived("題", "本文", data);
        ValdefenFCMHelper.handleReceivedMessage(fcmLaunch().getExtras());
        ValdefenFCMHelper.handleReceivedMessage(new Bundle());
        assertEquals(Arrays.asList("onMessageReceived(title, body, data) message={\"title\":\"データの題\",\"body\":\"本文\",\"key\":\"event\"}",
                "onMessageReceived(bundle) message=" + MESSAGE_JSON, "onMessageReceived(bundle) message=null"),
                ShadowLog.getLogsForTag("ValdefenFCMHelper").stream().map(l -> l.msg).toList());
    }

    /**
     * Builds a fresh service for each message and reads notification id 0. The repeated receives
     * in notificationTextFallsBackToDataMessageThenAppName rely on each post using that id.
     */
    private Notification receive(Bundle message) {
        ValdefenFirebaseMessagingService service = Robolectric.buildService(ValdefenFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(message));
        return shadowOf((NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    @Test
    public void messagingServiceNotifiesAndOpensStartActivity() throws Exception {
        launch(new Intent());
        Bundle message = new Bundle();
        message.putString("from", "sender");
        message.putString("google.message_id", "m-2");
        message.putString("gcm.notification.title", "題");
        message.putString("gcm.notification.body", "本文");
        Notification notification = receive(message);
        assertEquals("題", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("本文", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("oshirase", notification.getChannelId());
        assertEquals(StartActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        Robolectric.buildService(ValdefenFirebaseMessagingService.class).create().get().onNewToken("new-token");
        assertEquals(Arrays.asList("NativeReceiver.setGCMRegistrationId(new-token)"), unity());
    }

    @Test
    public void notificationTextFallsBackToDataMessageThenAppName() throws Exception {
        launch(new Intent());
        Bundle message = new Bundle();
        message.putString("message", "{\"subject\":\"件名\",\"message\":\"内容\"}");
        Notification notification = receive(message);
        assertEquals("件名", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("内容", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("テニス", receive(new Bundle()).extras.getString(Notification.EXTRA_TITLE));
        message.putString("message", "{\"message\":\"件名なし\"}");
        notification = receive(message);
        assertEquals("テニス", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("件名なし", notification.extras.getString(Notification.EXTRA_TEXT));
    }
}
