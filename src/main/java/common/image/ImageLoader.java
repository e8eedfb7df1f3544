/*
 * Fetches a bitmap for a URL from the disk cache or the network and delivers it to each waiting
 * listener that is still reachable. The first request for a URL registers a pending listener list
 * under the lock and starts the load; later requests made while it is pending only join that list.
 * Disk loads run on an image thread pool and post the result to the main handler; network loads go
 * through Volley. callBackListener then notifies the waiters and removes the pending entry, so the
 * next request loads again.
 */
package common.image;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.net.HttpRequestSender;

import common.utils.DebugLog;
import common.utils.TaskWrapper;
import common.utils.ThreadPoolFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 根据缓存和网络请求获取图片
 */
public class ImageLoader {

    private static ImageLoader mInstance = new ImageLoader();

    private HashMap<String, ArrayList<WeakReference<LoaderListener<Bitmap>>>> mListenerFilterMap = null;
    private Object lock;

    private ImageLoader() {
        this.mListenerFilterMap = new HashMap<String, ArrayList<WeakReference<LoaderListener<Bitmap>>>>();
        lock = new Object();
    }

    public static ImageLoader getInstance() {
        return mInstance;
    }

    public void load(final String url, LoaderListener<Bitmap> listener) {
        // Only URLs beginning with "http:" are loaded; an https URL or an empty one is ignored
        // without calling the listener.
        if (TextUtils.isEmpty(url) || !url.startsWith("http:"))
            return;
        DebugLog.v("api", "load url:" + url);
        if (TextUtils.isEmpty(url))
            return;

        synchronized (lock) {
            boolean isUnderload = mListenerFilterMap.containsKey(url);

            if (isUnderload) {

                ArrayList<WeakReference<LoaderListener<Bitmap>>> filterListenerList = mListenerFilterMap
                        .get(url);
                if (filterListenerList == null) {
                    filterListenerList = new ArrayList<WeakReference<LoaderListener<Bitmap>>>();
                }
                // Listeners are held weakly, so a listener that nothing else references may be
                // collected and skipped.
                filterListenerList.add(new WeakReference<LoaderListener<Bitmap>>(
                        listener));
                return;
            } else {
                ArrayList<WeakReference<LoaderListener<Bitmap>>> filterListenerList = new ArrayList<WeakReference<LoaderListener<Bitmap>>>();
                filterListenerList
                        .add(new WeakReference<LoaderListener<Bitmap>>(listener));
                mListenerFilterMap.put(url, filterListenerList);
            }

        }

        // Existence is checked outside the lock; a non-empty cached file selects the local path.
        boolean isLocalExist = ImageCache.getInstance().isResourceExist(url);
        if (isLocalExist) {
            TaskWrapper task = new TaskWrapper(new Runnable() {

                @Override
                public void run() {
                    final Bitmap result = ImageCache.getInstance().getBitmap(
                            url);
                    // Posting to the main handler delivers results on the main thread, as Volley's
                    // callbacks are; a null from a failed disk read is still delivered.
                    MainApplication.mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            callBackListener(url, result);

                        }
                    });

                }
            });
            ThreadPoolFactory.getInstance().obtainThreadPool(
                    ThreadPoolFactory.THREAD_POOL_TYPE.IMAGE_LOAD_FROM_LOCAL).execute(task);
        } else {
            Response.Listener<Bitmap> successListener = new Response.Listener<Bitmap>() {

                @Override
                public void onResponse(Bitmap response) {
                    // Lookup uses the requested url, the key of the pending entry.
                    callBackListener(url, response);

                }

            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // The failing URL is the requested one, the key of the pending entry.
                    callBackListener(url, null);

                }

            };

            // Zero max width and height ask Volley for no resizing; RGB_565 stores two bytes per
            // pixel.
            ImageRequest request = new ImageRequest(url, successListener, 0, 0,
                    Bitmap.Config.RGB_565, errorListener);

            HttpRequestSender.getInstance().downloadFile(request);

        }

    }

    private void callBackListener(String url, Bitmap result) {

        synchronized (lock) {

            ArrayList<WeakReference<LoaderListener<Bitmap>>> ListenerList = mListenerFilterMap
                    .get(url);
            // Every waiter receives the same bitmap, or null on error, before the list is cleared.
            for (WeakReference<LoaderListener<Bitmap>> loaderListener : ListenerList) {
                if (loaderListener.get() != null) {
                    loaderListener.get().response(result, url);
                }
            }
            ListenerList.clear();
            // Removing the entry lets a later load for this URL start a fresh fetch instead of
            // joining a finished one.
            this.mListenerFilterMap.remove(url);
        }

    }

}
