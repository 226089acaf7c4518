/*
 * Receives exactly one of the two callbacks for each HttpPostAsyncTask run.
 */
package jp.valdefen.network;

/**
 * HttpPostAsyncTaskの結果。どちらもメインスレッドで呼ばれる
 */
public interface HttpRequestListener {
    void onReceiveResponse(String response);

    void onReceiveError(Exception e);
}
