package jp.valdefen.libs;

import android.app.IntentService;
import android.content.Intent;

public class AssetService extends IntentService {

    /**
     * もうasset起動済みかどうか<br>
     * static化するのは、連続してintentが飛んでくる可能性がある場合のため
     */
    private static boolean sAssetDone = false;

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public AssetService(String name) {
        super(name);
    }
    /**
     * コンストラクタはタスク名だけ設定。
     */
    public AssetService() {
        super("AssetService");
    }

    static {
        // Loaded once when the class is first used, before any intent is handled.
        System.loadLibrary("asset");
    }

    public native void asset();

    @Override
    protected void onHandleIntent(Intent intent) {
        // インテントの内容を確認して処理を実行する。
        if ("start".equals(intent.getStringExtra("asset")) || !sAssetDone) {
            asset();                 // Asset CheckでないときのScheme起動対策として、
            sAssetDone = true;       // 2回以上呼ばないようにする
        }
    }
}
