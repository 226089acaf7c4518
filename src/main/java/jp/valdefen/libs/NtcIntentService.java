/*
 * Runs the native ntc routine from the ntc library on the IntentService worker thread for every
 * intent it receives, without reading the intent.
 */
package jp.valdefen.libs;

import android.app.IntentService;
import android.content.Intent;

public class NtcIntentService extends IntentService {

    public NtcIntentService(String name) {
        super(name);
    }

    public NtcIntentService() {
        super("NtcIntentService");
    }

    static {
        System.loadLibrary("ntc");
    }
    public native void ntc();

    @Override
    protected void onHandleIntent(Intent intent){
        // ネイティブ処理を実行する。
        ntc();
    }
}
