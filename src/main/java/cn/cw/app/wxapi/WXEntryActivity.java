/*
 * Receives WeChat SDK callbacks and, for an authorization response, trades the returned code for
 * an account by POSTing it to /user/third/regist. onCreate and onNewIntent hand the incoming
 * intent to IWXAPI.handleIntent, which calls back onReq or onResp on this activity. onResp then
 * reports one of three outcomes through the SDKManager singleton: failure, a request to bind a
 * phone, or a successful login. It reports each one as a NOTIFY_APP event, with the WebNotify code
 * turned into a string in the deviceId argument.
 */
package cn.cw.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.cw.app.R;
import cn.cw.app.constant.Config;
import cn.cw.app.constant.Constant;
import cn.cw.app.constant.HttpCallback;
import cn.cw.app.constant.WebNotify;
import cn.cw.app.service.HttpRequest;
import cn.cw.app.utils.CacheUtil;
import cn.cw.app.utils.K2Log;
import cn.cw.sdk.NotifyType;
import cn.cw.sdk.SDKManager;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理授权获取到的Code，使用Code进行登录
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXEntryActivity";
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The IWXAPI is built with the configured app ID and signature checking off. It must exist
        // before onNewIntent runs, because that method uses it without a null check.
        api = WXAPIFactory.createWXAPI(this, Config.WX_APP_ID, false);

        // If handleIntent throws, the exception is only printed and onResp is never reached, so
        // the activity is not finished by this path.
        try {
            //处理回调
            api.handleIntent(getIntent(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that a later getIntent returns this newest callback rather
        // than the one that first started the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    //微信请求数据
    @Override
    public void onReq(BaseReq req) {
        K2Log.i(TAG, "微信请求消息：" + req.getType() + "  " + req.toString());
    }

    //授权后重新进入到APP
    @Override
    public void onResp(BaseResp baseResp) {
        int result;
        // Maps the SDK error code to a string resource ID for the log below. Any code not listed
        // falls to wx_unknown.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = R.string.wx_success;
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = R.string.wx_cancel;
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = R.string.wx_deny;
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                result = R.string.wx_unsupported;
                break;
            default:
                result = R.string.wx_unknown;
                break;
        }

        // Only authorization responses start the login flow. Any other response type skips
        // straight to finish.
        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            final SendAuth.Resp resp = (SendAuth.Resp) baseResp;

            String code = resp.code;
            K2Log.i(TAG, "微信收到授权响应消息Code：" + code + " Result:" + result);

            // A null code sends WEB_THIRD_FAILED instead of calling the server.
            if (code != null) {
                // JSONObject.quote escapes the code and wraps it in quotes, so a code abc gives
                // {"code":"abc","type":"wechat"}.
                String json = "{\"code\":" + JSONObject.quote(code) + ",\"type\":\"wechat\"}";

                HttpRequest.load("/user/third/regist", "POST", json, false, false,
                        new HttpCallback() {
                            @Override
                            public void onResult(String content) {
                                K2Log.i(TAG, "接口(/user/third/regist)成功返回");
                                try {
                                    JSONObject json = new JSONObject(content);
                                    // optInt returns 0 when the key is missing, so a body without
                                    // "code" is treated as success.
                                    if (json.optInt("code") != 0) {
                                        K2Log.i(TAG, "微信授权登录失败：" + json.optString("msg"));
                                        SDKManager.instance().onNotify(NotifyType.NOTIFY_APP, String.valueOf(WebNotify.WEB_THIRD_FAILED), "");
                                        return;
                                    }

                                    String username = json.optString("telephone");
                                    // optString returns "" for a missing key. No telephone means
                                    // the account needs a phone bound first, so the uid is passed
                                    // as the message.
                                    if (TextUtils.isEmpty(username)) {
                                        SDKManager.instance().onNotify(NotifyType.NOTIFY_APP, String.valueOf(WebNotify.WEB_THIRD_BIND_PHONE), json.optString("uid"));
                                        return;
                                    }

                                    // The server token is used as the password for the SDK login
                                    // and is cached under USER_PWD.
                                    String passwd = json.optString("token");

                                    K2Log.i(TAG, "微信登录保存信息");
                                    // The credentials are cached before login starts, so they are
                                    // stored whatever the login outcome turns out to be.
                                    CacheUtil.addCache(Constant.USER_NAME, username);
                                    CacheUtil.addCache(Constant.USER_PWD, passwd);

                                    // The app is told a login is under way before the native login
                                    // call is made.
                                    SDKManager.instance().onNotify(NotifyType.NOTIFY_APP, String.valueOf(WebNotify.WEB_THIRD_LOGINING), "");
                                    SDKManager.instance().login(username, passwd, Config.PLATFORM_ID);
                                } catch (JSONException e) {
                                    K2Log.e(TAG, "微信授权返回结果转换异常：" + e.getMessage(), e);
                                    SDKManager.instance().onNotify(NotifyType.NOTIFY_APP, String.valueOf(WebNotify.WEB_THIRD_FAILED), "");
                                }
                            }
                        });
            } else {
                K2Log.i(TAG, "用户在微信中拒绝授权");
                SDKManager.instance().onNotify(NotifyType.NOTIFY_APP, String.valueOf(WebNotify.WEB_THIRD_FAILED), "");
            }
        }
        // Runs for every response, including right after the HTTP request has been started.
        finish();
    }

}
