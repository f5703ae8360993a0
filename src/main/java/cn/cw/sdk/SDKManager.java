/*
 * Process-wide singleton that loads the CloudSDK native library when the class loads and declares
 * the native SDK calls. init registers this object as the native callback. Every onNotify it
 * receives is then fanned out to the listeners registered with addListener.
 */
package cn.cw.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * SDK管理类，负责初始化SDK并转发事件到APP层
 */
public class SDKManager implements ICallback {
    private static final SDKManager manager = new SDKManager();
    /**
     * A synchronized list, so listeners can be added and removed from different threads.
     */
    private final List<ICallback> list = Collections.synchronizedList(new ArrayList<ICallback>());

    static {
        // If the library cannot be loaded, the class fails to initialize on first use and
        // instance() becomes unusable.
        System.loadLibrary("CloudSDK");
    }

    private SDKManager() {
    }

    public static SDKManager instance() {
        return manager;
    }

    //调用SDK初始化，client相关的属性请覆盖Client中的默认值
    public void init(Client client) {
        // Passing this as the callback routes native events into onNotify and on to the listeners.
        initSDK(client, this);
    }

    public void addListener(ICallback listener) {
        // Listeners are compared with equals, so registering the same listener twice leaves a
        // single entry.
        if (list.contains(listener))
            return;
        list.add(listener);
    }

    public void removeListener(ICallback listener) {
        list.remove(listener);
    }

    @Override
    public void onNotify(int msgType, String deviceId, String msg) {
        // A copy is walked, so a listener may add or remove listeners, from any thread, meanwhile.
        for (ICallback callback : list.toArray(new ICallback[0])) {
            // Null entries are skipped.
            if (callback != null) {
                callback.onNotify(msgType, deviceId, msg);
            }
        }
    }

    public native void initDevices(String json, String uid);

    //client:APP客户端参数 callback:事件回调对象
    public native void initSDK(Client client, ICallback callback);

    //登录到云平台
    public native void login(String username, String password, int platformId);

    //退出登录，注销信息
    public native void logout();

    //判断是否处于登录状态
    public native boolean isLogin();

    //操作设备
    public native void opt(String deviceId, String domain, String cmd);

    //获取设备状态值
    public native void query(String deviceId);

    //切换运行模式
    public native void runSwap(int mode);

    //设置设备配网操作
    public native void startConfig(String uid, String ssid, String password, int isReset);

    //取消设备配网操作
    public native void stopConfig();

    //设置订阅设备号
    public native void subscribe(String deviceId);

    //取消订阅设备号
    public native void unSubscribe(String deviceId);

}
