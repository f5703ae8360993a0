/*
 * Reports location as on when either the GPS or the network provider is enabled, and as off when
 * no LocationManager is available.
 */
package cn.cw.app.utils;

import android.content.Context;
import android.location.LocationManager;

/**
 * 定位开关工具类
 */
public class GpsUtil {

    /**
     * GPS或网络定位任一打开即为打开
     */
    public static boolean isOpen(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
