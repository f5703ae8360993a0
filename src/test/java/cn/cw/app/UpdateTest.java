/*
 * Runs the upgrade flow against a local Backend HTTP server on port 8090. The bridge's upgrade()
 * queries the version JSON and opens UpdateAppActivity when the served version is newer. That
 * screen's confirm dialog then downloads the APK with a progress notification and starts the
 * installer, asks for storage permission, opens a browser, or closes. The server, its temp data
 * folder and its request list are shared by every test in the class. So each test rewrites the
 * version file and resets the UpdateService.instance() modes first, and counts or searches
 * Backend.requests to prove what was fetched.
 */
package cn.cw.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import cn.cw.app.constant.RequestCode;
import cn.cw.app.update.NotificationUtils;
import cn.cw.app.update.UpdateAppActivity;
import cn.cw.app.update.UpdateBean;
import cn.cw.app.update.UpdateService;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import stub.Backend;

/** upgrade(): from the version query to the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public final AppRule app = new AppRule();
    private static Path data;
    private static Backend backend;
    /**
     * Only the length of this APK is compared with the downloaded update.apk, so its content does
     * not matter.
     */
    private static final byte[] APK = new byte[300000];

    @BeforeClass
    public static void startBackend() throws Exception {
        // A fresh temp folder each run, so no file left from an earlier run can answer a request.
        data = Files.createTempDirectory("backend");
        Files.createDirectories(data.resolve("app/version/android"));
        Files.write(data.resolve("app/cw.apk"), APK);
        // The app's requests must reach this port to be answered from data until stopBackend.
        backend = new Backend(8090, data);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void newerVersion() throws Exception {
        // Written before every test because failedQueryShowsToast deletes it; Backend answers the
        // query from this .json file. versionCode 2 must exceed the app's own code for the update
        // screen to open. The url is a bare path, which browser mode passes on unchanged.
        Files.write(data.resolve("app/version/android/12.json"),
                "{\"code\":0,\"data\":{\"versionCode\":2,\"versionName\":\"1.1\",\"url\":\"/app/cw.apk\"}}".getBytes());
        // Every test starts in app-download, version-code mode, whatever an earlier test set on
        // the same instance(), such as browser download.
        UpdateService.instance().downBy(UpdateService.DOWNLOAD_BY_APP).checkBy(UpdateService.CHECK_BY_VERSION_CODE);
    }

    /**
     * upgrade() answers asynchronously, so this polls with AppRule.waitFor until MainActivity has
     * started something. It checks that the activity is UpdateAppActivity, then builds that
     * activity from the same intent so its confirm dialog is shown.
     */
    private UpdateAppActivity openUpdateScreen(MainActivity main) {
        AppRule.bridge(main).upgrade();
        AppRule.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UpdateAppActivity.class.getName(), intent.getComponent().getClassName());
        return app.open(UpdateAppActivity.class, intent);
    }

    /**
     * The dialog shown last, as recorded by Robolectric; in these tests it is the update screen's
     * confirm dialog.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void confirmDownloadsWithProgressThenInstalls() throws Exception {
        // Granting storage first lets confirm go straight to the download instead of to the
        // permission request that confirmWithoutStorageAsksFirst expects.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = app.start();
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        UpdateAppActivity screen = openUpdateScreen(main);
        // A marker notification before the download and another after it show which id the
        // progress notification used in between.
        NotificationUtils.showNotification(main, "app", 1, "before", "", null, null, null);
        int before = lastId(notifications);

        // The confirm title must show versionName 1.1 from the served JSON.
        assertTrue(((TextView) dialog().findViewById(R.id.dialog_confirm_title)).getText().toString().contains("1.1"));
        dialog().findViewById(R.id.dialog_confirm_sure).performClick();
        // The download runs while the test polls until the update screen starts the installer.
        AppRule.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);

        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK reaches the installer through a URI whose authority is cn.cw.app.fileprovider,
        // not through a plain file path.
        assertEquals("cn.cw.app.fileprovider", install.getData().getAuthority());
        // All 300000 bytes must land in update.apk under the app's external files folder.
        assertEquals(APK.length, new File(screen.getExternalFilesDir(null), "update.apk").length());
        assertTrue(screen.isFinishing());
        // the progress notification took the next id, and is gone at the end
        NotificationUtils.showNotification(main, "app", 2, "after", "", null, null, null);
        // Worked example: if the first marker got id 5, the progress notification took 6 and this
        // marker 7, so the highest id is before + 2. An app that reused an id would give before +
        // 1.
        assertEquals(before + 2, lastId(notifications));
        assertEquals(2, notifications.getActiveNotifications().length);
    }

    /**
     * Returns the highest id among active notifications, or 0 when none are active.
     */
    private static int lastId(NotificationManager notifications) {
        int id = 0;
        for (StatusBarNotification n : notifications.getActiveNotifications()) {
            id = Math.max(id, n.getId());
        }
        return id;
    }

    @Test
    public void confirmWithoutStorageAsksFirst() {
        // No grant here, so WRITE_EXTERNAL_STORAGE is missing when confirm is clicked.
        UpdateAppActivity screen = openUpdateScreen(app.start());

        dialog().findViewById(R.id.dialog_confirm_sure).performClick();

        assertEquals(RequestCode.WRITE_FOR_UPDATE, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Entries are matched by prefix because each one is the method, the path and then the
        // body.
        assertFalse(backend.requests.stream().anyMatch(r -> r.startsWith("GET /app/cw.apk")));
    }

    @Test
    public void cancelClosesWithoutDownload() {
        // Counted first, because the server's list keeps the requests of earlier tests.
        int requests = backend.requests.size();
        UpdateAppActivity screen = openUpdateScreen(app.start());

        dialog().findViewById(R.id.dialog_confirm_cancle).performClick();

        assertTrue(screen.isFinishing());
        // Exactly one new request, the version query, shows that cancel fetched nothing else.
        assertEquals(requests + 1, backend.requests.size());
    }

    @Test
    public void browserModeOpensTheUrl() {
        UpdateService.instance().downBy(UpdateService.DOWNLOAD_BY_BROWSER);
        UpdateAppActivity screen = openUpdateScreen(app.start());

        dialog().findViewById(R.id.dialog_confirm_sure).performClick();

        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Browser mode hands over the url from the JSON unchanged, here the bare path /app/cw.apk.
        assertEquals("/app/cw.apk", browser.getDataString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void failedQueryShowsToast() throws Exception {
        // Without the .json file the path is neither a plain file nor a folder, so Backend answers
        // 404 and the query fails. @Before writes the file again for the next test.
        Files.delete(data.resolve("app/version/android/12.json"));
        MainActivity main = app.start();

        AppRule.bridge(main).upgrade();

        // Polls because the failure arrives from the request's thread; exactly one toast is
        // expected.
        AppRule.waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("查询版本失败"));
        assertNull(shadowOf(main).getNextStartedActivity());
        // the request's thread ends after the failure
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads are found by the name HttpRequest. The join waits up to 5 seconds before the
            // isAlive check, so a slow exit does not fail the test.
            if (thread.getName().equals("HttpRequest")) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void notNewerOpensNoScreen() throws Exception {
        MainActivity main = app.start();
        // No server involved: the singleton's bean gets the installed version from getLocalVersion
        // and a remote 1 / 1.0 by hand, so update() decides on these values alone.
        UpdateBean bean = UpdateService.instance().getUpdateBean();
        UpdateService.instance().getLocalVersion(main, bean);
        bean.init(new JSONObject("{\"versionCode\":1,\"versionName\":\"1.0\"}"));

        UpdateService.instance().update(main);

        // No activity started, so update() judged 1 / 1.0 not newer than the installed version.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Trace with local 9 / 1.9 and remote 9 / 1.10. A new UpdateBean compares by code, and equal
     * codes mean no update. By name, 1.10 beats 1.9, so the parts are compared as numbers, not as
     * text. A local 1.10.0 is not older than 1.10. Back by code, remote 10 beats 9 even though its
     * name 1.0 is older.
     */
    @Test
    public void comparesByCodeOrByName() throws Exception {
        UpdateBean bean = new UpdateBean();
        bean.setLocalCode(9);
        bean.setLocalName("1.9");
        bean.init(new JSONObject("{\"versionCode\":9,\"versionName\":\"1.10\"}"));
        assertFalse(bean.needUpdate());
        bean.setCheckBy(UpdateService.CHECK_BY_VERSION_NAME);
        assertTrue(bean.needUpdate());
        bean.setLocalName("1.10.0");
        assertFalse(bean.needUpdate());
        bean.setCheckBy(UpdateService.CHECK_BY_VERSION_CODE);
        bean.init(new JSONObject("{\"versionCode\":10,\"versionName\":\"1.0\"}"));
        assertTrue(bean.needUpdate());
    }
}
