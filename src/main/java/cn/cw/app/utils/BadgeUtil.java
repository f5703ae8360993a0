/*
 * Keeps the application context from init and uses it to broadcast a badge count that names the
 * app's launcher activity. Calls made before init do nothing.
 */
package cn.cw.app.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * 桌面角标：通过启动器的角标广播设置数量
 */
public class BadgeUtil {
    private static Context context;

    public static void init(Context appContext) {
        // The application context is kept rather than the one passed in, so a static field does
        // not hold an activity.
        context = appContext.getApplicationContext();
    }

    public static void setBadgeNumber(int num) {
        if (context == null) {
            return;
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName launcher = launch == null ? null : launch.getComponent();
        if (launcher == null) {
            K2Log.e("BadgeUtil", "没有启动页，无法设置角标");
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        // Negative counts are sent as 0.
        intent.putExtra("badge_count", Math.max(num, 0));
        intent.putExtra("badge_count_package_name", launcher.getPackageName());
        intent.putExtra("badge_count_class_name", launcher.getClassName());
        context.sendBroadcast(intent);
    }
}
