/*
 * Handles DownloadManager's download-complete broadcast. Only the download whose id matches the
 * one ADConfig stored is considered; its file is resolved to a URI, and the system package
 * installer is opened on it. Any failure along the way is only logged.
 */
package com.cysarel;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.cysarel.utils.ADConfig;

import java.io.File;

/**
 * 用于接受 DownloadManager 下载完成的事件，安装 apk
 */
public class PlayableReceiver extends BroadcastReceiver {
    private static final String TAG = "PlayableReceiver";

    public PlayableReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TextUtils.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE, intent.getAction())) {
            receivedDownloadComplete(context, intent);
        }
    }

    private void receivedDownloadComplete(Context context, Intent intent) {
        try {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Completions of other downloads also arrive here, so every id except the stored one
            // is ignored.
            if (downloadId != ADConfig.getInstance(context).getDownloadId()) {
                // ignore
                Log.d(TAG, "receivedDownloadComplete: ignore");
                return;
            }


            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager == null) {
                Log.e(TAG, "receivedDownloadComplete: download manage is null");
                return;
            }

            Uri downloadUri;
            // On API levels above M (24 and later), file URIs may not be passed to another app, so
            // the content URI from DownloadManager is used; older releases query the local file
            // path instead.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                downloadUri = downloadManager.getUriForDownloadedFile(downloadId);
            } else {
                File downloadFile = getDownloadFile(downloadManager, downloadId);
                if (downloadFile == null) {
                    Log.d(TAG, "downloaded apk file not found");
                    return;
                } else {
                    downloadUri = Uri.fromFile(downloadFile);
                }
            }

            Intent install = new Intent(Intent.ACTION_VIEW);
            // Starting an activity from a receiver's context requires FLAG_ACTIVITY_NEW_TASK.
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Lets the installer read the content URI handed over on newer releases.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setDataAndType(downloadUri, "application/vnd.android.package-archive");
            context.startActivity(install);
        } catch (Throwable ignore) {
            // ignore
            Log.d(TAG, "receivedDownloadComplete: error");
        }
    }

    /**
     * Returns null when no row matches the id, the download did not succeed, or the recorded file
     * no longer exists.
     */
    private File getDownloadFile(DownloadManager downloadManager, long downloadApkId) {
        File result = null;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadApkId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToNext()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                String intentPath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                result = new File(intentPath);
                if (!result.exists()) {
                    result = null;
                }
            }
        }
        // Reached on every path after the single-row check, so the cursor is closed whether or not
        // a file was found.
        cursor.close();
        return result;
    }
}
