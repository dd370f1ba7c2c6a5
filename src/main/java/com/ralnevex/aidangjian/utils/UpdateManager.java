/*
 * Asks the user whether to update, downloads the APK and opens it in the system installer.
 * Confirming checkUpdate's dialog starts downloadApk, whose OkHttp callback runs on a worker
 * thread, saves the body in the app's files folder and passes the file, or null on any failure, to
 * onDownloaded. onDownloaded shows a toast or starts the install on the main thread. The setters
 * must run before the download, since the name and package are read only then.
 */
package com.ralnevex.aidangjian.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

public class UpdateManager {

    private Context mContext;
    private String serverUrl;
    private String apkFileName;
    private String packageName;
    /**
     * Bound to the main looper so that work posted from OkHttp's callback thread can show toasts
     * and start activities.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public UpdateManager(Context context) {
        this.mContext = context;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setApkFileName(String apkFileName) {
        this.apkFileName = apkFileName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * This context only builds the dialog; the download, the toast and the install all use the one
     * given to the constructor.
     */
    public void checkUpdate(Context context, final String url) {
        new AlertDialog.Builder(context)
                .setMessage("发现新版本，是否下载更新？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        downloadApk(url);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void downloadApk(String url) {
        // The name is apkFileName with apk appended directly, so the set name carries its own dot:
        // android.idangjian. gives android.idangjian.apk.
        final File apkFile = new File(mContext.getFilesDir(), apkFileName + "apk");
        new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onDownloaded(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx answer, such as a 404 for a missing file, is closed and reported the
                // same way as a network failure.
                if (!response.isSuccessful()) {
                    response.close();
                    onDownloaded(null);
                    return;
                }
                BufferedSink sink = Okio.buffer(Okio.sink(apkFile));
                sink.writeAll(response.body().source());
                sink.close();
                onDownloaded(apkFile);
            }
        });
    }

    private void onDownloaded(final File apkFile) {
        mHandler.post(new Runnable() {
            public void run() {
                if (apkFile == null) {
                    Toast.makeText(mContext, "下载新版本失败!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The authority must match a FileProvider the app declares, or getUriForFile
                // throws; the read-grant flag lets the installer open the content URI.
                Uri uri = FileProvider.getUriForFile(mContext, packageName + ".fileprovider", apkFile);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mContext.startActivity(intent);
            }
        });
    }
}
