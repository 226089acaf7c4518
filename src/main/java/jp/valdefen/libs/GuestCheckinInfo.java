/*
 * Bundles an app id, guest user id, time and hash as strings; the constructor stores each argument
 * exactly as given, including null, and the class offers getters but no setters.
 */
package jp.valdefen.libs;

public class GuestCheckinInfo {
    private String mAppId = null;
    private String mGuestUserId = null;
    private String mTime = null;
    private String mHash = null;

    public GuestCheckinInfo(String appId, String guestUserId, String time, String hash) {
        this.mAppId = appId;
        this.mGuestUserId = guestUserId;
        this.mTime = time;
        this.mHash = hash;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getGuestUserId() {
        return mGuestUserId;
    }

    public String getTime() {
        return mTime;
    }

    public String getHash() {
        return mHash;
    }
}
