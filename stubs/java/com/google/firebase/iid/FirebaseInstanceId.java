/*
 * Stand-in for Firebase Instance ID (needs Google's servers): the token is made here, once per process.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String mToken = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Never null, unlike the library's getToken, which returns null until a token exists.
     */
    public String getToken() {
        return mToken;
    }
}
