package cn.cw.app;

import android.os.Bundle;

/**
 * 打开一个页面：position为local时取assets中的页面，为sdcard时取外部存储中的页面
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
        if ("local".equals(position)) {
            webView.loadUrl("file:///android_asset/" + url);
        } else if ("sdcard".equals(position)) {
            webView.loadUrl("file://" + url);
        }
    }
}
