/*
 * An id outside this list, such as coin_9999, gets no SkuDetails and cannot be bought.
 */
package jp.valdefen.tennis;

public class AppConsts {
    /**
     * 課金アイテムの商品ID。起動時にこのSkuDetailsを取得する
     */
    public static final String[] itemCodeId = {
            "coin_100",
            "coin_500",
            "coin_1200",
    };
}
