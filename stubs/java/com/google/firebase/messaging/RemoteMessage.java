/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage, read from the Bundle that carries an FCM
 * message: "from", "google.message_id", "google.sent_time", "gcm.notification.title" / ".body",
 * and every other key as data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle mBundle;
    private Map<String, String> mData;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle;
    }

    public String getFrom() {
        return mBundle.getString("from");
    }

    public String getMessageId() {
        return mBundle.getString("google.message_id");
    }

    public long getSentTime() {
        // Non-numeric text throws here, unlike the library, which logs it and returns 0.
        return Long.parseLong(mBundle.getString("google.sent_time", "0"));
    }

    /** The same mutable map on every call. */
    public Map<String, String> getData() {
        if (mData == null) {
            mData = new HashMap<>();
            for (String key : mBundle.keySet()) {
                // Also keeps message_type, collapse_key and non-string values, which the library
                // leaves out of the data.
                if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")) {
                    mData.put(key, String.valueOf(mBundle.get(key)));
                }
            }
        }
        return mData;
    }

    public Notification getNotification() {
        if (!mBundle.containsKey("gcm.notification.title") && !mBundle.containsKey("gcm.notification.body")) {
            return null;
        }
        return new Notification(mBundle.getString("gcm.notification.title"), mBundle.getString("gcm.notification.body"));
    }

    public static class Notification {
        private final String mTitle;
        private final String mBody;

        Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }
}
