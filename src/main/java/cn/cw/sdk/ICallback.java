/*
 * Event sink for SDK notifications: a message type, a device ID and a message.
 */
package cn.cw.sdk;

public interface ICallback {
    void onNotify(int msgType, String deviceId, String msg);
}
