/*
 * Each getter reads UrlConfig at call time, so a later setUrl or clearAll applies to the next
 * request. The keys here must match the ones Unity passes to setUrl.
 */
package jp.valdefen.tennis;

import jp.valdefen.config.UrlConfig;

/**
 * 課金サーバーのURL。Unity側がUrlConfig.setUrlで以下のキーに設定する
 */
public class NetworkHelper {
    public static final String KEY_DEPOSIT_WITH_ACK = "depositWithAck";
    public static final String KEY_PROMOTION = "promotion";
    public static final String KEY_POINT = "point";

    public static String getUrlForDepositWithAck() {
        return UrlConfig.getUrl(KEY_DEPOSIT_WITH_ACK);
    }

    public static String getUrlForPromotion() {
        return UrlConfig.getUrl(KEY_PROMOTION);
    }

    public static String getUrlForPoint() {
        return UrlConfig.getUrl(KEY_POINT);
    }
}
