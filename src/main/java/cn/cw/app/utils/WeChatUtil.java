/*
 * Registers the app with the WeChat SDK and sends a login authorization request for the user-info
 * scope. A failed send is only logged, so the caller gets no signal.
 */
package cn.cw.app.utils;

import android.content.Context;

import cn.cw.app.constant.Config;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信授权登录，结果回到WXEntryActivity
 */
public class WeChatUtil {
    private static final String TAG = "WeChatUtil";

    public static void sendAuth(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, Config.WX_APP_ID, false);
        api.registerApp(Config.WX_APP_ID);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "cw_login";
        if (!api.sendReq(req)) {
            K2Log.e(TAG, "微信授权请求发送失败");
        }
    }
}
