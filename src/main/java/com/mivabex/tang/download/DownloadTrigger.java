/*
 * Starts a system download of a URL into the public Downloads directory, or falls back to opening
 * it with another app. It then toasts a hint for whichever path was taken, and the static
 * openedInBrowser flag carries that outcome into the finally block.
 */
package com.mivabex.tang.download;

import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.mivabex.tang.MainApplication;

import common.utils.ToastUtil;

/**
 * 下载触发器
 */
public class DownloadTrigger {
    static boolean openedInBrowser = false;

    /**
     * Enqueues a system download into the public Downloads folder. If building or enqueuing the
     * request throws, the URL is opened with an ACTION_VIEW intent instead. The finally block then
     * shows a toast chosen by openedInBrowser.
     */
    public static void download(String _title, String _description,
                                String _url, String _file_name) {
        // This is fetched outside the try blocks, so a failure here skips both the fallback and
        // the toast.
        DownloadManager downloadManager = (DownloadManager) MainApplication
                .getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        try {
            try {
                DownloadManager.Request request = new Request(
                        Uri.parse(_url));
                if (!TextUtils.isEmpty(_title)) {
                    request.setTitle(_title);
                }
                if (!TextUtils.isEmpty(_description)) {
                    request.setDescription(_description);
                }
                request.setAllowedNetworkTypes(Request.NETWORK_MOBILE | Request.NETWORK_WIFI);
                // _file_name becomes the saved file's name under the public Downloads directory.
                request.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS, _file_name);
                downloadManager.enqueue(request);
                openedInBrowser = false;
            } catch (Exception e) {
                MainApplication.apkDownloadCompleteReceiver = null;
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // The flag is required because the activity is started from the application
                // context, not from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri content_url = Uri.parse(_url);
                intent.setData(content_url);
                // If this call throws, the flag keeps its earlier value, the finally block toasts
                // from that value, and the exception propagates.
                MainApplication.getContext().startActivity(intent);
                openedInBrowser = true;
            }
        } finally {
            // openedInBrowser was set by whichever branch ran just above.
            if (!openedInBrowser) {
                // Tells the user to follow the progress in the notification bar.
                ToastUtil.showToast("请到通知栏查看更新进度", Toast.LENGTH_SHORT);
            } else {
                // Asks the user to pick a browser other than the system one.
                ToastUtil.showToast("请选择非系统浏览器",
                        Toast.LENGTH_SHORT);
            }
        }

    }

}
