/*
 * Drives Wi-Fi provisioning over BLE. startConfig stores the Wi-Fi settings, scans for devices
 * whose names start with CW- and runs a 90-second timer that restarts the scan and, after 10
 * seconds, connects to the best match. After connecting, service discovery finds the write and
 * notify characteristics, the notify descriptor is written, and its callback sends the first
 * 20-byte packet of a JSON message with ssid, pwd and uid. Each write callback then sends the next
 * queued packet. close, which also runs when the timer ends, tears down the GATT link, scan and
 * timer, and all callers share this state through the singleton.
 */
package cn.cw.app.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.CountDownTimer;

import cn.cw.app.App;
import cn.cw.app.BaseActivity;
import cn.cw.app.domain.BleDevice;
import cn.cw.app.domain.WiFiConfig;
import cn.cw.app.utils.K2Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleService {
    private static final String TAG = BleService.class.getSimpleName();

    /**
     * Created lazily on the first instance() call; every caller and GATT callback works on this
     * one object's scan, connection and packet state.
     */
    private static BleService bleService = null;
    public static BleService instance(){
        if(bleService == null){
            bleService = new BleService();
        }
        return bleService;
    }

    private BleService(){
    }

    //-------------------------------------------------------------------------------------

    /**
     * 只扫描名字以CW-开头的设备
     */
    private static final String DEVICE_PREFIX = "CW-";

    /**
     * 自己ble的服务
     */
    private final UUID UUID_SERVICE_NAME = UUID.fromString("00009090-0000-1000-8000-00805F9B34FB");

    /**
     * 写入数据通道的UUID
     */
    private final UUID UUID_WRITE = UUID.fromString("0000FED7-0000-1000-8000-00805F9B34FB");

    /**
     * 通知数据通道的UUID
     */
    private final UUID UUID_NOTIFY = UUID.fromString("0000FED8-0000-1000-8000-00805F9B34FB");

    /**
     * 确定通知的UUID 当我们在设置某个特征的通知时，要给它的配置信息里面写上它，手机才能才收到设备发过来的数据
     */
    private final UUID UUID_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");


    /**通过这个adapter来扫描设备， 连接设备*/
    private BluetoothAdapter mBleAdapter = null;

    /**通过这个gatt来收发信息 它是adapter连接gatt服务器的桥梁*/
    private BluetoothGatt mBleGatt;

    /**
     * Devices seen during the current run, one entry per address; seeing a device again only
     * refreshes its time. close clears the list.
     */
    private final List<BleDevice> deviceList = new ArrayList<>();

    /**要写入的通道特征*/
    private BluetoothGattCharacteristic writeCharacteristic;
    /**监听端口*/
    private BluetoothGattCharacteristic notifyCharacteristic;

    //-------------------------------------------------------------------------------------

    private boolean hasConnect = false;
    /**
     * Set by startConfig and nulled by close and onFinish; a non-null timer on the next
     * startConfig means a run is still active, so that run is closed first.
     */
    private CountDownTimer timer = null;
    /**
     * Wi-Fi settings of the current run. queryCharacteristic reads ssid and pwd from it, so
     * startConfig must set it before a connection reaches service discovery.
     */
    private WiFiConfig wifiConfig = null;

    /**
     * Outgoing 20-byte packets in send order. makeBuffer refills it, and sendMessage and the write
     * and descriptor callbacks each send and remove the front entry, one at a time.
     */
    private final ArrayList<byte[]> sendBuffer = new ArrayList<>();

    /**
     * Non-null only while a scan has started successfully; the timer treats null as the signal to
     * start scanning again.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = null;
    /**
     * Builds the scan listener. It ignores unnamed devices and names without the CW- prefix,
     * refreshes the time of a known address and adds a new address to deviceList. A new device
     * whose name contains the configured model stops the scan and is connected right away, without
     * waiting for the timer.
     */
    private BluetoothAdapter.LeScanCallback initScanCallback(BaseActivity context){
        return (device, rssi, scanRecord) -> {

            if(device == null || device.getName() == null){
                return;
            }

            if(device.getName().startsWith(DEVICE_PREFIX)){
                K2Log.i(TAG, "发现蓝牙设备: " + device.getName() + " address: " + device.getAddress());
            }else{
                return;
            }

            boolean found = false;
            for(BleDevice item : deviceList){
                if(device.getAddress().equals(item.getAddress())){
                    found = true;
                    item.setTime(System.currentTimeMillis());
                    break;
                }
            }
            if(!found){
                K2Log.i(TAG, "添加新设备到列表:" + device.getAddress());
                deviceList.add(new BleDevice(device.getName(), device.getAddress()));
                if(wifiConfig != null && device.getName().contains(wifiConfig.getModel())){
                    K2Log.i(TAG, "开始连接蓝牙设备：" + device.getName());
                    stopScanDevice();
                    connect(context, device.getAddress());
                    return;
                }
            }
        };
    }

    //-------------------------------------------------------------------------------------

    private void init(Context context){
        K2Log.i(TAG, "蓝牙服务初始化");
        // On any failure here mBleAdapter stays null; scanDevice checks it after calling init and
        // gives up until the next tick.
        BluetoothManager btManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (btManager == null){
            K2Log.e(TAG, "初始化BluetoothManager失败");
            return;
        }

        mBleAdapter = btManager.getAdapter();
        if (mBleAdapter == null){
            K2Log.e(TAG, "初始化BluetoothAdapter失败");
        }
    }

    private void scanDevice(BaseActivity context){
        if(mBleAdapter == null){
            K2Log.e(TAG, "BlueAdapter为空，重新初始化");
            init(context);
            if(mBleAdapter == null){
                return;
            }
        }

        if (!mBleAdapter.isEnabled()){
            mBleAdapter.enable();
        }

        K2Log.i(TAG, "开始搜索蓝牙LE设备");
        // A fresh listener captures this context, so a connect started from a scan result reports
        // to the same view.
        scanCallback = initScanCallback(context);
        if (!this.mBleAdapter.startLeScan(scanCallback)){
            K2Log.e(TAG, "开始搜索蓝牙LE设备失败");
            // enable() is asynchronous: the timer's next tick tries the scan again
            scanCallback = null;
        }
    }

    public void stopScanDevice(){
        if(mBleAdapter == null){
            K2Log.e(TAG, "BlueAdapter为空异常");
            return;
        }
        K2Log.i(TAG, "停止搜索蓝牙LE设备");
        // Stopping and nulling the listener means a second call does nothing but log.
        if(scanCallback != null) {
            mBleAdapter.stopLeScan(scanCallback);
            scanCallback = null;
        }
    }


    /**
     * Runs from onServicesDiscovered. It stores the write and notify characteristics of the custom
     * service, tells the view notify(20) when the write one is found, and turns on notifications;
     * that descriptor write later triggers the first packet. When a write characteristic is known,
     * it packs the Wi-Fi JSON into sendBuffer. If the service is absent or has no characteristics,
     * it returns with nothing queued.
     */
    private void queryCharacteristic(BaseActivity context, BluetoothGatt gatt) {
        if (mBleGatt == null)return;

        BluetoothGattService configService = gatt.getService(UUID_SERVICE_NAME);
        if (configService == null){
            K2Log.e(TAG, "未查询到指定的蓝牙服务");
            return;
        }
        List<BluetoothGattCharacteristic> characteristicList = configService.getCharacteristics();
        if (characteristicList == null || characteristicList.size() == 0){
            K2Log.e(TAG, "未查询到任何特征通道");
            return;
        } else {
            for (BluetoothGattCharacteristic characteristic : characteristicList) {
                UUID uuid = characteristic.getUuid();
                if (UUID_WRITE.equals(uuid)) {
                    K2Log.i(TAG, "得到写入数据通道特征");
                    writeCharacteristic = characteristic;
                    context.sendToView("javascript:notify(20, '', '')");
                }else if(UUID_NOTIFY.equals(uuid)){
                    K2Log.i(TAG, "得到读取数据通道特征");
                    notifyCharacteristic = characteristic;
                    setCharacteristicNotification(notifyCharacteristic, true);
                }
            }

            if (writeCharacteristic != null){
                // JSONObject.quote escapes and quotes ssid and pwd, so quote marks or backslashes
                // in them still give valid JSON; uid is placed between literal quotes.
                String txt = "{\"ssid\":" + JSONObject.quote(wifiConfig.getSsid()) + ",\"pwd\":" + JSONObject.quote(wifiConfig.getPwd()) + ",\"uid\":\""+ App.uid + "\"}";
                makeBuffer(txt);
            }
        }
    }

    /**
     * Splits msg into 20-byte packets and drops any packets still queued. The first packet starts
     * with marker byte 0xaa and the low 8 bits of the byte length, followed by up to 18 data
     * bytes. Later packets carry 20 data bytes each, and unused tail bytes stay zero. Example: a
     * 50-byte message gives 18 + 20 + 12 bytes, so 3 packets. An empty message queues nothing.
     */
    private void makeBuffer(String msg){
        sendBuffer.clear();
        // Uses the platform default charset, so lengths count encoded bytes, not characters.
        byte[] bytes = msg.getBytes();
        // Counts the 2 header bytes with the data and rounds up, e.g. 52 / 20 → 2, remainder 12 →
        // 3; the value is only logged.
        int pages = (bytes.length + 2)/20;
        if((bytes.length + 2)%20 > 0){
            pages++;
        }
        // 内容含WiFi密码，只记录包数
        K2Log.i(TAG, "给设备发送消息分" + pages + "个包");
        int index = 0;
        while (index < bytes.length){
            byte[] buffer = new byte[20];
            if(index == 0){
                buffer[0] = (byte)0xaa;
                buffer[1] = (byte)(bytes.length & 0xff);
                if(bytes.length >= 18){
                    System.arraycopy(bytes, index, buffer, 2, 18);
                    index += 18;
                }else{
                    System.arraycopy(bytes, index, buffer, 2, bytes.length);
                    index = bytes.length;
                }
            }else{
                if(bytes.length >= index + 20){
                    System.arraycopy(bytes, index, buffer, 0, 20);
                    index += 20;
                }else{
                    System.arraycopy(bytes, index, buffer, 0, bytes.length-index);
                    index = bytes.length;
                }
            }
            sendBuffer.add(buffer);
        }
    }

    /**
     * Fails with a log when the adapter, the GATT link or the write characteristic is missing, as
     * after a disconnect. Otherwise makeBuffer discards any unsent packets of an earlier message
     * before this one is queued.
     */
    public void sendMessage(String msg){
        if (mBleAdapter == null || mBleGatt == null || writeCharacteristic == null) {
            K2Log.e(TAG, "给设备发送消息失败,通道为空");
            return;
        }

        // Queued like the set-up message: one write may be pending, and each write callback sends
        // the next packet.
        makeBuffer(msg);
        if(sendBuffer.size() > 0){
            sendMsg(sendBuffer.get(0));
            sendBuffer.remove(0);
        }
    }

    /**
     * Hands one packet to the GATT write; the write completes later in onCharacteristicWrite. The
     * packets makeBuffer produces are 20 bytes each.
     */
    public void sendMsg(byte[] bytes){
        if (mBleAdapter == null || mBleGatt == null || writeCharacteristic == null) {
            K2Log.e(TAG, "给设备发送消息失败,通道为空");
            return;
        }
        writeCharacteristic.setValue(bytes);
        mBleGatt.writeCharacteristic(writeCharacteristic);
        // 包内容可能含WiFi密码，只记录长度
        K2Log.i(TAG, "给设备发送消息：" + bytes.length + "字节");
    }

    /**
     * Returns false without connecting when the adapter or address is missing, or when the device
     * is bonded or bonding. Otherwise it disconnects any existing GATT link, sets hasConnect and
     * starts a direct connection (autoConnect false). It returns true before the link is up;
     * everything after that happens in the callback below.
     */
    public boolean connect(BaseActivity context, final String address) {
        K2Log.i(TAG, "开始连接到设备:" + address);
        if (mBleAdapter == null || address == null) {
            K2Log.e(TAG, "BluetoothAdapter为空异常");
            return false;
        }
        // 根据地址获取远程设备
        BluetoothDevice device = mBleAdapter.getRemoteDevice(address);
        if (device == null){
            K2Log.e(TAG, "未连接到指定的设备:" + address);
            return false;
        }
        int bondState = device.getBondState();
        if(bondState == BluetoothDevice.BOND_BONDED || bondState == BluetoothDevice.BOND_BONDING){
            K2Log.e(TAG, "设备已经被其它手机连接:" + bondState);
            return false;
        }
        if (mBleGatt != null) {
            K2Log.i(TAG, "BluetoothGatt已连接，先断开");
            mBleGatt.disconnect();
        }
        // Set before the connection result, so the timer stops picking devices even if this
        // attempt later fails. A false return above leaves it unchanged, so the next tick tries
        // again.
        hasConnect = true;
        // 连接设置
        mBleGatt = device.connectGatt(context, false, new BluetoothGattCallback() {

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // 当连接上设备或者失去连接时会回调该函数
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    K2Log.i(TAG, "设备已连接，开始扫描服务");
                    if (gatt != null){
                        // 去扫描外部设备的服务，扫描到后会回调onServicesDiscovered函数
                        gatt.discoverServices();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    K2Log.d(TAG, "状态变化：已断开");
                    // With both characteristics cleared, sendMessage and sendMsg refuse to write
                    // until a new discovery finds them; hasConnect keeps its value.
                    writeCharacteristic = null;
                    notifyCharacteristic = null;
                } else {
                    K2Log.d(TAG, "状态变化：" + newState);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    K2Log.i(TAG, "发现蓝牙设备的GATT服务");
                    queryCharacteristic(context, gatt);
                }else{
                    K2Log.i(TAG, "搜索：未发现Gatt服务 status：" + status);
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

                if (status == BluetoothGatt.GATT_SUCCESS){
                    K2Log.i(TAG, "正常读取数据");
                }else{
                    K2Log.i(TAG, "当前读取异常 status：" + status);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                K2Log.i(TAG, "读取消息");
                readMsg(characteristic);
            }

            // 向某个特征写数据的回调，非常重要，只有监听到这里才能发下一个数据
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                K2Log.i(TAG, "写入操作的执行结果回调");
                super.onCharacteristicWrite(gatt, characteristic, status);
                // Runs whatever the write status was, so the next packet goes out even after a
                // failed write; an empty buffer means the message is complete.
                if(sendBuffer.size() > 0){
                    sendMsg(sendBuffer.get(0));
                    sendBuffer.remove(0);
                }
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gatt, descriptor, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                // 启用通知成功后发送第一个包
                if (status == BluetoothGatt.GATT_SUCCESS){
                    K2Log.i(TAG, "开启监听成功，发送第一个包");
                    if(sendBuffer.size() > 0){
                        sendMsg(sendBuffer.get(0));
                        sendBuffer.remove(0);
                    }
                }
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                super.onReadRemoteRssi(gatt, rssi, status);
            }

            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                super.onReliableWriteCompleted(gatt, status);
            }
        });
        return true;
    }

    /**
     * 关闭蓝牙配网服务
     */
    public void close() {
        // Ends the current run: it forgets found devices, disconnects and closes the GATT link,
        // stops the scan and cancels the timer. Each step checks for null, so a call with nothing
        // open only logs.
        hasConnect = false;
        deviceList.clear();
        if (mBleGatt != null) {
            mBleGatt.disconnect();
            mBleGatt.close();
        }
        mBleGatt = null;
        stopScanDevice();
        K2Log.i(TAG, "关闭蓝牙配网服务");
        if(timer != null){
            timer.cancel();
        }
        timer = null;
    }

    /**
     * Turns notifications on locally and writes the client configuration descriptor (0x2902) so
     * the device starts sending. That write completes in onDescriptorWrite, which sends the first
     * queued packet. If the descriptor is missing, only an error is logged and no packet starts
     * automatically.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBleAdapter == null || mBleGatt == null) {
            K2Log.e(TAG, "BluetoothAdapter未初始化");
            return;
        }
        mBleGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CONFIG);
        if (descriptor != null){
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBleGatt.writeDescriptor(descriptor);
        } else {
            K2Log.e(TAG, "启用通知时descriptor为空");
        }
    }

    /**
     * Writes two upper-case hex digits per byte; Formatter treats a Byte as unsigned, so 0xaa
     * prints as AA rather than as a negative number.
     */
    private void printBytes(String prefix, byte[] bytes){
        StringBuilder info = new StringBuilder(bytes.length);
        for (byte temp : bytes) {
            info.append(String.format("%02X", temp));
        }
        K2Log.i(TAG, prefix + info.toString());
    }

    /**
     * 打印读到的数据
     * @param characteristic 接收到消息的特征
     */
    private void readMsg(BluetoothGattCharacteristic characteristic){
        // The notified value is logged in hex and decoded with the platform default charset;
        // nothing else here uses it.
        byte[] bytes = characteristic.getValue();
        printBytes("读取到设备包：", bytes);
        K2Log.i(TAG, "读取到：" + new String(bytes));
    }


    //-------------------------------------------------------------------------------------------
    /**
     * 获取想要的设备
     * @param model 设备型号
     */
    private BleDevice getBleDevice(String model){
        // Returns the first found device whose name contains model, else the first device found,
        // else null when the list is empty.
        for(BleDevice item : deviceList){
            if(item.getName().contains(model)) {
                return item;
            }
        }
        if(deviceList.size() > 0){
            K2Log.i(TAG, "没有搜索到指定型号的SSID：" + model + "  取搜索到的第一个：" + deviceList.get(0).getName());
            return deviceList.get(0);
        }else{
            K2Log.e(TAG, "没有搜索到指定型号的SSID：" + model);
            return null;
        }
    }

    /**
     * Starts a 90-second provisioning run that ticks about once a second. A run still in progress
     * is closed first, which also clears its device list.
     */
    public void startConfig(BaseActivity context, WiFiConfig config){
        wifiConfig = config;
        if(timer != null){
            instance().close();
        }
        timer = new CountDownTimer(90000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // A scan that could not start, as while the adapter is still turning on, starts
                // again here.
                if(scanCallback == null && !hasConnect && deviceList.isEmpty()){
                    scanDevice(context);
                }
                // Connecting waits until about 10 s have passed (90000 − 80000 ms) so the scan can
                // gather candidates. Ticks at about 90000 to 81000 ms left only scan; from the
                // tick near 80000 onward, each tick without a connection picks a device by model
                // and connects.
                if(!hasConnect && millisUntilFinished <= 80000){
                    BleDevice item = getBleDevice(config.getModel());
                    if(item != null){
                        stopScanDevice();
                        connect(context, item.getAddress());
                    }
                }
            }

            @Override
            public void onFinish() {
                // Fires after 90 s unless close cancelled the timer first; it ends the run and
                // reports code 5 to the view.
                K2Log.e("蓝牙配网超时");
                instance().close();
                context.sendToView("javascript:notify(5, '', '')");
                timer = null;
            }
        };
        // The first scan starts at once; if startLeScan fails, onTick starts it again.
        scanDevice(context);
        timer.start();
    }
}
