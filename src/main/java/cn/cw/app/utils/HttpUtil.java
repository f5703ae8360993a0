/*
 * Sends JSON requests and streams file downloads and uploads with HttpURLConnection, blocking the
 * calling thread until each one ends. The get, post, put and delete methods all go through
 * request(). That method opens the connection, adds the sign headers and the uid and token headers
 * where asked, writes the body, and returns either the response text or an error JSON built from
 * Errors. IO failures therefore come back as a string rather than an exception. Download and
 * upload report through DownCallback: onProgress after each buffer copied, then onFinish or
 * onFail.
 */
package cn.cw.app.utils;

import cn.cw.app.App;
import cn.cw.app.constant.Config;
import cn.cw.app.constant.DownCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP请求工具类：失败时返回Errors中的{"code":..,"msg":..}
 */
public class HttpUtil {
    private static final String TAG = "HttpUtil";
    /**
     * Milliseconds, used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 15000;

    public static String get(String uri, boolean needSign, boolean withUid) {
        return request("GET", uri, null, needSign, withUid);
    }

    public static String post(String uri, String params, boolean needSign, boolean withUid) {
        return request("POST", uri, params, needSign, withUid);
    }

    public static String put(String uri, String params, boolean needSign, boolean withUid) {
        return request("PUT", uri, params, needSign, withUid);
    }

    public static String delete(String uri, String params, boolean needSign, boolean withUid) {
        return request("DELETE", uri, params, needSign, withUid);
    }

    private static String request(String method, String uri, String params, boolean needSign, boolean withUid) {
        HttpURLConnection conn = null;
        try {
            conn = open(uri);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            if (needSign) {
                // Signing comes before the body is written because request headers cannot be set
                // once the output has started.
                sign(conn, params);
            }
            // A null token is sent as an empty header rather than left out.
            if (withUid && Util.notEmpty(App.uid)) {
                conn.setRequestProperty("uid", App.uid);
                conn.setRequestProperty("token", App.token == null ? "" : App.token);
            }
            // GET never sends a body even when params is given; for other methods a null params
            // sends no body.
            if (params != null && !"GET".equals(method)) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(params.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode performs the exchange; the second call in the log line returns the
            // code already received.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                K2Log.e(TAG, method + " " + uri + " 返回状态：" + conn.getResponseCode());
                return error(Errors.ERROR_SERVER);
            }
            String body = read(conn.getInputStream());
            // An empty 200 body is reported as ERROR_DATA_NULL, so callers need not test for a
            // blank string.
            if (body.isEmpty()) {
                return error(Errors.ERROR_DATA_NULL);
            }
            return body;
        } catch (IOException e) {
            K2Log.e(TAG, method + " " + uri + " 请求异常：" + e.getMessage(), e);
            return error(Errors.ERROR_EXCEPTION);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 下载文件到savePath，进度以(总长度, 已下载)回报
     */
    public static void download(String url, String savePath, DownCallback callback) {
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                callback.onFail(Errors.ERROR_SERVER.getMsg());
                return;
            }
            // This is -1 when the server sends no length, and it is passed to onProgress as is.
            long total = conn.getContentLengthLong();
            File file = new File(savePath);
            File dir = file.getParentFile();
            // Missing parent folders are created; if mkdirs fails, a write error is reported
            // before the body is read.
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                callback.onFail(Errors.ERROR_WRITE_EXCEPTION.getMsg());
                return;
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                copy(in, out, total, callback);
            }
            callback.onFinish(savePath);
        } catch (FileNotFoundException e) {
            K2Log.e(TAG, "保存文件失败：" + savePath, e);
            callback.onFail(Errors.ERROR_WRITE_EXCEPTION.getMsg());
        } catch (IOException e) {
            K2Log.e(TAG, "下载异常：" + url, e);
            callback.onFail(Errors.ERROR_EXCEPTION.getMsg());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 上传文件，进度以(总长度, 已上传)回报，完成时onFinish得到服务器的回答
     */
    public static void upload(String uri, String filePath, DownCallback callback) {
        File file = new File(filePath);
        // A missing path or a directory fails at once, without opening a connection.
        if (!file.isFile()) {
            callback.onFail(Errors.ERROR_DATA_NULL.getMsg());
            return;
        }
        HttpURLConnection conn = null;
        try {
            conn = open(uri);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            // Fixed-length streaming sends the body as it is written instead of buffering the
            // whole file in memory, and it needs exactly file.length() bytes.
            conn.setFixedLengthStreamingMode(file.length());
            try (InputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream()) {
                copy(in, out, file.length(), callback);
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                callback.onFail(Errors.ERROR_SERVER.getMsg());
                return;
            }
            // Here onFinish receives the server's response text, not a file path as it does in
            // download.
            callback.onFinish(read(conn.getInputStream()));
        } catch (IOException e) {
            K2Log.e(TAG, "上传异常：" + filePath, e);
            callback.onFail(Errors.ERROR_EXCEPTION.getMsg());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Progress is reported after every buffer; for example, a 20,000-byte stream read in full
     * 8192-byte chunks reports 8192, 16384 and 20000.
     */
    private static void copy(InputStream in, OutputStream out, long total, DownCallback callback) throws IOException {
        byte[] buffer = new byte[8192];
        long current = 0;
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
            current += len;
            callback.onProgress(total, current);
        }
    }

    private static HttpURLConnection open(String uri) throws IOException {
        // Absolute http and https urls are used as given; anything else is appended to
        // Config.API_SERVER.
        String url = uri.startsWith("http://") || uri.startsWith("https://") ? uri : Config.API_SERVER + uri;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return conn;
    }

    /**
     * 签名：appId、时间戳和 md5(appId + 时间戳 + 参数 + appKey)
     */
    private static void sign(HttpURLConnection conn, String params) {
        // One timestamp value is used both in the hashed text and in the header, so the two always
        // agree.
        String timestamp = String.valueOf(System.currentTimeMillis());
        String text = Config.APP_ID + timestamp + (params == null ? "" : params) + Config.APP_KEY;
        try {
            StringBuilder sign = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // %02x keeps leading zeros, so the 16-byte MD5 becomes 32 lowercase hex
                // characters.
                sign.append(String.format("%02x", b));
            }
            conn.setRequestProperty("appId", Config.APP_ID);
            conn.setRequestProperty("timestamp", timestamp);
            conn.setRequestProperty("sign", sign.toString());
        } catch (NoSuchAlgorithmException e) {
            K2Log.e(TAG, "签名失败：" + e.getMessage(), e);
        }
    }

    private static String read(InputStream in) throws IOException {
        // The try-with-resources closes the caller's stream once it has been read.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = input.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return out.toString("UTF-8");
        }
    }

    private static String error(Errors error) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", error.getCode());
            json.put("msg", error.getMsg());
        } catch (JSONException e) {
            // A JSONException is only logged, and whatever the object holds so far is still
            // returned.
            K2Log.e(TAG, e.getMessage(), e);
        }
        return json.toString();
    }
}
