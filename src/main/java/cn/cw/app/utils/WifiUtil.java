/*
 * Wraps WifiManager and ConnectivityManager in static helpers that turn Wi-Fi on or off, join a
 * given SSID, list scan results and keep a cache of scanned SSIDs that start with CW-. Joining
 * depends on the API level. Below Q it works through saved WifiConfiguration entries, which
 * queryConfig finds and createWifiInfo builds, and then calls enableNetwork. From Q on it files a
 * NetworkRequest carrying a WifiNetworkSpecifier and logs the result in a callback. Only
 * getWifiList fills the static deviceList that getDeviceSSID reads, so getDeviceSSID finds nothing
 * until getWifiList has run over some scan results; clearCache empties the list.
 */
package cn.cw.app.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import cn.cw.sdk.NotifyType;
import cn.cw.sdk.SDKManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WIFI连接帮助类
 */
public class WifiUtil {
    private static final String TAG = "WifiUtil";

    /**
     * The manager is taken from the application context, whatever kind of Context the caller
     * passes in.
     */
    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * 判断是否已经打开wifi
     *
     * @param context 上下文
     * @return 结果wifi
     */
    public static boolean isWifiEnabled(Context context) {
        // With no WifiManager available this reports false rather than failing.
        WifiManager wifiManager = getWifiManager(context);
        if (wifiManager != null) {
            return wifiManager.isWifiEnabled();
        }
        return false;
    }

    /**
     * 打开wifi
     *
     * @param context 上下文
     */
    public static void openWifi(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        if (wifiManager != null) {
            // setWifiEnabled is called only when the state has to change, so calling this with
            // Wi-Fi already on does nothing.
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
        }
    }

    /**
     * 关闭wifi
     *
     * @param context 上下文
     */
    public void closeWifi(Context context) {
        // Unlike the switches around it, this is an instance method, so it needs a WifiUtil
        // object.
        WifiManager wifiManager = getWifiManager(context);
        if (wifiManager != null) {
            if (wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(false);
            }
        }
    }

    /**
     * 切换Wifi，Android Q以下仅可以切换手机配过的Wifi(不需要密码)
     *
     * @param context  上下文
     * @param ssid     指定的WIFI名字
     * @param password WIFI密码，Android Q及以上使用
     */
    public static void switchWifi(Context context, String ssid, String password) {
        // From Q on, the password is needed to build the request. Below Q it is dropped, and only
        // a network already saved on the phone can be joined.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            switchWifiAfterQ(context, ssid, password);
        } else {
            switchWifiBeforeQ(context, ssid);
        }
    }

    /**
     * 切换Wifi，仅可以手机配过的Wifi(不需要密码)
     *
     * @param context 上下文
     * @param ssid    指定的WIFI名字
     */
    public static void switchWifiBeforeQ(Context context, String ssid) {
        // A missing manager returns silently. A missing location permission makes queryConfig
        // return null, so it ends the same way as an SSID with no saved entry: a log and no
        // attempt to connect.
        WifiManager wifiManager = getWifiManager(context);
        if (wifiManager == null) {
            return;
        }
        //查询已配置的WIFI
        WifiConfiguration wifiConfig = queryConfig(context, wifiManager, ssid);
        if (wifiConfig == null) {
            K2Log.e(TAG, "指定的SSID在已配置列表中没有找到，无法连接：" + ssid);
            return;
        }
        //切换WIFI连接
        boolean accepted = wifiManager.enableNetwork(wifiConfig.networkId, true);
        // accepted only tells whether enableNetwork took the request. Joining happens afterwards
        // and is not reported back to the caller.
        if (accepted) {
            K2Log.e(TAG, "切换WiFi成功：" + ssid);
        } else {
            K2Log.e(TAG, "切换WiFi失败：" + ssid);
        }
    }

    /**
     * 通过WifiNetworkSpecifier请求切换到指定Wifi
     *
     * @param context  上下文
     * @param ssid     指定的WIFI名字
     * @param password WIFI密码
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static void switchWifiAfterQ(Context context, String ssid, String password) {
        WifiManager wifiManager = getWifiManager(context);
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both system services are needed; if either is missing, the method logs and returns.
        if (wifiManager == null || connectivityManager == null) {
            K2Log.e(TAG, "管理器初始化失败");
            return;
        }

        // Without fine location permission the method returns with no log and no callback, so the
        // caller sees no outcome at all.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // For example, ssid lab with password "" builds an open-network specifier, while lab with
        // secret1234 adds a WPA2 passphrase.
        WifiNetworkSpecifier.Builder wifiNetworkSpecifierBuilder = new WifiNetworkSpecifier.Builder()
                .setSsid(ssid);
        // An open network takes no passphrase.
        if (!TextUtils.isEmpty(password)) {
            wifiNetworkSpecifierBuilder.setWpa2Passphrase(password);
        }
        WifiNetworkSpecifier wifiNetworkSpecifier = wifiNetworkSpecifierBuilder.build();
        // The request asks for Wi-Fi matching the specifier and removes the INTERNET capability,
        // so a network without internet access can still satisfy it.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(wifiNetworkSpecifier)
                .build();
        // The callback stays registered after onAvailable, as unregistering it releases the request
        // and the phone leaves the network it just joined. Only onUnavailable unregisters it.
        connectivityManager.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                super.onAvailable(network);
                // Only logs; the Network object is not stored or used further.
                K2Log.i(TAG, "切换到指定wifi成功:" + ssid);
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                K2Log.i(TAG, "切换到指定wifi失败:" + ssid);
                // Unregistering on failure stops this callback from staying registered for a
                // request that has already failed.
                connectivityManager.unregisterNetworkCallback(this);
            }
        });
    }

    /**
     * Unlike switchWifi, below Q this path can create a new saved network from the password, so it
     * also works for networks the phone has never joined.
     */
    public static void connectWifi(Context context, String ssid, String password) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectWifiAfterQ(context, ssid, password);
        } else {
            connectWifiBeforeQ(context, ssid, password);
        }
    }

    /**
     * 指定WIFI名称和密码，自动连接Wifi
     *
     * @param context  上下文
     * @param ssid     指定的WIFI名字
     * @param password WIFI密码
     */
    public static void connectWifiBeforeQ(Context context, String ssid, String password) {
        WifiManager wifiManager = getWifiManager(context);
        if (wifiManager == null) {
            return;
        }

        //加密方式默认是WPA
        int securityType = 3;
        //若WIFI没有密码
        if (TextUtils.isEmpty(password)) {
            // For example, a null or "" password gives type 1, while abc12345 keeps type 3. Type 2
            // (WEP) in createWifiInfo is never chosen by this method.
            securityType = 1;
        }
        //断开当前连接的网络
        WifiInfo info = wifiManager.getConnectionInfo();
        // The network currently in use is disabled before the saved or new one is enabled.
        wifiManager.disableNetwork(info.getNetworkId());
        //无密码 && 已配置的WIFI直接切换
        if (securityType == 1 && queryConfig(context, wifiManager, ssid) != null) {
            // An open SSID that is already saved is reused as it is, through switchWifiBeforeQ,
            // instead of being removed and added again.
            switchWifiBeforeQ(context, ssid);
            return;
        }

        //生成WifiConfiguration对象
        WifiConfiguration wifiConfiguration = createWifiInfo(context, wifiManager, ssid, password, securityType);
        //添加Wifi网络到列表
        int netId = wifiManager.addNetwork(wifiConfiguration);
        //连接具体的CONFIG指定网络
        boolean accepted = wifiManager.enableNetwork(netId, true);
        // Both outcomes are only logged; callers get no return value.
        if (accepted) {
            K2Log.e(TAG, "连接到WiFi成功：" + ssid);
        } else {
            K2Log.e(TAG, "连接到WiFi失败：" + ssid);
        }
    }

    /**
     * 指定WIFI名称和密码，自动连接Wifi
     *
     * @param context  上下文
     * @param wifiName 指定的WIFI名字
     * @param password WIFI密码
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static void connectWifiAfterQ(Context context, String wifiName, String password) {
        WifiManager wifiManager = getWifiManager(context);
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (wifiManager == null || connectivityManager == null) {
            K2Log.e(TAG, "管理器初始化失败");
            return;
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // null is turned into "", so the open-network test below always works on a non-null
        // string.
        if (password == null) {
            password = "";
        }

        WifiNetworkSpecifier.Builder wifiNetworkSpecifierBuilder = new WifiNetworkSpecifier.Builder()
                .setSsid(wifiName);
        // An open network, such as a device's AP, takes no passphrase.
        if (!TextUtils.isEmpty(password)) {
            wifiNetworkSpecifierBuilder.setWpa2Passphrase(password);
        }
        WifiNetworkSpecifier wifiNetworkSpecifier = wifiNetworkSpecifierBuilder.build();
        // The capabilities are the same as in switchWifiAfterQ; only the failure handling differs.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(wifiNetworkSpecifier)
                .build();
        // As in switchWifiAfterQ, this callback stays registered after onAvailable, so the
        // request stays active. Only onUnavailable unregisters it.
        connectivityManager.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                super.onAvailable(network);
                K2Log.i(TAG, "切换到指定wifi成功:" + wifiName);
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                K2Log.i(TAG, "切换到指定wifi失败:" + wifiName);
                connectivityManager.unregisterNetworkCallback(this);
                // The failure is also reported to SDKManager with NOTIFY_AP_CONFIG_CANCEL and null arguments.
                SDKManager.instance().onNotify(NotifyType.NOTIFY_AP_CONFIG_CANCEL, null, null);
            }
        });
    }

    /**
     * 断开指定ID的网络
     *
     * @param context   上下文
     * @param networkId configID
     */
    public void disconnectWifi(Context context, int networkId) {
        WifiManager wifiManager = getWifiManager(context);
        if (wifiManager == null) {
            return;
        }
        // The network is disabled before disconnect so that it is not joined again right away.
        wifiManager.disableNetwork(networkId);
        wifiManager.disconnect();
    }

    /**
     * 生成指定网络的配置，已保存的同名配置会先被删除
     *
     * @param wifiManager  系统Wifi管理器
     * @param ssid         指定的SSID
     * @param securityType 1无密码，2 WEP，3 WPA
     * @return WifiConfiguration
     */
    private static WifiConfiguration createWifiInfo(Context context, WifiManager wifiManager, String ssid,
                                                    String password, int securityType) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        // The bit sets are cleared first, so only the flags chosen below for the security type end
        // up set.
        wifiConfig.allowedAuthAlgorithms.clear();
        wifiConfig.allowedGroupCiphers.clear();
        wifiConfig.allowedKeyManagement.clear();
        wifiConfig.allowedPairwiseCiphers.clear();
        wifiConfig.allowedProtocols.clear();
        // WifiConfiguration keeps SSIDs in double quotes, so lab is stored as "lab". queryConfig
        // compares against the same quoted form.
        wifiConfig.SSID = "\"" + ssid + "\"";

        WifiConfiguration tempConfig = queryConfig(context, wifiManager, ssid);
        if (tempConfig != null) {
            // Any saved entry with the same SSID is removed first, so the addNetwork that follows
            // in connectWifiBeforeQ leaves a single entry. A failed removal is only logged, and
            // building goes on.
            if (wifiManager.removeNetwork(tempConfig.networkId)) {
                K2Log.i(TAG, "删除保存的WiFi成功：" + ssid);
            } else {
                K2Log.i(TAG, "删除保存的WiFi失败：" + ssid);
            }
        }

        //无密码
        if (securityType == 1) {
            // Type 1 uses no key management and sets no password.
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            return wifiConfig;
        }

        //WEP加密
        if (securityType == 2) {
            wifiConfig.hiddenSSID = true;
            // The password is quoted like the SSID, and wepTxKeyIndex 0 makes this first key the
            // one used for sending.
            wifiConfig.wepKeys[0] = "\"" + password + "\"";
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfig.wepTxKeyIndex = 0;
            return wifiConfig;
        }

        //WPA加密
        if (securityType == 3) {
            // The passphrase is quoted too, so abc12345 becomes "abc12345". TKIP and CCMP are both
            // allowed, for group and for pairwise ciphers.
            wifiConfig.preSharedKey = "\"" + password + "\"";
            wifiConfig.hiddenSSID = true;
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig.status = WifiConfiguration.Status.ENABLED;
            return wifiConfig;
        }
        // Any other type returns the config with only the SSID set and all bit sets empty.
        return wifiConfig;
    }

    /**
     * 查询已配置WiFi网络列表
     *
     * @param context     上下文
     * @param wifiManager 系统Wifi管理器
     * @param ssid        SSID
     * @return WifiConfiguration
     */
    private static WifiConfiguration queryConfig(Context context, WifiManager wifiManager, String ssid) {
        // A missing fine location permission is treated like "not found": null comes back, and
        // callers go on as if the SSID were not saved.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            K2Log.e(TAG, "没有权限");
            return null;
        }

        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        // The list is null while Wi-Fi is off.
        if (list == null) {
            return null;
        }
        for (WifiConfiguration item : list) {
            // The match is exact and case-sensitive on the quoted form; if several entries share
            // the SSID, the first one in the list wins.
            if (item.SSID.equals("\"" + ssid + "\"")) {
                return item;
            }
        }
        return null;
    }

    /**
     * 已搜索到的设备SSID缓存
     */
    private static final List<String> deviceList = new ArrayList<>();

    private static void addDevice(String ssid) {
        // This linear duplicate check keeps each SSID once, in the order it was first seen, which
        // is also the order getDeviceSSID searches.
        for (String s : deviceList) {
            if (s.equals(ssid)) {
                return;
            }
        }
        Log.i(TAG, "搜索到设备型号：" + ssid);
        deviceList.add(ssid);
    }

    /**
     * 清除已搜索到的设备SSID缓存
     */
    public static void clearCache() {
        deviceList.clear();
    }

    /**
     * 获取扫描到的WIFI列表(不含5GHz)，同时缓存CW-开头的设备SSID
     *
     * @param context 上下文
     * @return 返回Json数组格式字符串
     */
    @SuppressLint("MissingPermission")
    public static String getWifiList(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        WifiInfo currentWifiInfo = wifiManager.getConnectionInfo();
        String currentSSID = currentWifiInfo.getSSID();
        // getSSID wraps a known SSID in double quotes, so the first and last characters are cut:
        // "home" becomes home.
        currentSSID = currentSSID.substring(1, currentSSID.length() - 1);
        K2Log.i(TAG, "当前连接WIFI:" + currentSSID);
        JSONArray array = new JSONArray();
        // This reads the results of the last completed scan; startScan only triggers a new one.
        for (ScanResult result : wifiManager.getScanResults()) {
            K2Log.i(TAG, result.SSID + " - " + Math.abs(result.level) + " - " + result.frequency);
            try {
                JSONObject item = new JSONObject();
                // SSIDs that are blank or only whitespace are skipped before any JSON is built.
                if (result.SSID.trim().equals("")) {
                    continue;
                }
                // 5 GHz results still get a labelled text and are cached if they start with CW-,
                // but the final !is5g check keeps them out of the array.
                boolean is5g = is5GHz(result.frequency);
                if (is5g) {
                    item.put("text", result.SSID + "(此设备暂不支持5GHz)");
                } else {
                    item.put("text", result.SSID);
                }
                if (result.SSID.startsWith("CW-")) {
                    // This runs on every pass over the results; addDevice ignores repeats.
                    addDevice(result.SSID);
                }

                // value is the level without its sign: a level of -67 gives 67, so a smaller value
                // means a stronger signal.
                item.put("value", Math.abs(result.level));
                // In the returned array freq is always 0, because only non-5 GHz items are kept.
                item.put("freq", is5g ? 1 : 0);
                if (currentSSID.equals(result.SSID)) {
                    // The current key is only put when it is true; other items lack the key
                    // instead of holding false.
                    item.put("current", true);
                }
                if (!is5g) {
                    array.put(item);
                }

            } catch (JSONException e) {
                // A JSON failure skips only that one result.
                K2Log.e(TAG, "操作JSON失败：" + e.getMessage(), e);
            }
        }
        return array.toString();
    }

    /**
     * 获取当前连接的WIFI名称
     *
     * @param context 上下文
     * @return 当前连接的SSID
     */
    @SuppressLint("MissingPermission")
    public static String getCurrentWifi(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        WifiInfo currentWifiInfo = wifiManager.getConnectionInfo();
        String currentSSID = currentWifiInfo.getSSID();
        // The surrounding double quotes are cut here as in getWifiList.
        currentSSID = currentSSID.substring(1, currentSSID.length() - 1);
        K2Log.i(TAG, "当前连接WIFI:" + currentSSID);
        return currentSSID;
    }

    /**
     * 调用wifi扫描设备
     */
    public static void startScan(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        if (wifiManager != null) {
            // This returns at once. Results arrive later and are read by getWifiList.
            wifiManager.startScan();
        }
    }

    /**
     * 获取设备的SSID，没有匹配的型号时取搜索到的第一个
     *
     * @param ssid 型号部分字符串
     * @return 返回广播SSID字符串，没有搜索到设备时返回null
     */
    public static String getDeviceSSID(String ssid) {
        for (String dev : deviceList) {
            // The match is a substring match in cache order: for ssid A1, a cached CW-A1-xyz
            // matches. With no match the first cached SSID is returned, and null only when the
            // cache is empty.
            if (dev.contains(ssid)) {
                return dev;
            }
        }

        if (deviceList.size() > 0) {
            K2Log.i(TAG, "没有搜索到指定型号的SSID：" + ssid + "  取搜索到的第一个：" + deviceList.get(0));
            return deviceList.get(0);
        } else {
            K2Log.e(TAG, "没有搜索到指定型号的SSID：" + ssid);
            return null;
        }
    }

    /**
     * 是否与2.4GHz频率匹配
     *
     * @param frequency 频段
     * @return true表示匹配
     */
    public static boolean is24GHz(int frequency) {
        // Bounds are in MHz and exclusive: 2412 passes, while 2300 and 2600 do not.
        return frequency > 2300 && frequency < 2600;
    }

    /**
     * 是否与5.0GHz频率匹配
     *
     * @param frequency 频段
     * @return true表示匹配
     */
    public static boolean is5GHz(int frequency) {
        // Bounds are exclusive: 5180 passes, 2437 fails, and 4900 and 5900 themselves fail.
        return frequency > 4900 && frequency < 5900;
    }
}
