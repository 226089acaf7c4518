/*
 * Stand-in for Firebase Cloud Messaging topics (needs Google's servers): the subscribed topics are
 * kept in a set, and each call answers through a completed Task. A name FCM refuses fails the Task.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");

    private final Set<String> mTopics = ConcurrentHashMap.newKeySet();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        return update(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return update(topic, false);
    }

    private Task<Void> update(String topic, boolean subscribe) {
        if (topic == null || !TOPIC_NAME.matcher(topic).matches()) {
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        if (subscribe) {
            mTopics.add(topic);
        } else {
            mTopics.remove(topic);
        }
        // Completes at once, unlike the library's Task, which completes only after the server
        // answers.
        return Tasks.forResult(null);
    }

    /**
     * Not in the library; this hands out the live set itself.
     */
    public Set<String> getSubscribedTopics() {
        return mTopics;
    }
}
