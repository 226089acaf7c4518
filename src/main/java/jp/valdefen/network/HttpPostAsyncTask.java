/*
 * Sends the map as a UTF-8 form-encoded POST on AsyncTask's background thread and hands the result
 * back on the main thread. doInBackground builds the body, writes it, reads the whole response as
 * UTF-8 text and returns it. Any exception on the way, a null URL included, is kept in mError, and
 * the task then returns null. onPostExecute calls exactly one listener method, so setListener must
 * be called before execute. The one connection a run opens is always disconnected in finally.
 */
package jp.valdefen.network;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * paramsをフォーム形式でPOSTする。通信はバックグラウンドで行い、
 * レスポンスボディか例外(URL未設定を含む)をメインスレッドでリスナーに渡す
 */
public class HttpPostAsyncTask extends AsyncTask<Void, Void, String> {

    private static final int TIMEOUT_MS = 15000;

    private final String mUrl;
    private final Map<String, String> mParams;
    private HttpRequestListener mListener;
    private Exception mError;

    public HttpPostAsyncTask(Activity activity, String url, Map<String, String> params) {
        mUrl = url;
        mParams = params;
    }

    public void setListener(HttpRequestListener listener) {
        mListener = listener;
    }

    @Override
    protected String doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            // Pairs are joined with '&' in the map's own iteration order. An empty map gives an
            // empty body, which is still posted.
            for (Map.Entry<String, String> param : mParams.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                // Key and value are both percent-encoded, so a value such as "a b&c" becomes
                // "a+b%26c" and cannot split the pair. A null key or value throws here, and that
                // exception ends up in mError.
                body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // getOutputStream throws unless output is enabled first.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The stream is closed before reading so the whole body has been sent before the
            // response is requested.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            // getInputStream throws for HTTP statuses of 400 and above, so such a reply reaches
            // the listener as an error rather than as a body.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Reads in 4096-byte chunks until read returns -1, and keeps only the n bytes
                // actually read each time.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    response.write(buffer, 0, n);
                }
            }
            // Decoding waits until the whole body is in, so a multi-byte UTF-8 character split
            // across two chunks still decodes correctly.
            return response.toString("UTF-8");
        } catch (Exception e) {
            // mError is written on the background thread and read in onPostExecute, which
            // AsyncTask runs only after this method has returned.
            mError = e;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String response) {
        // The branch depends only on mError, so a successful empty body still goes to
        // onReceiveResponse as "".
        if (mError != null) {
            mListener.onReceiveError(mError);
        } else {
            mListener.onReceiveResponse(response);
        }
    }
}
