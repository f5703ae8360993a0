/*
 * Hides the action bar right after the standard setup; a theme with no action bar gives null, and
 * then nothing is done.
 */
package cn.cw.app;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;

/**
 * 无标题栏的页面基类
 */
public class FullScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }
}
