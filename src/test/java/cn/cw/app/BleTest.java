/*
 * Drives the Wi-Fi provisioning flow through the page bridge, with Robolectric's Bluetooth shadows
 * acting as the radio and the device. Each test starts MainActivity through AppRule, calls
 * startConfigWifi, feeds scan results with found(), and plays the device with deviceAnswers().
 * Written packets are collected in packets and put back together by received(), and page
 * notifications are counted with AppRule.sent. The BleService singleton has its cached adapter
 * cleared before each test and is closed after it, so scans and connections do not carry over.
 */
package cn.cw.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import cn.cw.app.service.BleService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The BLE set-up, with Robolectric's Bluetooth standing for the radio and the device. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {
    @Rule
    public final AppRule app = new AppRule();
    private BluetoothAdapter adapter;
    /**
     * Copies of every value the device accepted, in order; writes dropped while another is pending
     * are not recorded.
     */
    private final List<byte[]> packets = new ArrayList<>();

    @Before
    public void radio() throws Exception {
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Each test starts with Bluetooth on; tests that need it off or unsupported change this
        // themselves.
        shadowOf(adapter).setEnabled(true);
        // a device has one adapter for the process; Robolectric makes a new one for each test
        Field kept = BleService.class.getDeclaredField("mBleAdapter");
        kept.setAccessible(true);
        kept.set(BleService.instance(), null);
    }

    @After
    public void close() {
        // Runs even when an assertion failed, so a scan or connection from one test cannot reach
        // the next.
        BleService.instance().close();
    }

    private void found(String name, String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The sighting goes to the one registered LE scan callback, with an RSSI of -50 and an
        // empty scan record.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -50, new byte[0]);
    }

    private List<BluetoothGatt> gatts(String address) {
        // Every GATT connection the app opened to that address; an empty list means no connect was
        // attempted.
        return shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts();
    }

    /**
     * The device answers: its service, then each write completes on a later turn of the looper. As
     * on a phone, a write asked for while another is pending is dropped.
     */
    private void deviceAnswers(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("00009090-0000-1000-8000-00805F9B34FB"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString("0000FED7-0000-1000-8000-00805F9B34FB"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString("0000FED8-0000-1000-8000-00805F9B34FB"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // 2902 is the standard Client Characteristic Configuration descriptor, which is written to
        // turn notifications on.
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        // The app's own callback is kept, then wrapped so that the shadow's calls reach the app
        // only through the delays below.
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        Handler later = new Handler(Looper.getMainLooper());
        // An array so the anonymous class and the posted lambda can share and change the flag.
        boolean[] pending = {false};
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                // Descriptor writes complete one looper turn later, as a real device answers
                // asynchronously.
                later.post(() -> app.onDescriptorWrite(g, d, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // A write reported while one is in flight is discarded and never completes, so a
                // sender that does not wait for onCharacteristicWrite loses packets.
                if (pending[0]) {
                    return;
                }
                pending[0] = true;
                // A copy is stored, since the sender may reuse or replace the characteristic's
                // value for its next packet.
                packets.add(c.getValue().clone());
                later.post(() -> {
                    // The flag is cleared before calling the app, so a next write issued from
                    // inside that callback is accepted.
                    pending[0] = false;
                    app.onCharacteristicWrite(g, c, status);
                });
            }
        });
        // The app is told the link is up only after the wrapper is in place, so every later
        // callback passes through it.
        app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    @Test
    public void modelIsConnectedAndGetsWifiInPackets() {
        BaseActivity.K2Bridge bridge = AppRule.bridge(app.start());
        // This uid is expected inside the Wi-Fi message sent to the device.
        App.uid = "U11";

        // The quote in the password checks that the payload is JSON-escaped.
        bridge.startConfigWifi("Home", "se\"cret", "A1", 2);
        // A device whose name holds B2 is seen first, then one holding A1, the model asked for;
        // the asserts below require that only the second is connected.
        found("CW-B2-01", "00:11:22:33:44:01");
        found("CW-A1-01", "00:11:22:33:44:02");
        deviceAnswers(gatts("00:11:22:33:44:02").get(0));
        // Drains the looper so queued writes and notifications run; the count itself is ignored.
        AppRule.sent("");

        assertEquals(0, gatts("00:11:22:33:44:01").size());
        assertEquals(1, AppRule.sent("notify(20, '', '')"));
        byte[] text = "{\"ssid\":\"Home\",\"pwd\":\"se\\\"cret\",\"uid\":\"U11\"}".getBytes();
        // The 2 header bytes plus the text, rounded up to 20-byte packets: the text here is 44
        // bytes, so (44 + 2 + 19) / 20 = 3.
        assertEquals((text.length + 2 + 19) / 20, packets.size());
        assertEquals((byte) 0xAA, packets.get(0)[0]);
        // The second header byte carries the text length, 44 here.
        assertEquals(text.length, packets.get(0)[1]);
        assertEquals(new String(text), received(text.length));
    }

    /** The text the device got: each packet's bytes, less the first one's two header bytes. */
    private String received(int length) {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        for (int i = 0; i < packets.size(); i++) {
            // Every packet must be exactly 20 bytes, so the last one is padded; the padding is cut
            // off by length below.
            assertEquals(20, packets.get(i).length);
            sent.write(packets.get(i), i == 0 ? 2 : 0, i == 0 ? 18 : 20);
        }
        return new String(sent.toByteArray(), 0, length);
    }

    @Test
    public void longMessageWaitsForEachWrite() {
        AppRule.bridge(app.start()).startConfigWifi("Home", "secret", "A1", 2);
        found("CW-A1-03", "00:11:22:33:44:05");
        deviceAnswers(gatts("00:11:22:33:44:05").get(0));
        AppRule.sent("");
        // The Wi-Fi packets are dropped so that only the message below is checked.
        packets.clear();
        // 45 bytes: 18 in the first packet after the header, then 20, then 7 plus padding, so 3
        // packets. They arrive whole only if each write waits for the previous one to complete.
        String text = "{\"cmd\":\"reset\",\"zone\":\"kitchen\",\"at\":\"night\"}";

        BleService.instance().sendMessage(text);
        AppRule.sent("");

        assertEquals(3, packets.size());
        assertEquals(text, received(text.length()));
    }

    @Test
    public void phoneWithoutBluetoothTimesOut() {
        // With no Bluetooth the flow cannot scan, yet the page must still get the same timeout
        // notice, code 5.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);

        AppRule.bridge(app.start()).startConfigWifi("Home", "secret", "A1", 2);
        // Just over 90 seconds of simulated time, so every task delayed up to then runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));

        assertEquals(1, AppRule.sent("notify(5, '', '')"));
    }

    @Test
    public void bestDeviceIsTakenAfterTenSeconds() {
        AppRule.bridge(app.start()).startConfigWifi("Home", "secret", "A1", 2);
        found("CW-B2-01", "00:11:22:33:44:03");
        assertEquals(0, gatts("00:11:22:33:44:03").size());

        // After 11 simulated seconds the app connects to the only device it saw, even though that
        // name does not hold A1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

        assertEquals(1, gatts("00:11:22:33:44:03").size());
    }

    @Test
    public void timeoutClosesAndTellsThePage() {
        AppRule.bridge(app.start()).startConfigWifi("Home", "secret", "A1", 2);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));

        assertEquals(1, AppRule.sent("notify(5, '', '')"));
        // No scan callback left means scanning has stopped.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void stopConfigClosesTheConnection() {
        BaseActivity.K2Bridge bridge = AppRule.bridge(app.start());
        bridge.startConfigWifi("Home", "secret", "A1", 2);
        found("CW-A1-02", "00:11:22:33:44:04");

        bridge.stopConfigWifi();

        assertTrue(shadowOf(gatts("00:11:22:33:44:04").get(0)).isClosed());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // After stopping, the timeout must not fire: no notify(5 reaches the page, even after 91
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        assertEquals(0, AppRule.sent("notify(5"));
    }

    @Test
    public void bleEnabledAnswersThePage() {
        BaseActivity.K2Bridge bridge = AppRule.bridge(app.start());

        // The argument comes back as apiResult's first argument, with 100 for on and 0 for off.
        bridge.isBleEnabled("on");
        shadowOf(adapter).setEnabled(false);
        bridge.isBleEnabled("off");

        assertEquals(1, AppRule.sent("apiResult('on', '100')"));
        assertEquals(1, AppRule.sent("apiResult('off', '0')"));
    }
}
