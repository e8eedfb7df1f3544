/*
 * Holds one shared set of four Volley queues, so API calls, downloads, uploads and reports are
 * queued apart. The instance is built in a static initializer when the class is first used, so
 * MainApplication.getContext() must already return a context by then.
 */
package com.mivabex.tang.net;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.mivabex.tang.MainApplication;

import common.utils.DebugLog;

public class HttpRequestSender<T> {

    /**
     * Declared raw, so getInstance's result accepts any Request without a type argument.
     */
    private static HttpRequestSender mInstance;
    private RequestQueue mQueue;
    private RequestQueue mDownloadQueue;
    private RequestQueue mUploadQueue;
    private RequestQueue mReportQueue;

    static {
        mInstance = new HttpRequestSender();
    }

    private HttpRequestSender() {
        mQueue = Volley.newRequestQueue(MainApplication.getContext(), 2);
        mDownloadQueue = Volley.newRequestQueue(MainApplication.getContext(), 2);
        mUploadQueue = Volley.newRequestQueue(MainApplication.getContext(), 2);
        mReportQueue = Volley.newRequestQueue(MainApplication.getContext(), 1);
    }

    public static HttpRequestSender getInstance() {
        return mInstance;
    }

    /**
     * The only method that logs; it writes the caller's thread id before queueing the request.
     */
    public void send(Request<T> request) {
        DebugLog.v("api2", "=====send=====" + Thread.currentThread().getId());
        mQueue.add(request);
    }

    public void downloadFile(Request<T> request) {
        mDownloadQueue.add(request);
    }

    public void uploadFile(Request<T> request) {
        mUploadQueue.add(request);
    }

    public void report(Request<T> request) {
        mReportQueue.add(request);
    }

}
