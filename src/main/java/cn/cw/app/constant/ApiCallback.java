/*
 * Base HTTP callback: the success and result hooks do nothing until a subclass overrides them,
 * while failures are logged by default.
 */
package cn.cw.app.constant;

import android.util.Log;

import org.json.JSONObject;

public abstract class ApiCallback implements HttpCallback {
    public void onSuccess(JSONObject response) {

    }

    public void onResult(String result) {

    }

    public void onFail(JSONObject err) {
        Log.e("ApiCallback", err.toString());
    }
}
