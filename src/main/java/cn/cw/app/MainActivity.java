/*
 * Sets APP_STATUS to 1 before BaseActivity's setup runs, then loads main.html from assets into the
 * inherited webView.
 */
package cn.cw.app;

import android.os.Bundle;

/**
 * 启动页：标记正常启动，打开主页面
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        App.APP_STATUS = 1;
        super.onCreate(savedInstanceState);
        webView.loadUrl("file:///android_asset/main.html");
    }
}
