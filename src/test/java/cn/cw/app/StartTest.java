/*
 * Robolectric tests of app start-up. Launching MainActivity through AppRule must load the asset
 * main page, expose the page bridge, set App.APP_STATUS to 1, create three notification channels
 * and start CookService. A WebActivity opened while APP_STATUS is 0 either restarts the app or,
 * when its intent carries channel, url and position extras, loads the page directly. A start
 * leaves the static APP_STATUS at 1, so the page cases set it to 0 themselves before opening an
 * activity.
 */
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

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void launcherOpensMainPageWithBridgeAfterAppSetUp() {
        MainActivity activity = app.start();
        // Robolectric's WebView shadow records the URL instead of rendering it, so this is the
        // address the activity asked to load.
        String opened = shadowOf(activity.getWebView()).getLastLoadedUrl();
        System.out.println("WebView opened: " + opened);

        assertEquals("file:///android_asset/main.html", opened);
        assertTrue(FileUtil.existInAssets(activity, "main.html"));
        assertNotNull(AppRule.bridge(activity));
        assertEquals(1, App.APP_STATUS);
        Application application = RuntimeEnvironment.getApplication();
        NotificationManager manager = application.getSystemService(NotificationManager.class);
        // Start-up must leave exactly three channels, so adding or removing a channel in the app
        // changes this count.
        assertEquals(3, manager.getNotificationChannels().size());
        Intent service = shadowOf(application).getNextStartedService();
        assertEquals(CookService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void pageWithoutNormalStartRestartsTheApp() {
        App.APP_STATUS = 0;
        WebActivity page = app.open(WebActivity.class, new Intent(RuntimeEnvironment.getApplication(), WebActivity.class));

        assertTrue(page.isFinishing());
        Intent restart = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The flags must equal NEW_TASK | CLEAR_TASK exactly, so any extra flag on the restart
        // intent fails here.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
    }

    @Test
    public void pageFromNotificationOpensWithoutRestart() {
        App.APP_STATUS = 0;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("channelId", "device").putExtra("url", "main.html").putExtra("position", "local");
        WebActivity page = app.open(WebActivity.class, intent);

        assertEquals(1, App.APP_STATUS);
        assertEquals("file:///android_asset/main.html", shadowOf(page.getWebView()).getLastLoadedUrl());
    }
}
