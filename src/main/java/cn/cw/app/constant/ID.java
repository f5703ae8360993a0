/*
 * Integer message codes in the 2000s for Bluetooth scanning, device connection events and skipping
 * the guide; no two values repeat.
 */
package cn.cw.app.constant;

public interface ID {

    int BLUE_AUTO_CHECK = 2001;

    int BLUE_NOT_SUPPORT = 2016;

    int BLUE_STOP_SCAN = 2021;

    int MSG_DEVICE_CONNECTED_SUCCESS = 2003;

    int MSG_DEVICE_CONNECTED_FALIED = 2004;

    int MSG_DEVICE_DISCONNECTED = 2005;

    int MSG_FIND_DEVICE = 2017;

    int MSG_CHOOSE_DEVICE = 2018;

    int GUIDE_SKIP = 2020;
}
