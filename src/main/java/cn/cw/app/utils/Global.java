/*
 * Holds process-wide singletons: one BaseHandler that every sendMsg overload posts through, and a
 * shared BleDevice.
 */
package cn.cw.app.utils;

import android.os.Message;

import cn.cw.app.domain.BleDevice;
import cn.cw.app.service.BaseHandler;

/**
 * 一些全局请求
 */
public class Global {
    private static Global global = new Global();
    private static BaseHandler handler = new BaseHandler();
    /**
     * Public and not final, so any code can read or replace the shared device.
     */
    public static BleDevice device = new BleDevice();

    public static void sendMsg(int code, Object msg) {
        handler.sendMsg(handler.obtainMessage(code, msg));
    }

    public static void sendMsg(Message message) {
        // A prebuilt Message goes through sendProcessMsg(), a different BaseHandler path from the
        // other two overloads.
        handler.sendProcessMsg(message);
    }

    public static void sendMsg(int code) {
        handler.sendMsg(handler.obtainMessage(code));
    }

    private Global() {
    }

    public static Global instance() {
        return global;
    }
}
