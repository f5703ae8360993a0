/*
 * Holds a scanned device's name and address. The two-argument constructor stamps the current time
 * and setTime lets a later sighting refresh it; the empty constructor leaves it at 0.
 */
package cn.cw.app.domain;

/**
 * 扫描到的蓝牙设备
 */
public class BleDevice {
    private String name;
    private String address;
    // 最后一次扫描到的时间
    private long time;

    public BleDevice() {
    }

    public BleDevice(String name, String address) {
        this.name = name;
        this.address = address;
        this.time = System.currentTimeMillis();
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
