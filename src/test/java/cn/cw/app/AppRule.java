package cn.cw.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Starts the app as the launcher does, reaches its page bridge, and closes its pages after. */
public class AppRule extends ExternalResource {
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    public MainActivity start() {
        PageShadow.URLS.clear();
        forgetFileProviderRoots();
        return open(Robolectric.buildActivity(MainActivity.class));
    }

    public <T extends Activity> T open(Class<T> type, Intent intent) {
        return open(Robolectric.buildActivity(type, intent));
    }

    /** A device keeps its storage; Robolectric gives each test a new one, past FileProvider's cached roots. */
    private static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private <T extends Activity> T open(ActivityController<T> controller) {
        opened.add(controller);
        return controller.setup().get();
    }

    @Override
    protected void after() {
        for (ActivityController<? extends Activity> controller : opened) {
            if (!controller.get().isDestroyed()) {
                controller.destroy();
            }
        }
    }

    public static BaseActivity.K2Bridge bridge(BaseActivity activity) {
        return (BaseActivity.K2Bridge) shadowOf(activity.getWebView()).getJavascriptInterface("K2Bridge");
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

    /** The page's javascript: calls that start with the given text. */
    public static long sent(String prefix) {
        shadowOf(Looper.getMainLooper()).idle();
        return PageShadow.URLS.stream().filter(u -> u.startsWith("javascript:" + prefix)).count();
    }
}
