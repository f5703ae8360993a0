/*
 * Tests the page bridge's Wi-Fi features on Robolectric's Wi-Fi, location and connectivity
 * services. They cover the scan list sent to the page, the permission request that comes before
 * it, the Wi-Fi and location status answers, and the AP set-up. That set-up joins a device's open
 * network, then asks for the home network again. Each test starts from radios(): Wi-Fi on and
 * joined to Home, three scan results, location on, and WifiUtil's cache cleared, since it keeps
 * the device SSIDs found by queryWifi. Results are read from the javascript: URLs the bridge
 * loads, and network joins from the callbacks left registered with ConnectivityManager.
 */
package cn.cw.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import cn.cw.app.utils.WifiUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The Wi-Fi list and the AP set-up, with Robolectric's radios. */
@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    @Rule
    public final AppRule app = new AppRule();
    private WifiManager wifi;

    @Before
    public void radios() {
        WifiUtil.clearCache();
        wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        connectedTo("Home");
        // Home is at 2412 MHz, Home-5G at 5180 MHz, and the open CW-A1-01 at 2437 MHz with no
        // security flags; the 5180 MHz entry is the one the list must drop.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Home", "00:00:00:00:00:01", "[WPA2]", -40, 2412),
                ShadowScanResult.newInstance("Home-5G", "00:00:00:00:00:02", "[WPA2]", -45, 5180),
                ShadowScanResult.newInstance("CW-A1-01", "00:00:00:00:00:03", "", -60, 2437)));
        LocationManager location = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // Location and GPS on; together with Wi-Fi on this is the state that answers '100' in
        // wifiEnabledChecksWifiThenLocation.
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Replaces the connection info so the app sees the phone as joined to ssid. Tests call it
     * mid-flow to put the phone on the device's AP.
     */
    private void connectedTo(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * Storage and both location permissions; without them queryWifi asks for permissions instead
     * of sending a list, as wifiListAsksForPermissionsFirst shows.
     */
    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Counts the network callbacks still registered, which is how these tests count outstanding
     * network join requests.
     */
    private static int networkRequests() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size();
    }

    @Test
    public void wifiListLeavesOut5GhzAndMarksCurrent() throws Exception {
        grant();
        BaseActivity.K2Bridge bridge = AppRule.bridge(app.start());

        bridge.queryWifi();

        assertEquals(1, AppRule.sent("wifiList"));
        String call = PageShadow.URLS.stream().filter(u -> u.startsWith("javascript:wifiList('")).findFirst().get();
        // Cuts off the javascript:wifiList(' prefix and the closing ') to leave the JSON array
        // text.
        JSONArray list = new JSONArray(call.substring("javascript:wifiList('".length(), call.length() - 2));
        // Two entries, because Home-5G at 5180 MHz is left out.
        assertEquals(2, list.length());
        JSONObject home = list.getJSONObject(0);
        assertEquals("Home", home.getString("text"));
        assertTrue(home.getBoolean("current"));
        // value 40 matches the -40 given as Home's level.
        assertEquals(40, home.getInt("value"));
        assertEquals("CW-A1-01", list.getJSONObject(1).getString("text"));
        assertFalse(list.getJSONObject(1).has("current"));
        // queryWifi also remembered CW-A1-01 as the SSID for A1, which the AP set-up tests rely
        // on.
        assertEquals("CW-A1-01", WifiUtil.getDeviceSSID("A1"));
    }

    @Test
    public void quoteInWifiNameStaysInsideThePageString() {
        grant();
        // Only one network, and its name holds an apostrophe.
        shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("Tom's", "00:00:00:00:00:04", "", -50, 2412)));

        AppRule.bridge(app.start()).queryWifi();

        // The apostrophe arrives escaped as \' so it cannot close the single-quoted argument of
        // the wifiList call early.
        assertEquals(1, AppRule.sent("wifiList('[{\"text\":\"Tom\\'s\""));
    }

    @Test
    public void wifiListAsksForPermissionsFirst() {
        MainActivity main = app.start();

        AppRule.bridge(main).queryWifi();
        assertEquals(0, AppRule.sent("wifiList"));
        // Without grants nothing is sent, and permissions are requested with code 9.
        assertEquals(9, shadowOf(main).getLastRequestedPermission().requestCode);

        grant();
        // Answers code 9 with three grant results of 0, which is PERMISSION_GRANTED; the bridge
        // then sends the list it held back.
        main.onRequestPermissionsResult(9, new String[0], new int[]{0, 0, 0});
        assertEquals(1, AppRule.sent("wifiList('[{"));
    }

    @Test
    public void wifiEnabledChecksWifiThenLocation() {
        BaseActivity.K2Bridge bridge = AppRule.bridge(app.start());

        // Trace: with Wi-Fi and GPS on, tag a gets '100'. After Wi-Fi goes off, b gets '0'. With
        // GPS off as well, c gets '1'. Each answer goes back through apiResult with the caller's
        // tag first.
        bridge.isWifiEnabled("a");
        wifi.setWifiEnabled(false);
        bridge.isWifiEnabled("b");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        bridge.isWifiEnabled("c");
        bridge.openWifi();

        assertEquals(1, AppRule.sent("apiResult('a', '100')"));
        assertEquals(1, AppRule.sent("apiResult('b', '0')"));
        assertEquals(1, AppRule.sent("apiResult('c', '1')"));
        // openWifi must leave Wi-Fi enabled after b switched it off.
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void apSetUpJoinsDeviceThenSwitchesBackHome() throws Exception {
        grant();
        BaseActivity.K2Bridge bridge = AppRule.bridge(app.start());
        // queryWifi first so WifiUtil knows CW-A1-01 as the AP for A1; then the phone is put on
        // that AP.
        bridge.queryWifi();
        connectedTo("CW-A1-01");

        bridge.startConfigWifi("Home", "pw", "A1", 1);

        // one request joins the device's open AP; the SDK's answer (20) asks for the home Wi-Fi again
        assertEquals(1, AppRule.sent("notify(20, '', '{\"ssid\":\"Home\"}')"));
        assertEquals(2, networkRequests());
        // The home pass phrase is stored in quotes, the form WifiConfiguration keeps WPA keys in,
        // and the device AP has no key, so it is listed as open.
        assertEquals(Arrays.asList("\"pw\"", "open"), requestedKeys());
        // joining a network keeps its request, or the phone would leave it at once
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Iterates over a copy, so a callback that unregistered itself could not change the
        // shadow's collection during the loop.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        assertEquals(2, networkRequests());
    }

    /** The pass phrase of each network the app asked to join, sorted. */
    private static List<String> requestedKeys() throws Exception {
        // Reads Robolectric's private static networkCallbacks map by reflection, then the
        // NetworkRequest in each registration's private request field. A renamed field in
        // Robolectric makes getDeclaredField throw here.
        Field registrations = ShadowConnectivityManager.class.getDeclaredField("networkCallbacks");
        registrations.setAccessible(true);
        List<String> keys = new ArrayList<>();
        for (Object registration : ((Map<?, ?>) registrations.get(null)).values()) {
            Field request = registration.getClass().getDeclaredField("request");
            request.setAccessible(true);
            String key = ((WifiNetworkSpecifier) ((NetworkRequest) request.get(registration)).getNetworkSpecifier()).wifiConfiguration.preSharedKey;
            // A null key, as for the open AP, is listed as open so the sort never meets null.
            keys.add(key == null ? "open" : key);
        }
        // Sorted so the result does not depend on the map's iteration order.
        Collections.sort(keys);
        return keys;
    }

    @Test
    public void apAnswerOnHomeWifiStaysThere() {
        grant();
        BaseActivity.K2Bridge bridge = AppRule.bridge(app.start());
        bridge.queryWifi();

        bridge.startConfigWifi("Home", "pw", "A1", 1);

        // Only the join for the device's AP is registered: the phone never left Home in this test,
        // so no request to switch back is made.
        assertEquals(1, networkRequests());
    }

    @Test
    public void apSetUpWithoutDeviceAsksToSearchAgain() {
        grant();
        BaseActivity.K2Bridge bridge = AppRule.bridge(app.start());

        // No queryWifi before this, so no device SSID is known for A1.
        bridge.startConfigWifi("Home", "pw", "A1", 1);

        // The page gets notify 201 with null arguments and a fresh scan list, and nothing is
        // joined.
        assertEquals(1, AppRule.sent("notify(201, 'null', 'null')"));
        assertEquals(1, AppRule.sent("wifiList"));
        assertEquals(0, networkRequests());
    }

    @Test
    public void stopConfigSwitchesBackAndForgetsDevices() {
        grant();
        BaseActivity.K2Bridge bridge = AppRule.bridge(app.start());
        bridge.queryWifi();
        bridge.startConfigWifi("Home", "pw", "A1", 1);
        connectedTo("CW-A1-01");

        bridge.stopConfigWifi();

        // The phone is on the device AP when set-up stops, so the app asks for Home again, which
        // makes two requests; WifiUtil also forgets A1.
        assertEquals(2, networkRequests());
        assertNull(WifiUtil.getDeviceSSID("A1"));
    }
}
