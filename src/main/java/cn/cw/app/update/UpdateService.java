/*
 * Keeps one shared UpdateBean in a singleton and runs the app's version check against the server.
 * check() fills the bean with the installed version, asks HttpRequest for the newest version,
 * loads the reply into the bean and opens UpdateAppActivity when the bean reports an update.
 * downBy() and checkBy() return the service, so settings can be chained before check().
 * checkUpdate() answers a web page instead: it reuses the shared bean once it holds a server name,
 * or else fetches into a new bean, and sends the result back as a JavaScript call.
 */
package cn.cw.app.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.cw.app.BaseActivity;
import cn.cw.app.constant.ApiCallback;
import cn.cw.app.service.HttpRequest;
import cn.cw.app.utils.K2Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 软件版本更新的工具类，可根跟进需求调整:<br/>
 * 设置downloadBy()：APP下载、浏览器下载，checkBy(): 版本名称检查、版本号检查<br/>
 */
public class UpdateService {
    private final String TAG = "UpdateService";

    public static final int DOWNLOAD_BY_APP = 1003; // APP自行下载
    public static final int DOWNLOAD_BY_BROWSER = 1004; // 浏览器下载
    public static final int CHECK_BY_VERSION_NAME = 1001; // 对比版本名称
    public static final int CHECK_BY_VERSION_CODE = 1002; // 对比版本号

    private final UpdateBean updateBean;

    /**
     * Created eagerly, and the constructor is private, so every caller shares this instance and
     * its single UpdateBean; settings made by downBy() or checkBy() stay in effect for later
     * calls.
     */
    private static final UpdateService util = new UpdateService();
    public static UpdateService instance() {
        return util;
    }

    private UpdateService() {
        updateBean = new UpdateBean();
    }

    /**
     * 获取升级对象
     *
     * @return
     */
    public UpdateBean getUpdateBean() {
        return updateBean;
    }

    /**
     * 对照版本
     *
     * @param activity
     */
    public void check(final Activity activity) {
        // Read synchronously before the request starts, so the local code and name are already in
        // the bean when update() compares them with the server values.
        getLocalVersion(activity, updateBean);
        updateBean.setShowNotification(true); // 显示进度展示栏
        HttpRequest.getNewestVersion(new ApiCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                // The server fields come from the reply's "data" object, not from its top level.
                updateBean.init(data.optJSONObject("data"));
                update(activity);
            }

            @Override
            public void onFail(JSONObject error) {
                K2Log.e(TAG, "查询版本失败：" + error.optString("msg"));
                // This runs on the request's thread, which has no Looper, so the toast is shown
                // from the UI thread.
                activity.runOnUiThread(() -> Toast.makeText(activity, "查询版本失败：" + error.optString("msg"), Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * 设定下载方式
     *
     * @param by
     * @return
     */
    public UpdateService downBy(int by) {
        updateBean.setDownBy(by);
        return this;
    }

    /**
     * 设置检查方式
     *
     * @param by
     * @return
     */
    public UpdateService checkBy(int by) {
        updateBean.setCheckBy(by);
        return this;
    }

    /**
     * On NameNotFoundException the bean keeps whatever local code and name it already had; the
     * error is only logged.
     */
    public void getLocalVersion(Context context, UpdateBean updateBean) {
        // 获取packageManager的实例
        PackageManager packageManager = context.getPackageManager();
        // getPackageName()是你当前类的包名，0代表是获取版本信息
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            updateBean.setLocalCode(packInfo.versionCode);
            updateBean.setLocalName(packInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "读取APP版本信息异常：" + e.getMessage(), e);
        }
    }

    public void update(Activity activity) {
        if (updateBean.needUpdate()) {
            // The Intent carries no extras, so the shared bean is the only state this code hands
            // over to the update screen.
            activity.startActivity(new Intent(activity, UpdateAppActivity.class));
        }
    }

    /**
     * 通知网页版本更新信息
     *
     * @param activity
     * @param apiName
     * @param bean
     */
    private void notifyUpdateInfo(BaseActivity activity, final String apiName, UpdateBean bean) {
        JSONObject result = new JSONObject();
        try {
            result.put("local", bean.getLocalName());
            result.put("server", bean.getServerName());
            result.put("url", bean.getUrl());
            // Sent as 1 or 0 rather than a JSON boolean.
            result.put("upgrade", bean.needUpdate() ? 1 : 0);
        } catch (JSONException e) {
            K2Log.e(TAG, "检查版本时，JSON异常：" + e.getMessage(), e);
        }
        // Both values sit inside single-quoted JavaScript strings, so they are escaped; a server
        // URL containing an apostrophe would otherwise end the literal early.
        activity.sendToView("javascript:apiResult('" + escapeJs(apiName) + "', '" + escapeJs(result.toString()) + "')");
    }

    /**
     * 转义单引号字符串字面量中的反斜杠、单引号和换行
     */
    public static String escapeJs(String s) {
        // Null passes through unchanged, and string concatenation would then write the text null
        // into the script.
        if (s == null) {
            return null;
        }
        // Backslashes are doubled before quotes and line breaks are escaped, so the added escapes
        // are not doubled again. Example: a'b\ becomes a\'b\\.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * 检查升级
     *
     * @param activity
     * @param apiName
     */
    public void checkUpdate(final BaseActivity activity, final String apiName) {
        // An empty server name is taken to mean the shared bean has no server reply yet, so a
        // fresh request is made.
        if (TextUtils.isEmpty(updateBean.getServerName())) {
            HttpRequest.getNewestVersion(new ApiCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    // A new bean is filled here so that the shared one is left untouched; its
                    // local version must be set before notifyUpdateInfo reads needUpdate().
                    UpdateBean ub = new UpdateBean();
                    UpdateService.instance().getLocalVersion(activity, ub);
                    ub.init(data.optJSONObject("data"));
                    notifyUpdateInfo(activity, apiName, ub);
                }

                // On failure nothing is sent back, so the page receives no apiResult call for this
                // apiName.
                @Override
                public void onFail(JSONObject error) {

                }
            });
        } else {
            notifyUpdateInfo(activity, apiName, updateBean);
        }
    }
}
