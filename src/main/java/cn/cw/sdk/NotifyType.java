package cn.cw.sdk;

/**
 * Integer msgType codes. The SDK uses 0–21 and 99, while 200 and above are app-local events sent
 * through SDKManager.onNotify.
 */
public interface NotifyType {
    int NOTIFY_UNCONNECTED       = 0;   //未连接状态
    int NOTIFY_CONNECTING        = 1;   //连接状态
    int NOTIFY_CONNECTED         = 2;   //已连接状态
    int NOTIFY_KICKOUT           = 3;   //被强制退出
    int NOTIFY_CONFIG_ACK        = 4;   //配置ACK
    int NOTIFY_CONFIG_TIMEOUT    = 5;   //配置超时
    int NOTIFY_NOTIFY            = 6;   //设备通知
    int NOTIFY_ALARM             = 7;   //设备告警
    int NOTIFY_OFFICIAL          = 8;   //官方告警
    int NOTIFY_FAULT             = 9;   //设备故障
    int NOTIFY_LOCAL_ONLINE      = 10;  //本地在线
    int NOTIFY_LOCAL_OFFLINE     = 11;  //本地离线
    int NOTIFY_ONLINE            = 12;  //云端在线
    int NOTIFY_OFFLINE           = 13;  //云端离线
    int NOTIFY_POST              = 14;  //属性上报
    int NOTIFY_QUERY_RESP        = 15;  //查询应答
    int NOTIFY_QUERY_TIMEOUT     = 16;  //查询超时
    int NOTIFY_OPT_TIMEOUT       = 17;  //操作超时
    int NOTIFY_UPGRADE           = 18;  //升级通知
    int NOTIFY_PWD_ERROR         = 19;  //密码错误
    int NOTIFY_AP_CONFIG_ACK     = 20;  //AP模式配置返回
    int NOTIFY_AP_CONFIG_CANCEL  = 21;  //AP模式放弃配置
    int NOTIFY_ERROR             = 99;  //SDK错误通知

    int NOTIFY_APP				 = 200;	//本地APP通知
    int NOTIFY_CONFIG_NO_DEVICE  = 201; //没有配置设备
}
