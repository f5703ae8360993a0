/*
 * Runs as a started service that logs in with the cached username and password when the app is not
 * logged in. When the service is destroyed, it logs out and exits the app.
 */
package cn.cw.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.cw.app.App;
import cn.cw.app.constant.Config;
import cn.cw.app.constant.Constant;
import cn.cw.app.utils.CacheUtil;
import cn.cw.app.utils.K2Log;
import cn.cw.app.utils.Util;
import cn.cw.sdk.SDKManager;

/**
 * 启动时用缓存的账号登录
 */
public class CookService extends Service {
    private static final String TAG = "CookService";

    @Override
    public void onCreate() {
        K2Log.i(TAG, "创建服务");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        K2Log.i(TAG,"销毁服务");
        SDKManager.instance().logout();
        App.exit();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        K2Log.i(TAG,"启动服务");
        // A login is tried only when both cached values are non-empty.
        if (!App.isLogin()) {
            String username = CacheUtil.getString(Constant.USER_NAME, null);
            String password = CacheUtil.getString(Constant.USER_PWD, null);
            if(Util.notEmpty(username) && Util.notEmpty(password)){
                SDKManager.instance().login(username, password, Config.PLATFORM_ID);
            }
        }
        // START_STICKY asks the system to restart the service after it is killed, which runs this
        // login check again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        K2Log.i(TAG, "绑定服务");
        // Returns null, so the service cannot be bound and is only started.
        return null;
    }
}
