/*
 * Chooses where a device's web view comes from and opens it in WebActivity, with the device id
 * added as an id query parameter. It tries, in order, a page bundled in assets, an index.html
 * already unpacked under the app's files directory, and finally a zip downloaded from the server,
 * unpacked into that directory. Download progress and completion are reported to the current page
 * through sendToView. The four constructor values are fixed for the life of the service and decide
 * both the page name and the folder.
 */
package cn.cw.app.service;

import android.content.Intent;
import android.widget.Toast;

import cn.cw.app.BaseActivity;
import cn.cw.app.WebActivity;
import cn.cw.app.constant.DownCallback;
import cn.cw.app.utils.FileUtil;
import cn.cw.app.utils.K2Log;
import cn.cw.app.utils.ZipUtil;

import java.io.File;

/**
 * 设备视图服务：加载设备视图页面，本地不存在时下载并解压设备视图包
 */
public class ViewService {
    // 记录日志
    private static final String TAG = "ViewService";
    // 设备ID
    private final String did;
    // 产品ID
    private final Integer productId;
    // 视图版本
    private final String version;
    // 设备型号
    private final String model;

    /**
     * 初始化设备视图服务
     */
    public ViewService(String did, Integer productId, String model, String version) {
        this.did = did;
        this.productId = productId;
        this.model = model;
        this.version = version;
    }

    /**
     * 获取设备ID
     */
    public String getDid() {
        return did;
    }

    /**
     * 获取产品ID
     */
    public Integer getProductId() {
        return productId;
    }

    /**
     * 获取型号
     */
    public String getModel() {
        return model;
    }

    /**
     * 获取视图版本
     */
    public String getVersion() {
        return version;
    }

    /**
     * 启动WEB页面视图
     */
    private void showDevicePage(BaseActivity activity, String url) {
        Intent intent = new Intent(activity, WebActivity.class);
        // The device id is appended as ?id=, so the url passed in must not already carry a query
        // string.
        intent.putExtra("url", url + "?id=" + did);
        // The sdcard marker sets a file-system path apart from the asset page names, which
        // loadDevice sends with the local marker.
        intent.putExtra("position", "sdcard");
        activity.startActivity(intent);
    }

    /**
     * 加载设备视图，首先检测APP本地是否有这个设备视图，版本为1的设备使用固定的页面名，优先加载本地，本地没有的话需要去校验APP私有文件夹是否
     * 存在目录中的index页面，存在就直接启动页面，不存在就去下载，下载后解压到这个目录中，解压后启动index页面
     */
    public void loadDevice(BaseActivity activity) {
        // 确定页面文件名
        String pagePath = model + "_" + version + ".html";
        // Version 1 uses fixed names: products 1 and 4 share device.html, and other products use
        // model.html. Any other version uses model_version.html; for example, model A at version 2
        // gives A_2.html.
        if (version.equals("1")) {
            if (productId == 1 || productId == 4) {
                pagePath = "device.html";
            } else {
                pagePath = model + ".html";
            }
        }
        // 检查静态资源中的页面
        if (FileUtil.existInAssets(activity, pagePath)) {
            // 直接加载本地页面
            K2Log.i(TAG, "\u672c\u5730\u5b58\u5728\u76f4\u63a5\u52a0\u8f7d\u8bbe\u5907\u9875\u9762");
            Intent intent = new Intent(activity, WebActivity.class);
            intent.putExtra("url", pagePath + "?id=" + did);
            intent.putExtra("position", "local");
            activity.startActivity(intent);
        } else {
            // 先在APP私有文件夹中检查，其它应用无法改写这里的页面
            String sdPagePath = activity.getFilesDir().getPath() + "/k2/device/" + model + "/" + version;
            String indexPage = sdPagePath + "/index.html";
            File indexFile = new File(indexPage);
            // index.html appears only after a successful unzip, so its presence marks a folder as
            // ready. A folder left behind by a failed unzip is downloaded again.
            if (indexFile.exists()) {
                // 直接加载外部文件夹页面
                K2Log.i(TAG, "\u8bbe\u5907\u9875\u9762\u5df2\u5b58\u5728\u76f4\u63a5\u52a0\u8f7d:" + indexPage);
                showDevicePage(activity, indexPage);
            } else {
                // 去下载设备视图
                K2Log.i(TAG, "\u8bbe\u5907\u9875\u9762\u4e0d\u5b58\u5728\u9700\u8981\u4e0b\u8f7d:" + indexPage);
                File filePath = new File(sdPagePath);
                if (!filePath.exists()) {
                    // 需要创建目录
                    if (!filePath.mkdirs()) {
                        K2Log.e(TAG, "\u8bbe\u5907\u76ee\u5f55\u521b\u5efa\u5931\u8d25\uff0c\u65e0\u6cd5\u52a0\u8f7d\u8bbe\u5907:" + model);
                        return;
                    } else {
                        K2Log.i(TAG, "\u521b\u5efa\u76ee\u5f55\u6210\u529f:" + sdPagePath);
                    }
                } else {
                    K2Log.i(TAG, "\u76ee\u5f55\u5df2\u5b58\u5728:" + sdPagePath);
                }
                // The zip is saved inside the same folder it is extracted into.
                String zipPath = sdPagePath + File.separator + model + ".zip";
                // 下载视图
                HttpRequest.download("/model/zip/" + model, zipPath, new DownCallback() {
                    @Override
                    public void onProgress(long total, long read) {
                        // 显示下载进度
                        activity.sendToView("javascript:showWait(" + (int) (read * 100.0 / total) + ")");
                    }

                    @Override
                    public void onFinish(String path) {
                        // 解压文件
                        K2Log.i(TAG, "\u8bbe\u5907\u9875\u9762\u4e0b\u8f7d\u5b8c\u6210\uff0c\u5f00\u59cb\u89e3\u538b:" + path);
                        // The trailing separator makes the entries land inside sdPagePath. On
                        // failure no page opens, but the wait indicator is still hidden below.
                        if (ZipUtil.unZipFolder(path, sdPagePath + File.separator)) {
                            // 解压成功加载
                            showDevicePage(activity, indexPage);
                        } else {
                            // 解压失败
                            K2Log.e(TAG, "\u52a0\u8f7d\u7684\u8bbe\u5907\u5305\u89e3\u538b\u5931\u8d25\uff1a" + path);
                        }
                        // 隐藏下载进度
                        activity.sendToView("javascript:hideWait()");
                    }

                    @Override
                    public void onFail(String info) {
                        activity.sendToView("javascript:hideWait()");
                        // The toast is posted through runOnUiThread, so it runs on the UI thread
                        // whichever thread delivers the failure.
                        activity.runOnUiThread(() -> Toast.makeText(activity, "\u8bbe\u5907\u9875\u9762\u4e0b\u8f7d\u5931\u8d25\uff1a" + info, Toast.LENGTH_SHORT).show());
                    }
                });
            }
        }
    }

}
