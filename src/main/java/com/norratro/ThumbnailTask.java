/*
 * Downloads one image on a background thread and reports the decoded Bitmap, the result code and
 * the source URL to a listener. It reports through a Handler bound to the thread that built the
 * task. The varargs array holds an operation selector, where only 0 does anything, then the
 * listener and then the image URL. fetchThumbnail checks the URL and connectivity, opens an
 * HttpURLConnection and decodes its stream through FullSkipInputStream. It posts a result once on
 * each of its paths.
 */
package com.norratro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.NetworkUtil;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ThumbnailTask extends Thread
{

    /** result */
    private int      resultCode             = 0;

    /** Object[] */
    private Object[] args;

    /**
     * Taken from args[1] in run and called on the handler thread.
     */
    private GgeeGetThumbnailImageListener callback;
    private Bitmap                        thumbnail;
    /**
     * Kept as a field so the callback can say which image a result belongs to.
     */
    private String                        imageUrl;

    /**
     * Looked up in run before dispatch, so fetchThumbnail can test connectivity.
     */
    private ConnectivityManager connectivityManager;

    /** handler */
    private Handler handler = new Handler();

    /**
     * @param object Object[]
     */
    public ThumbnailTask(Object ... object)
    {
        args = object;
    }

    @Override
    public void run()
    {
        super.run();
        Integer methodType = (Integer) args[0];// method取得
        callback = (GgeeGetThumbnailImageListener) args[1];// 処理を終えた後通知するlistener取得
        // network状態取得用
        connectivityManager = (ConnectivityManager) PurchaseBridge.getInstance().getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        switch (methodType) {
        // 0 is the only handled selector; other values end the thread without a callback.
        case 0:
            fetchThumbnail();
            break;
        default:
            break;
        }
    }

    /**
     * thumbnail取得
     */
    private void fetchThumbnail()
    {
        // 引数で何を取得するのか判定
        imageUrl = (String) args[2];
        // 取得対象のUrlが無い場合
        if (imageUrl == null) {
            // A null URL fails before any network check, and the callback still receives a null
            // imageUrl.
            resultCode = GgeeSdk.RESULT_ERROR_BAD_ARGUMENT;
            notifyThumbnailResult();
            return;
        }

        // ネットワーク接続できるか実態を確認
        if (!NetworkUtil.isConnected(connectivityManager)) {
            RuntimeLog.v("getThumbnail network connect error");
            resultCode = GgeeSdk.RESULT_ERROR_NETWORK;
            notifyThumbnailResult();
            return;
        }

        InputStream is;
        HttpURLConnection conn = null;
        try {
            // A malformed URL throws MalformedURLException, which is an IOException and so is
            // reported as RESULT_ERROR_NETWORK.
            URL url = new URL(imageUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.connect();
            is = new FullSkipInputStream(conn.getInputStream());
            // decodeStream returns null for data it cannot decode, which leaves resultCode at 0
            // with a null Bitmap.
            thumbnail = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            RuntimeLog.e("Exception :: " + e.toString());
            resultCode = GgeeSdk.RESULT_ERROR_NETWORK;
        } catch (Exception e) {
            RuntimeLog.e("Exception :: " + e.toString());
            resultCode = GgeeSdk.RESULT_ERROR_UNKNOWN;
        } finally {
            // Runs whether or not decoding succeeded.
            if (conn != null) {
                // disconnect also closes the stream read above
                conn.disconnect();
            }
        }
        notifyThumbnailResult();
    }

    /**
     * Makes skip keep going until n bytes are skipped or the stream ends, because a single skip on
     * the wrapped stream may move fewer bytes, or none.
     */
    static class FullSkipInputStream extends FilterInputStream {
        public FullSkipInputStream(InputStream in) {
            super(in);
        }

        @Override
        public long skip(long n) throws IOException {
            long skipped = 0;
            while (skipped < n) {
                // Asks only for the remainder, e.g. with n = 100 and 60 already skipped, it
                // requests 40.
                long skip = in.skip(n - skipped);
                // A 0 from the wrapped skip can mean a stall or end of stream, so one byte is read
                // to tell them apart: a byte counts as 1 skipped, and -1 stops the loop with the
                // total so far.
                if (skip == 0) {
                    if (read() >= 0) {
                        skip = 1;
                    } else {
                        break; // reached EOF
                    }
                }
                skipped += skip;
            }
            return skipped;
        }
    }

    /**
     * 結果をlistenerに通知
     */
    private void notifyThumbnailResult()
    {
        RuntimeLog.d("onResultForGetThumbnail result:" + resultCode);
        handler.post(new Runnable() {

            public void run()
            {
                // thumbnail, resultCode and imageUrl are read when the Runnable runs, after
                // fetchThumbnail has finished.
                callback.onResult(resultCode, thumbnail, imageUrl);
            }
        });
    }

}
