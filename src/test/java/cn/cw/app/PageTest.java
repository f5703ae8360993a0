/*
 * Covers the bridge features that need no network: cache size and clearing, notifications and the
 * launcher badge, speech, opening and closing windows, the back key, the guide flag and the
 * BaseHandler message bus. Each test starts the app through AppRule, checks the Android side
 * through Robolectric shadows and checks the page side through the calls the app sent it.
 */
package cn.cw.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;

import cn.cw.app.service.BaseHandler;
import cn.cw.app.utils.CacheUtil;
import cn.cw.app.utils.Global;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Cache, notifications, speech, windows, the guide flag and the message bus. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void cacheSizeCountsK2AndClearDeletesIt() throws Exception {
        MainActivity main = app.start();
        BaseActivity.K2Bridge bridge = AppRule.bridge(main);
        // Only files under files/k2 count: 300 + 45 = 345 bytes, while other.txt's 7 bytes outside
        // k2 are left out.
        File k2 = new File(main.getFilesDir(), "k2");
        File a = new File(k2, "device/CW-A1/2/index.html");
        a.getParentFile().mkdirs();
        Files.write(a.toPath(), new byte[300]);
        Files.write(new File(k2, "b.txt").toPath(), new byte[45]);
        Files.write(new File(main.getFilesDir(), "other.txt").toPath(), new byte[7]);

        bridge.getCacheSize("s1");
        // After clearCache the same count is 0 and the device page under k2 is gone.
        bridge.clearCache();
        bridge.getCacheSize("s2");

        assertEquals(1, AppRule.sent("apiResult('s1', '345')"));
        assertEquals(1, AppRule.sent("apiResult('s2', '0')"));
        assertFalse(a.exists());
    }

    @Test
    public void notificationOpensPageWithExtrasAndBadgeIsSet() {
        MainActivity main = app.start();

        // The content intent opens WebActivity with the arguments as extras, with time 1000L
        // arriving as the string "1000". Opening it loads the url extra as an asset page.
        AppRule.bridge(main).showNotification("device", 7, "Oven", "Done", 1000L, "A1", "Kitchen");
        AppRule.bridge(main).showAppBadgeCount(3);

        Notification posted = main.getSystemService(NotificationManager.class).getActiveNotifications()[0].getNotification();
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(WebActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("device", open.getStringExtra("channelId"));
        assertEquals(7, open.getIntExtra("id", 0));
        assertEquals("Kitchen", open.getStringExtra("url"));
        assertEquals("A1", open.getStringExtra("param"));
        assertEquals("1000", open.getStringExtra("time"));
        WebActivity page = app.open(WebActivity.class, open);
        assertEquals("file:///android_asset/Kitchen", shadowOf(page.getWebView()).getLastLoadedUrl());
        // The badge count goes out as a BADGE_COUNT_UPDATE broadcast naming MainActivity as its
        // class.
        Intent badge = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).findFirst().get();
        assertEquals(3, badge.getIntExtra("badge_count", 0));
        assertEquals(MainActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
    }

    @Test
    public void speakSaysTheTextAndInitChecksChinese() {
        BaseActivity.K2Bridge bridge = AppRule.bridge(app.start());
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());

        // An init while Chinese is unavailable shows one toast; once Locale.CHINA is available a
        // second init adds none.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(1, ShadowToast.shownToastCount());
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(1, ShadowToast.shownToastCount());
        // QUEUE_FLUSH means a new text replaces anything still being spoken.
        bridge.speak("菜已做好", 1.5f, 0.8f);

        assertEquals("菜已做好", tts.getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.getQueueMode());
    }

    @Test
    public void openWindowOpensAssetPageAndHidesCaller() {
        MainActivity main = app.start();

        // openWindow starts WebActivity and finishes the caller; the new page loads main.html from
        // assets, and closeWindow finishes it.
        AppRule.bridge(main).openWindow("main.html", "1");

        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(main.isFinishing());
        WebActivity page = app.open(WebActivity.class, open);
        assertEquals("file:///android_asset/main.html", shadowOf(page.getWebView()).getLastLoadedUrl());
        AppRule.bridge(page).closeWindow();
        assertTrue(page.isFinishing());
    }

    @Test
    public void answerAfterThePageClosedIsDropped() {
        MainActivity main = app.start();
        ActivityController<WebActivity> page = Robolectric.buildActivity(WebActivity.class,
                new Intent(main, WebActivity.class).putExtra("url", "main.html").putExtra("position", "local")).setup();

        // Neither call may reach the page, the one made before destroy or the one after it, and
        // the call after destroy must not throw.
        page.get().sendToView("javascript:early()");
        page.destroy();
        page.get().sendToView("javascript:late()");

        assertEquals(0, AppRule.sent("early()") + AppRule.sent("late()"));
    }

    @Test
    public void backKeyAsksThePageOrGoesBack() {
        MainActivity main = app.start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // Back first asks the page with confirmExit(). After canBack(true) it calls goBack() on
        // the page. After canBack(false), on a WebView whose history can go back, it calls
        // WebView.goBack once.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, AppRule.sent("confirmExit()"));
        AppRule.bridge(main).canBack(true);
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, AppRule.sent("goBack()"));

        AppRule.bridge(main).canBack(false);
        main.getWebView().loadUrl("file:///android_asset/device.html");
        shadowOf(main.getWebView()).setCanGoBack(true);
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(main.getWebView()).getGoBackInvocations());
        AppRule.bridge(main).exit();
        assertTrue(main.isFinishing());
    }

    @Test
    public void guideIsStored() {
        // guide() stores true under sp_is_guide.
        AppRule.bridge(app.start()).guide();

        assertTrue(CacheUtil.getBoolean("sp_is_guide", false));
    }

    @Test
    public void messagesReachEveryRegisteredHandler() {
        List<String> got = new ArrayList<>();
        Handler first = new Handler(Looper.getMainLooper(), m -> got.add("first " + m.what + " " + m.obj));
        Handler second = new Handler(Looper.getMainLooper(), m -> got.add("second " + m.what + " " + m.obj));
        // Global.sendMsg, in each of its forms, reaches every handler added to the bus with
        // addSelf.
        BaseHandler bus = new BaseHandler();
        bus.addSelf(first);
        bus.addSelf(second);

        Global.sendMsg(1, "a");
        Global.sendMsg(Message.obtain(null, 2, "b"));
        bus.removeSelf(second);
        Global.sendMsg(3);
        bus.removeSelf(first);
        Global.sendMsg(4);
        // The handlers run on the main looper, so nothing is delivered until idle(). second was
        // removed before message 3 was sent, so it never gets 3, and message 4 reaches nobody.
        // Delivery goes by message, then by the order handlers were added.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("first 1 a", "second 1 a", "first 2 b", "second 2 b", "first 3 null"), got);
    }
}
