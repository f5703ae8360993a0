package cn.cw.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import cn.cw.app.service.CookService;
import cn.cw.app.utils.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensMainPageWithBridgeAfterAppSetUp() {
        MainActivity activity = AppRule.start();
        String opened = shadowOf(activity.getWebView()).getLastLoadedUrl();
        System.out.println("WebView opened: " + opened);

        assertEquals("file:///android_asset/main.html", opened);
        assertTrue(FileUtil.existInAssets(activity, "main.html"));
        assertNotNull(AppRule.bridge(activity));
        assertEquals(1, App.APP_STATUS);
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(3, manager.getNotificationChannels().size());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(CookService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void pageWithoutNormalStartRestartsTheApp() {
        App.APP_STATUS = 0;
        WebActivity page = Robolectric.buildActivity(WebActivity.class).setup().get();

        assertTrue(page.isFinishing());
        Intent restart = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
    }

    @Test
    public void pageFromNotificationOpensWithoutRestart() {
        App.APP_STATUS = 0;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("channelId", "device").putExtra("url", "main.html").putExtra("position", "local");
        WebActivity page = Robolectric.buildActivity(WebActivity.class, intent).setup().get();

        assertEquals(1, App.APP_STATUS);
        assertEquals("file:///android_asset/main.html", shadowOf(page.getWebView()).getLastLoadedUrl());
    }
}
