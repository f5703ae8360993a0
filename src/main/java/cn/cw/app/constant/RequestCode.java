/*
 * Integer request codes for album, camera, clip, Wi-Fi, write, load, file chooser and BLE
 * requests, numbered 1 to 15 with no repeats.
 */
package cn.cw.app.constant;

public interface RequestCode {
    int ALBUM_RESULT = 0x01;
    int ALBUM_VIDEO_RESULT = 0x02;
    int CAMERA_RESULT = 0x03;
    int CLIP_RESULT = 0x04;
    int ALBUM_FOR_OPEN = 0x05;
    int ALBUM_FOR_OPEN_VIDEO = 0x06;
    int CAMERA_FOR_CODE = 0x07;
    int CAMERA_FOR_TAKE = 0x08;
    int WIFI_FOR_QUERY = 0x09;
    /**
     * The hex literals above equal 1 to 9, so this decimal run continues the sequence.
     */
    int CODE_REQUEST = 10;
    int WRITE_FOR_UPDATE = 11;
    int LOAD_FOR_DEVICE = 12;
    int REQUEST_SELECT_FILE = 13;
    int FILECHOOSER_RESULTCODE = 14;
    int BLE_REQUEST = 15;
}
