/*
 * Single-method callback that receives a request result as a raw string.
 */
package cn.cw.app.constant;

public interface HttpCallback {
    void onResult(String result);
}
