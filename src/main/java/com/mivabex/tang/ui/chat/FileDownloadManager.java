/*
 * Downloads audio files by url, keeps at most one download per url in flight, and reports each
 * result both to the database message thread and to registered listeners. load posts a downloading
 * update, records the url in a set under the lock, and hands a FileRequest to the shared sender.
 * The success and error listeners both lead into callBackListener, which posts success or failure,
 * drops the url from the set and notifies every listener still reachable. Listeners are held only
 * through weak references, and getInstance makes sure the audio directory exists.
 */
package com.mivabex.tang.ui.chat;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.FileRequest;
import com.mivabex.tang.AppEnv;
import com.mivabex.tang.data.DbOpHandlerThread;
import com.mivabex.tang.data.DbOpParam;
import com.mivabex.tang.data.DbOpType;
import com.mivabex.tang.net.HttpRequestSender;

import common.image.LoaderListener;
import common.utils.DebugLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileDownloadManager {
	public static String TAG = "download";
	/**
	 * Urls whose download is in flight, guarded by lock; load adds a url and callBackListener
	 * removes it, so a second load of the same url returns before any request is sent.
	 */
	private  Set<String> mDownloadFilter = new HashSet<String>();
	/**
	 * Created eagerly when the class loads; the constructor is private, so getInstance is the only
	 * way in.
	 */
	private static FileDownloadManager mInstance = new FileDownloadManager();
	/**
	 * Weak references do not keep a listener alive; entries cleared by the garbage collector are
	 * skipped when iterating but stay in the list.
	 */
	private List<WeakReference<LoaderListener<String>>> downloadCallbacks = new ArrayList<WeakReference<LoaderListener<String>>>();
	private Object lock = new Object();
	public void registerCallback(LoaderListener<String> callback){
		WeakReference<LoaderListener<String>> cb = new WeakReference<LoaderListener<String>>(callback);
		downloadCallbacks.add(cb);
	}

	/**
	 * Removes only the first entry that refers to this exact listener object, compared by
	 * identity; the break right after remove keeps the loop from indexing past the shortened list.
	 */
	public void  unRegisterCallback(LoaderListener<String> callback){
		int size = downloadCallbacks.size();
		for (int i = 0; i < size; i++){
			LoaderListener<String> item = downloadCallbacks.get(i).get();
			if (item == null){
				continue;
			}
			if (item == callback){
				downloadCallbacks.remove(i);
				break;
			}
		}
	}

	private FileDownloadManager(){}
	/**
	 * Creates the audio directory on every call when it is missing, so paths from isAudioExists
	 * and getAudioPath point into an existing folder.
	 */
	public static FileDownloadManager getInstance(){
		File file = new File(AppEnv.ADUIO_PATH);
		if(!file.exists()){
			file.mkdirs();
		}
		return mInstance;
	}

	// cached audio files are named by the hash of their url
	public boolean isAudioExists(String url){
		File file = new File(AppEnv.ADUIO_PATH + "/" + String.valueOf(url.hashCode()));
		return file.exists();
	}


	/**
	 * Builds the same path isAudioExists checks, so a url counts as cached exactly when a file
	 * sits at this path.
	 */
	public String getAudioPath(String url){
		return AppEnv.ADUIO_PATH + "/" + String.valueOf(url.hashCode());
	}

	/**
	 * Accepts only non-empty urls starting with "http:"; anything else, including urls starting
	 * with "https:", returns without posting an update or downloading.
	 */
	public void load(final String url){
		if (TextUtils.isEmpty(url) || !url.startsWith("http:") ){
			return;
		}
		DebugLog.v(TAG, "FileDownloadManager load url:" + url);
		if (!TextUtils.isEmpty(url)){
			// This is posted before the duplicate check, so every accepted call sends
			// UPDATE_DOWNLOADING_AUDIO, even when the url is already downloading.
			DbOpHandlerThread.getInstance().sendMessage(DbOpHandlerThread.getInstance().
					ObtainMessage(DbOpType.UPDATE_DOWNLOADING_AUDIO, new DbOpParam(null, url)));
			synchronized (lock){
				if (mDownloadFilter.contains(url)){
					return ;
				}
				mDownloadFilter.add(url);
			}

			DebugLog.v(TAG, "FileDownloadManager accept load url:" + url);

			// Both listeners lead to callBackListener; the error path passes null, which
			// callBackListener treats as a failure.
			Response.Listener<String> successListener = new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					callBackListener(url, response);
				}
			};
			Response.ErrorListener errorListener = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					callBackListener(url, null);
				}
			};
			FileRequest request = new FileRequest(url, successListener, errorListener);
			HttpRequestSender.getInstance().downloadFile(request);
		}
	}

	/**
	 * A null or empty result counts as failure (UPDATE_DOWNLOAD_AUDIO_FAIL); anything else posts
	 * UPDATE_DOWNLOAD_AUDIO_SUCCESS. Listeners always get the url, and get a null result on error.
	 */
	private void callBackListener(String url, String result){
		// Logs the hash of the result, or 0 when the result is null.
		DebugLog.v(TAG, "FileDownloadManager result load url:" + url + " file name:" + String.valueOf(result == null ? 0: result.hashCode()));
		if (TextUtils.isEmpty(result)){
			DbOpHandlerThread.getInstance().sendMessage(DbOpHandlerThread.getInstance().
					ObtainMessage(DbOpType.UPDATE_DOWNLOAD_AUDIO_FAIL, new DbOpParam(null, url)));
		} else {
			DbOpHandlerThread.getInstance().sendMessage(DbOpHandlerThread.getInstance().
					ObtainMessage(DbOpType.UPDATE_DOWNLOAD_AUDIO_SUCCESS, new DbOpParam(null, url)));
		}
		// The url leaves the filter before listeners run, and they run while lock is held; because
		// Java locks are reentrant, a listener that calls load for the same url starts a fresh
		// download.
		synchronized (lock){
			mDownloadFilter.remove(url);
			int size = downloadCallbacks.size();
			for (int i = 0; i < size; i++){
				LoaderListener<String> callback = downloadCallbacks.get(i).get();
				if (callback == null){
					continue;
				}
				callback.response(result, url);
			}
		}
	}
}
