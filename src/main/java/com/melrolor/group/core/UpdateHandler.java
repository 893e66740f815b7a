/*
 * Turns an update-check result into UI. handleUpdate shows a dialog built from the version,
 * update_content and force_update fields. download fetches the package into the update cache
 * directory with a progress dialog. install hands the file to the system installer through a
 * FileProvider URI. The task is kept in a field so the Cancel button can reach it, and each new
 * download replaces it. For a forced update, neither dialog can be closed, and a failed download
 * shows the prompt again.
 */
package com.melrolor.group.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.melrolor.sdk.api.network.download.DownloadListener;
import com.melrolor.sdk.api.network.download.DownloadTask;
import com.melrolor.sdk.api.ui.adapter.DownloadModel;
import com.melrolor.sdk.api.util.CacheDirs;
import com.melrolor.sdk.api.util.CacheKeys;

import java.io.File;

import org.json.JSONObject;

/**
 * 处理版本更新检查的结果：提示新版本（强制更新不能关闭），下载安装包到缓存目录并请求安装。
 * 下载地址为空时不提示。
 */
public class UpdateHandler {

    private DownloadTask task;

    public void handleUpdate(Activity activity, final JSONObject result) {
        // Falls back to the page last passed to AppHolder.attach when the caller gives none.
        final Activity page = activity != null ? activity : AppHolder.getInstance.getActivity();
        final String url = result.optString("download_url");
        if (CacheKeys.isFinishing(page) || TextUtils.isEmpty(url)) {
            return;
        }
        // Only the exact string "1" forces the update. A missing field or any other value makes it
        // optional, with a "later" button.
        final boolean force = "1".equals(result.optString("force_update"));
        AlertDialog.Builder builder = new AlertDialog.Builder(page)
                .setTitle("发现新版本 " + result.optString("version"))
                .setMessage(result.optString("update_content"))
                .setCancelable(!force)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes the original result along, so a failed forced download can show
                        // this same prompt again.
                        download(page, result, url, force);
                    }
                });
        if (!force) {
            builder.setNegativeButton("以后再说", null);
        }
        builder.show();
    }

    /**
     * 分段下载安装包，显示进度；非强制更新可取消，分段记录保留以便下次续传
     */
    private void download(final Activity activity, final JSONObject result, final String url,
                          final boolean force) {
        final Context context = activity.getApplicationContext();
        File apk = new File(CacheDirs.getDir(context, "update"), CacheKeys.toKey(url) + ".apk");
        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setTitle("正在下载新版本");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        // Back and outside touches do not close it. Before completion, the only way out is the
        // Cancel button, which is added only for optional updates.
        progress.setCancelable(false);
        if (!force) {
            progress.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clicking a dialog button dismisses the dialog by default, so this
                            // handler only needs to stop the task.
                            task.cancel();
                        }
                    });
        }
        progress.show();
        task = new DownloadTask(new DownloadModel(url, apk.getPath()), new DownloadListener() {
            @Override
            public void onProgress(long downloadedBytes, long totalBytes) {
                // Integer percentage: 3 MB of 12 MB gives 300000000/12000000 = 25. A total of 0 or
                // less shows 0. The product is computed in long, so large files do not overflow
                // before the division.
                progress.setProgress(totalBytes > 0 ? (int) (downloadedBytes * 100 / totalBytes) : 0);
            }

            @Override
            public void onComplete(File file) {
                progress.dismiss();
                // Removes the URL's stored download records now that the file is complete.
                CacheDirs.deleteEntities(url);
                install(context, file);
            }

            @Override
            public void onError(String message) {
                progress.dismiss();
                Toast.makeText(context, "下载失败，请稍后重试", Toast.LENGTH_LONG).show();
                // Only a forced update reopens the prompt; an optional one just shows the toast.
                if (force) {
                    handleUpdate(activity, result);
                }
            }
        });
        // Started after the progress dialog is shown, so progress callbacks update a visible
        // dialog.
        task.start();
    }

    /**
     * 请求系统安装下载好的安装包
     */
    private void install(Context context, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority is the package name plus ".fileprovider". A provider with that authority
        // must be declared in the host manifest, with paths covering the update cache directory.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is required because an application context starts the activity. The read grant
        // lets the installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // If no app can handle the package type, a toast is shown instead of the exception
            // propagating.
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "无法打开安装包", Toast.LENGTH_LONG).show();
        }
    }
}
