/*
 * Takes the pending UpdateBean from UpdateService and shows a confirm dialog that cannot be
 * cancelled; declining closes the page. Confirming either hands the url to a browser, or downloads
 * update.apk into the app's external files folder once write-storage permission is held or
 * granted. During the download a progress notification is shown if the bean asks for one. On
 * success the page clears the progress and opens the system installer through the FileProvider.
 * The finish and fail steps run on the UI thread before the page closes.
 */
package cn.cw.app.update;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import cn.cw.app.constant.DownCallback;
import cn.cw.app.constant.RequestCode;
import cn.cw.app.service.HttpRequest;
import cn.cw.app.utils.K2Log;
import cn.cw.app.utils.Util;

import java.io.File;

/**
 * 升级页面：确认后下载新版本安装包并安装，或交给浏览器下载
 */
public class UpdateAppActivity extends Activity {
    private static final String TAG = "UpdateAppActivity";
    private UpdateBean bean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bean = UpdateService.instance().getUpdateBean();
        // Only pos 1 leads to confirm(); any other position finishes the activity.
        ConfirmDialog dialog = new ConfirmDialog(this, pos -> {
            if (pos == 1) {
                confirm();
            } else {
                finish();
            }
        });
        dialog.setContent("发现新版本 " + bean.getServerName() + "\n" + bean.getContent());
        // Back and outside taps cannot dismiss the dialog, so the page is never left open with no
        // dialog and no way forward.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void confirm() {
        if (bean.getDownBy() == UpdateService.DOWNLOAD_BY_BROWSER) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(bean.getUrl())));
            finish();
        } else if (Util.noGrant(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The answer arrives in onRequestPermissionsResult under WRITE_FOR_UPDATE, which then
            // downloads or finishes.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RequestCode.WRITE_FOR_UPDATE);
        } else {
            download();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == RequestCode.WRITE_FOR_UPDATE) {
            // grantAll treats an empty result, as when the request is dismissed, as a refusal, so
            // the page closes.
            if (Util.grantAll(grantResults)) {
                download();
            } else {
                finish();
            }
        }
    }

    private void download() {
        File apk = new File(getExternalFilesDir(null), "update.apk");
        String title = "正在下载 " + bean.getServerName();
        HttpRequest.download(bean.getUrl(), apk.getAbsolutePath(), new DownCallback() {
            @Override
            public void onProgress(long total, long current) {
                if (bean.isShowNotification() && total > 0) {
                    // Multiplying before dividing keeps integer precision; for example 5,000,000
                    // of 20,000,000 bytes gives 500,000,000 / 20,000,000 = 25. The total > 0 check
                    // skips unknown lengths and avoids dividing by zero.
                    int percent = (int) (current * 100 / total);
                    NotificationUtils.showProgressNotification(UpdateAppActivity.this, percent, title, percent + "%");
                }
            }

            @Override
            public void onFinish(String path) {
                runOnUiThread(() -> {
                    cancelProgress();
                    install(new File(path));
                    finish();
                });
            }

            @Override
            public void onFail(String msg) {
                K2Log.e(TAG, "下载安装包失败：" + msg);
                runOnUiThread(() -> {
                    cancelProgress();
                    Toast.makeText(UpdateAppActivity.this, "下载失败：" + msg, Toast.LENGTH_SHORT).show();
                    finish();
                });
            }
        });
    }

    private void cancelProgress() {
        if (NotificationUtils.DOWN_ID != null) {
            NotificationUtils.cancelNotification(this, NotificationUtils.DOWN_ID);
        }
    }

    private void install(File apk) {
        // The authority must match the FileProvider declared for this app, or getUriForFile
        // throws.
        Uri uri = FileProvider.getUriForFile(getApplicationContext(), "cn.cw.app.fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // READ_URI_PERMISSION lets the installer open the content uri for this start.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
