/*
 * Wraps HttpUtil. get, post, put and delete call it on the caller's thread. load, download and
 * upload each start a new thread named HttpRequest, and their callbacks run on that thread. load
 * picks the HTTP call from the method name, and for an ApiCallback it splits responses into
 * success and failure by their JSON code.
 */
package cn.cw.app.service;

import cn.cw.app.constant.ApiCallback;
import cn.cw.app.constant.Config;
import cn.cw.app.constant.DownCallback;
import cn.cw.app.constant.HttpCallback;
import cn.cw.app.utils.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest {

    private static List<String> loadingList = new ArrayList<>();

    public static String get(String url, boolean tag, boolean token){
        return HttpUtil.get(url, tag, token);
    }

    public static String post(String url, String params, boolean tag, boolean token){
        return HttpUtil.post(url, params, tag, token);
    }

    public static String put(String url, String params, boolean tag, boolean token){
        return HttpUtil.put(url, params,tag,token);
    }

    public static String delete(String url, String params, boolean tag, boolean token){
        return HttpUtil.delete(url, params, tag, token);
    }

    /**
     * POST to the bind path for uuid with needSign set and withUid unset; the response reaches
     * callback through load's code check.
     */
    public static void bind(String uuid, String params, ApiCallback callback){
        load("/user/bind/" + uuid, "POST", params, true, false, callback);
    }

    /**
     * GET of the newest Android version for this app's number, with both flags unset.
     */
    public static void getNewestVersion(ApiCallback callback){
        load("/app/version/android/" + Config.APP_NUM,"GET", null, false, false, callback);
    }

    public static void load(String uri, String method, String params, boolean needSign, boolean withUid, HttpCallback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String msg;
                // Method names match case-insensitively; any other name, including null, is sent
                // as PUT.
                if ("GET".equalsIgnoreCase(method)) {
                    msg = HttpUtil.get(uri, needSign, withUid);
                } else if ("POST".equalsIgnoreCase(method)) {
                    msg = HttpUtil.post(uri, params, needSign, withUid);
                } else if("DELETE".equalsIgnoreCase(method)){
                    msg = HttpUtil.delete(uri, params, needSign, withUid);
                }else {
                    msg = HttpUtil.put(uri, params,needSign,withUid);
                }

                // An ApiCallback gets onSuccess when code is 0 and onFail otherwise. optInt gives
                // 0 when code is absent, so such a response counts as success. Any other callback
                // receives the raw response text.
                if (callback instanceof ApiCallback){
                    try {
                        JSONObject json = new JSONObject(msg);
                        if (json.optInt("code") == 0) {
                            ((ApiCallback) callback).onSuccess(json);
                        } else {
                            ((ApiCallback) callback).onFail(json);
                        }
                    } catch (JSONException e) {
                        // A response that is not valid JSON only prints the stack trace, and the
                        // ApiCallback is not called at all.
                        e.printStackTrace();
                    }

                } else {
                    callback.onResult(msg);
                }
            }
        },"HttpRequest");
        thread.start();
    }

    public static void download(String url, String savePath, DownCallback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The callback is passed to HttpUtil as is, so progress and results come from
                // HttpUtil on this worker thread.
                HttpUtil.download(url, savePath, callback);
            }
        },"HttpRequest");
        thread.start();
    }

    public static void upload(String uri, String filePath, DownCallback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpUtil.upload(uri, filePath, callback);
            }
        },"HttpRequest");
        thread.start();
    }
}
