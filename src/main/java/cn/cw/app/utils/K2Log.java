/*
 * Thin wrappers over android.util.Log at the info, debug and error levels. The one-argument e()
 * logs under the fixed tag K2; the others use the caller's tag.
 */
package cn.cw.app.utils;

import android.util.Log;

/**
 * 日志工具类
 */
public class K2Log {
    private static final String TAG = "K2";

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
