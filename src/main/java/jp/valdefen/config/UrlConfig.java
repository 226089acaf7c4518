/*
 * Keeps one process-wide map from string keys to URL strings behind static methods, each of which
 * goes through a single lazily created instance. setUrl ignores a null key but accepts a null
 * value, getUrl returns null for any key never set, and clearAll removes every entry.
 */
package jp.valdefen.config;

import java.util.HashMap;

public class UrlConfig {

    private HashMap<String, String> mUrlMap = new HashMap<String, String>();

    private static UrlConfig instance = null;

    private UrlConfig(){
    }

    public static String getUrl(String key) {
        return UrlConfig.getInstance().getUrlString(key);
    }

    public static void clearAll() {
        UrlConfig.getInstance().clearAllSetting();
    }

    public static void setUrl(String key, String val) {
        UrlConfig.getInstance().setUrlString(key, val);
    }

    private static synchronized UrlConfig getInstance() {
        if(instance == null) {
            instance = new UrlConfig();
        }
        return instance;
    }

    private String getUrlString(String key) {
        return mUrlMap.get(key);
    }

    private void setUrlString(String key, String val) {
        if (key == null) {
            return;
        }
        mUrlMap.put(key, val);
    }

    private void clearAllSetting() {
        mUrlMap.clear();
    }

}
