/*
 * Small helpers: a non-empty string test, and the permission checks used before and after runtime
 * permission requests.
 */
package cn.cw.app.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

/**
 * 通用工具类
 */
public class Util {

    public static boolean notEmpty(String value) {
        return !TextUtils.isEmpty(value);
    }

    /**
     * 是否缺少该权限
     */
    public static boolean noGrant(Context context, String permission) {
        // True means the permission is missing, so callers request it when this returns true.
        return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 申请的权限是否全部授予，取消申请时结果为空，视为未授予
     */
    public static boolean grantAll(int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        // A single denial makes the whole request count as refused.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
