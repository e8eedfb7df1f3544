/*
 * Downloads a URL with GET and turns the reply body into a file on disk, so the listener gets a
 * local path instead of bytes. Volley calls parseNetworkResponse on its network thread, and that
 * is where the file is written. deliverResponse then hands the path to the listener on the
 * delivery thread. Write or rename failures go back through the error listener as a VolleyError.
 */
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mivabex.tang.ui.chat.FileDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * GETs a file and saves the body in the audio folder under the name FileDownloadManager gives the
 * url (AppEnv.ADUIO_PATH/&lt;url.hashCode()&gt;). The listener gets the saved file's path. The
 * body is written to a temporary file first, so a failed write never leaves a partial file under
 * the final name. The file itself is the cache, so Volley's cache is not used.
 */
public class FileRequest extends Request<String> {

	private final Response.Listener<String> mListener;

	public FileRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		mListener = listener;
		// With caching off, the next request for the same url fetches the body again.
		setShouldCache(false);
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		// The file is named from getOriginUrl, the url the request was built with, so a redirect
		// does not change the name.
		String path = FileDownloadManager.getInstance().getAudioPath(getOriginUrl());
		File file = new File(path);
		File temp = new File(path + ".tmp");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(temp);
			fos.write(response.data);
			fos.flush();
			fos.close();
			// Once the stream is closed, clearing fos stops the finally block from closing it
			// again.
			fos = null;
			if (file.exists()) {
				// The old file is deleted first because File.renameTo may fail when the target
				// already exists.
				file.delete();
			}
			if (!temp.renameTo(file)) {
				temp.delete();
				return Response.error(new VolleyError("cannot save " + path));
			}
		} catch (IOException e) {
			temp.delete();
			return Response.error(new VolleyError(e));
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The cache entry is attached but never used, since caching is off.
		return Response.success(path, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(String response) {
		mListener.onResponse(response);
	}
}
