package cn.cw.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

/** Starts the app as the launcher does and reaches its page bridge. */
public class AppRule {

    public static MainActivity start() {
        PageShadow.URLS.clear();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static BaseActivity.K2Bridge bridge(BaseActivity activity) {
        ShadowWebView web = shadowOf(activity.getWebView());
        return (BaseActivity.K2Bridge) web.getJavascriptInterface("K2Bridge");
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out; page got " + PageShadow.URLS);
    }

    /** True once the page was sent a javascript: call that starts with the given text. */
    public static boolean sent(String prefix) {
        return PageShadow.URLS.stream().anyMatch(u -> u.startsWith("javascript:" + prefix));
    }
}
