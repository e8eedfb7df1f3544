/*
 * A one-shot BroadcastReceiver tied to one download file name. On the download-complete action it
 * looks for the file in the public Downloads folder. If the file is there, it starts the package
 * installer on it. It always unregisters afterwards through MainApplication.
 */
package com.mivabex.tang.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.mivabex.tang.MainApplication;

import java.io.File;

/**
 * Registered by MainApplication.registerDownloadReceiver for DownloadManager's completion
 * broadcast of the APK that DownloadTrigger saves as Downloads/<downloadKey>. On completion it
 * opens that file with the package installer and unregisters itself.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {

    /**
     * The context given at construction is the one used to start the installer. The context passed
     * to onReceive is not used.
     */
    private Context context;

    /**
     * The file name inside the public Downloads folder.
     */
    private String downloadKey;

    public DownloadCompleteReceiver(Context context, String downloadKey) {
        this.context = context;
        this.downloadKey = downloadKey;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored and leave the receiver registered.
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            return;
        }
        // A failed download leaves no file behind, so there is nothing to install then.
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), downloadKey);
        if (apk.exists()) {
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
            // Started from the application context, which has no task of its own.
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(install);
        }
        // Runs whether or not the file was found, so the receiver handles only the first
        // completion broadcast.
        MainApplication.getContext().unRegisterDownloadReceiver();
    }
}
