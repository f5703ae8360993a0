/*
 * Stores simple values in one static SharedPreferences file named by Constant.SP_CATALOG.
 * initCache() must run first: the getters and remove() return their defaults or false while it has
 * not, but addCache() calls sp.edit() and would throw a NullPointerException.
 */
package cn.cw.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.cw.app.constant.Constant;

/**
 * 缓存工具类：存取一些基础的数据类型
 */
public class CacheUtil {
    private static SharedPreferences sp;

    /**
     * 初始化缓存持久化
     *
     * @param context
     */
    public static void initCache(Context context) {
        sp = context.getSharedPreferences(Constant.SP_CATALOG, Context.MODE_PRIVATE);
    }

    /**
     * 批量缓存
     *
     * @param key    key
     * @param values value
     * @return
     */
    public static boolean addCache(String[] key, Object[] values) {
        // Mismatched lengths write nothing and return false.
        if (key.length != values.length) {
            return false;
        }
        SharedPreferences.Editor editor = sp.edit();
        for (int i = 0; i < key.length; i++) {
            // Values of any other type, such as a Double or null, are skipped without error, and
            // the commit still reports success for the rest.
            if (values[i] instanceof String) {
                editor.putString(key[i], (String) values[i]);
            } else if (values[i] instanceof Boolean) {
                editor.putBoolean(key[i], (Boolean) values[i]);
            } else if (values[i] instanceof Integer) {
                editor.putInt(key[i], (Integer) values[i]);
            } else if (values[i] instanceof Long) {
                editor.putLong(key[i], (Long) values[i]);
            } else if (values[i] instanceof Float) {
                editor.putFloat(key[i], (Float) values[i]);
            }
        }
        // commit() writes synchronously and returns whether it succeeded, unlike remove(), which
        // uses apply() and always returns true.
        return editor.commit();
    }

    /**
     * 单个缓存
     *
     * @param key   key
     * @param value value，会自动判是那种类型存储，本支持String,Boolean，int，long，float<br/>
     *              其他类型，用户需要另外转换
     * @return
     */
    public static boolean addCache(String key, Object value) {
        return addCache(new String[]{key}, new Object[]{value});
    }

    public static String getString(String key, String defVal) {
        if (sp == null) {
            return defVal;
        }
        return sp.getString(key, defVal);
    }

    public static boolean getBoolean(String key, boolean defVal) {
        if (sp == null) {
            return defVal;
        }
        return sp.getBoolean(key, defVal);
    }

    public static int getInt(String key, int defVal) {
        if (sp == null) {
            return defVal;
        }
        return sp.getInt(key, defVal);
    }

    /**
     * No caller-supplied default here: a missing key, or an uninitialised cache, gives 0.
     */
    public static long getLong(String key) {
        if (sp == null) {
            return 0;
        }
        return sp.getLong(key, 0);
    }

    public static boolean remove(String key) {
        if (sp == null) {
            return false;
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        editor.apply();
        return true;
    }
}
