/*
 * Loads the page named by the intent's url extra. When position is sdcard it is read as an
 * absolute file path; in every other case, including a missing position, it is read as a path
 * under assets. Nothing is loaded if the base setup left no webView.
 */
package cn.cw.app;

import android.os.Bundle;

/**
 * 打开一个页面：position为sdcard时取文件路径中的页面，否则（local或通知进入）取assets中的页面
 */
public class WebActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (webView == null) {
            return;
        }
        String url = getIntent().getStringExtra("url");
        String position = getIntent().getStringExtra("position");
        if ("sdcard".equals(position)) {
            webView.loadUrl("file://" + url);
        } else {
            webView.loadUrl("file:///android_asset/" + url);
        }
    }
}
