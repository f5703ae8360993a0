/*
 * Changes an activity's status bar. setStatusBarColor resolves a color resource against the
 * activity's theme and applies it. setLightStatusBar toggles only the light-bar flag, keeping the
 * other system UI flags as they are.
 */
package cn.cw.app.utils;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏工具类
 */
public class StatusBarUtil {

    /**
     * 设置状态栏颜色
     * @param colorId 颜色资源ID
     */
    public static void setStatusBarColor(Activity activity, int colorId) {
        Window window = activity.getWindow();
        // The color set below only shows when the status bar is not translucent and the window
        // draws the system bar backgrounds, which these two flags ensure.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(activity.getResources().getColor(colorId, activity.getTheme()));
    }

    /**
     * 浅色状态栏使用深色图标
     */
    public static void setLightStatusBar(Activity activity, boolean light) {
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (light) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }
}
