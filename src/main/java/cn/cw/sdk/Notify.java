package cn.cw.sdk;

/**
 * Ordinals do not match NotifyType after NOTIFY_CONNECTED. For example, NOTIFY_CONFIG_ACK has
 * ordinal 3 but NotifyType value 4, so ordinal() must not be used as msgType.
 */
public enum Notify {
    NOTIFY_UNCONNECTED,     //未连接状态
    NOTIFY_CONNECTING,      //连接中状态
    NOTIFY_CONNECTED,       //已连接状态
    NOTIFY_CONFIG_ACK,      //配网应答
    NOTIFY_CONFIG_TIMEOUT,  //配网超时
    NOTIFY_NOTIFY,          //内部通知
    NOTIFY_ALARM,           //报警通知
    NOTIFY_OFFICIAL,        //官方通知
    NOTIFY_FAULT,           //故障通知
    NOTIFY_LOCAL_ONLINE,    //本地在线
    NOTIFY_LOCAL_OFFLINE,   //本地离线
    NOTIFY_ONLINE,          //云端在线
    NOTIFY_OFFLINE,         //云端离线
    NOTIFY_POST,            //属性上报
    NOTIFY_QUERY_RESP,      //查询应答
    NOTIFY_QUERY_TIMEOUT,   //查询超时
    NOTIFY_OPT_TIMEOUT,     //操作超时
    NOTIFY_UPGRADE,         //升级通知
    NOTIFY_UNSUBSCRIBE      //取消订阅
}
