/*
 * Runs once per process start, in a fixed order: it sets up the cache, the notifications and the
 * badge helper with this context, then registers the SDK client under the device's ANDROID_ID,
 * then starts CookService. The static fields hold state that other classes share. MainActivity
 * sets APP_STATUS, and HttpUtil reads uid and token for requests made with withUid.
 */
package cn.cw.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import cn.cw.app.constant.Config;
import cn.cw.app.service.CookService;
import cn.cw.app.update.NotificationUtils;
import cn.cw.app.utils.BadgeUtil;
import cn.cw.app.utils.CacheUtil;
import cn.cw.sdk.Client;
import cn.cw.sdk.SDKManager;

/**
 * 应用入口：初始化缓存、通知渠道和SDK，启动自动登录服务
 */
public class App extends Application {
    // 1表示从启动页正常启动
    public static int APP_STATUS = 0;
    /**
     * HttpUtil sends this as the uid header, with token, only when it is non-empty; null or empty
     * skips both headers.
     */
    public static String uid = null;
    public static String token = null;

    @Override
    public void onCreate() {
        super.onCreate();
        CacheUtil.initCache(this);
        NotificationUtils.initNotify(this);
        BadgeUtil.init(this);
        String imei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        SDKManager.instance().init(new Client(imei, Config.PLATFORM_ID));
        startService(new Intent(this, CookService.class));
    }

    /**
     * 从启动页重新启动应用
     */
    public static void reStartApp(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK lets a non-activity context start it; CLEAR_TASK removes the task's existing
        // activities so MainActivity is left as its only one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * 结束应用进程
     */
    public static void exit() {
        Process.killProcess(Process.myPid());
    }

    public static boolean isLogin() {
        return SDKManager.instance().isLogin();
    }
}
