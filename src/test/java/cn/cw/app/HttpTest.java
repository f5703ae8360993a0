/*
 * Runs the app's HTTP paths against stub.Backend on port 8090. These are K2Bridge.request,
 * HttpRequest, WeChat login through WXEntryActivity, device page downloads, video upload and the
 * version check. The backend serves a temporary folder filled once before all tests, where each
 * request path is paired with a file of that name plus .json; some tests rewrite a file to change
 * the next answer. Answers arrive asynchronously, so tests poll with AppRule.waitFor before
 * asserting. backend.requests holds a line for each request the server saw.
 */
package cn.cw.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;

import cn.cw.app.constant.ApiCallback;
import cn.cw.app.service.HttpRequest;
import cn.cw.app.utils.CacheUtil;
import cn.cw.app.utils.Errors;
import cn.cw.app.wxapi.WXEntryActivity;
import cn.cw.sdk.SDKManager;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import stub.Backend;

/** WeChat login, API calls, device pages and the version check, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    @Rule
    public final AppRule app = new AppRule();
    /**
     * Root folder the backend serves and writes uploads into; it is shared by every test in the
     * class.
     */
    private static Path data;
    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        data = Files.createTempDirectory("backend");
        write("user/devices.json", "{\"code\":0,\"devs\":[{\"did\":\"D1\",\"lanPin\":\"p1\"},{\"did\":\"D2\",\"lanPin\":\"p2\"}]}");
        write("user/bind/U1.json", "{\"code\":0,\"msg\":\"bound\"}");
        write("app/version/android/12.json", "{\"code\":0,\"data\":{\"versionCode\":2,\"versionName\":\"1.1\",\"url\":\"/app/cw.apk\"}}");
        write("model/zip/CW-A1/index.html", "<html>CW-A1</html>");
        write("model/zip/CW-A1/js/lib/app.js", "var a;");
        // The CW-A1 package is padded with 40000 random bytes from a fixed seed, giving the
        // download a sizable body for the progress checks in
        // missingDevicePageIsDownloadedWithProgressThenOpened.
        byte[] filler = new byte[40000];
        new Random(1).nextBytes(filler);
        Files.write(data.resolve("model/zip/CW-A1/filler.bin"), filler);
        // One backend serves the whole class and is stopped in stopBackend.
        backend = new Backend(8090, data);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /**
     * Writes UTF-8 text under the data folder, creating missing parent folders; tests also call it
     * mid-test to change what the next request gets back.
     */
    private static void write(String path, String text) throws Exception {
        Path file = data.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes("UTF-8"));
    }

    @Test
    public void requestAnswersThePageAndDevicesReachTheSdk() {
        BaseActivity.K2Bridge bridge = AppRule.bridge(app.start());

        // The JSON reply goes back to the page as apiResult('r1', …), and the device list is also
        // handed to the SDK as one notify(10) per device carrying its lanPin.
        bridge.request("r1", "GET", "/user/devices", null, true, true);

        AppRule.waitFor(() -> AppRule.sent("apiResult('r1'") == 1);
        // Inside apiResult the JSON's quotes are backslash-escaped, so {"code":0 arrives as
        // {\"code\":0 in the page call.
        assertEquals(1, AppRule.sent("apiResult('r1', '{\\\"code\\\":0,\\\"devs\\\":[{\\\"did\\\":\\\"D1\\\""));
        assertEquals(1, AppRule.sent("notify(10, 'D1', '{\"lanPin\":\"p1\"}')"));
        assertEquals(1, AppRule.sent("notify(10, 'D2', '{\"lanPin\":\"p2\"}')"));
    }

    @Test
    public void apiCallbackSplitsAnswersByCode() throws Exception {
        app.start();
        List<String> got = new CopyOnWriteArrayList<>();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                got.add("success " + response.optString("msg"));
            }

            @Override
            public void onFail(JSONObject err) {
                got.add("fail " + err.optInt("code") + " " + err.optString("msg"));
            }
        };

        // bind posts its body to /user/bind/U1 and code 0 in the reply goes to onSuccess. The
        // missing path has no file behind it and lands in onFail with ERROR_SERVER's code and
        // message. Waiting for each answer before the next request keeps the order in got fixed.
        HttpRequest.bind("U1", "{}", callback);
        AppRule.waitFor(() -> got.size() == 1);
        HttpRequest.load("/user/missing", "GET", null, false, false, callback);
        AppRule.waitFor(() -> got.size() == 2);

        assertEquals("success bound", got.get(0));
        assertEquals("fail " + Errors.ERROR_SERVER.getCode() + " " + Errors.ERROR_SERVER.getMsg(), got.get(1));
        assertTrue(backend.requests.contains("POST /user/bind/U1 {}"));
    }

    @Test
    public void weChatCodeLogsInOrAsksToBindPhone() throws Exception {
        SDKManager.instance().logout();
        app.start();
        WXEntryActivity entry = app.open(WXEntryActivity.class, new Intent());
        // A reply with uid, telephone and token logs in: the phone and token are cached as
        // username and password, and the page gets both notify(2, …) and notify(200, '12', '').
        write("user/third/regist.json", "{\"code\":0,\"uid\":\"W1\",\"telephone\":\"13700000001\",\"token\":\"t1\"}");

        entry.onResp(auth("abc"));
        AppRule.waitFor(() -> AppRule.sent("notify(2,") == 1);

        assertEquals(1, AppRule.sent("notify(200, '12', '')"));
        assertEquals("13700000001", CacheUtil.getString("sp_username", null));
        assertEquals("t1", CacheUtil.getString("sp_password", null));
        assertTrue(backend.requests.contains("POST /user/third/regist {\"code\":\"abc\",\"type\":\"wechat\"}"));

        // A reply with only a uid does not log in; the page instead gets notify(200, '11', 'W2')
        // carrying that uid.
        write("user/third/regist.json", "{\"code\":0,\"uid\":\"W2\"}");
        entry.onResp(auth("def"));
        AppRule.waitFor(() -> AppRule.sent("notify(200, '11', 'W2')") == 1);
    }

    @Test
    public void refusedWeChatAuthFails() throws Exception {
        app.start();
        WXEntryActivity entry = app.open(WXEntryActivity.class, new Intent());

        // A null code fails at once, with no wait, sending notify(200, '13', '') and finishing the
        // entry activity.
        entry.onResp(auth(null));

        assertEquals(1, AppRule.sent("notify(200, '13', '')"));
        assertTrue(entry.isFinishing());
        // A server reply with a non-zero code fails the same way, as a second notify(200, '13',
        // '') once the request returns.
        write("user/third/regist.json", "{\"code\":5,\"msg\":\"expired\"}");
        entry.onResp(auth("ghi"));
        AppRule.waitFor(() -> AppRule.sent("notify(200, '13', '')") == 2);
    }

    /**
     * Builds a WeChat auth response carrying only the given code; every other field keeps its
     * SendAuth.Resp default.
     */
    private static SendAuth.Resp auth(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        return resp;
    }

    @Test
    public void devicePageOpensFromAssetsOrAppFilesFolder() throws Exception {
        // With storage access granted ahead, both openDevicePage calls start their activity at
        // once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = app.start();
        File saved = new File(main.getFilesDir(), "k2/device/CW-B2/3/index.html");
        saved.getParentFile().mkdirs();
        Files.write(saved.toPath(), "<html/>".getBytes());

        // Model main opens the bundled main.html marked local. CW-B2 version 3 is found in
        // files/k2/device/CW-B2/3/ and opens by full path marked sdcard. Either way ?id= and the
        // device id are appended.
        AppRule.bridge(main).openDevicePage("D1", 2, "main", "1");
        Intent local = shadowOf(main).getNextStartedActivity();
        AppRule.bridge(main).openDevicePage("D2", 2, "CW-B2", "3");
        Intent sdcard = shadowOf(main).getNextStartedActivity();

        assertEquals("main.html?id=D1", local.getStringExtra("url"));
        assertEquals("local", local.getStringExtra("position"));
        assertEquals(saved.getPath() + "?id=D2", sdcard.getStringExtra("url"));
        assertEquals("sdcard", sdcard.getStringExtra("position"));
    }

    @Test
    public void missingDevicePageIsDownloadedWithProgressThenOpened() {
        MainActivity main = app.start();

        // Without storage permission nothing starts yet, not even a progress call; the grant
        // answered under request code 12 starts the download.
        AppRule.bridge(main).openDevicePage("D3", 2, "CW-A1", "2");
        assertEquals(0, AppRule.sent("showWait"));
        shadowOf(main).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both grant results are 0, which is PackageManager.PERMISSION_GRANTED.
        main.onRequestPermissionsResult(12, new String[0], new int[]{0, 0});
        AppRule.waitFor(() -> AppRule.sent("hideWait") == 1);

        // Percentages come from the showWait calls by dropping every non-digit, so a call such as
        // javascript:showWait(45) gives 45. They must stay within 0 to 100, never fall, and end at
        // 100.
        List<Integer> percents = PageShadow.URLS.stream().filter(u -> u.startsWith("javascript:showWait("))
                .map(u -> Integer.parseInt(u.replaceAll("\\D", ""))).collect(Collectors.toList());
        assertTrue(percents.toString(), percents.size() > 1);
        for (int i = 0; i < percents.size(); i++) {
            assertTrue(percents.toString(), percents.get(i) >= 0 && percents.get(i) <= 100);
            assertTrue(percents.toString(), i == 0 || percents.get(i) >= percents.get(i - 1));
        }
        assertEquals(100, (int) percents.get(percents.size() - 1));
        // The package is unpacked under files/k2/device/<model>/<version>/ with its folders kept,
        // and the page then opens from there with ?id=D3.
        File index = new File(main.getFilesDir(), "k2/device/CW-A1/2/index.html");
        assertTrue(index.exists());
        assertTrue(new File(index.getParentFile(), "js/lib/app.js").exists());
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(index.getPath() + "?id=D3", opened.getStringExtra("url"));
    }

    @Test
    public void failedDownloadShowsToast() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = app.start();

        // The backend has no CW-NONE package, so the download fails with one toast ending in
        // ERROR_SERVER's message, and no activity is started.
        AppRule.bridge(main).openDevicePage("D4", 2, "CW-NONE", "2");

        AppRule.waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(Errors.ERROR_SERVER.getMsg()));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void videoUploadReachesTheBackendWithProgress() throws Exception {
        BaseActivity.K2Bridge bridge = AppRule.bridge(app.start());
        // Seeded random bytes let the upload be compared byte for byte with the file the backend
        // stored under video/upload/v1.
        byte[] video = new byte[100000];
        new Random(2).nextBytes(video);
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/v.mp4");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), video);

        bridge.uploadVideo(file.getPath(), "v1");

        // Both the page's 100 status and the backend's record of all 100000 bytes must hold before
        // the stored file is read.
        AppRule.waitFor(() -> AppRule.sent("uploadStatus(100, 'v1')") == 1 && backend.requests.contains("POST /video/upload/v1 100000 bytes"));
        assertArrayEquals(video, Files.readAllBytes(data.resolve("video/upload/v1")));
        // More than one uploadStatus call shows progress was reported along the way, not only at
        // the end.
        assertTrue(AppRule.sent("uploadStatus(") > 1);
    }

    @Test
    public void missingVideoReportsTheFailure() {
        BaseActivity.K2Bridge bridge = AppRule.bridge(app.start());

        // A path that does not exist gives a toast ending in ERROR_DATA_NULL's message and no
        // uploadStatus call at all.
        bridge.uploadVideo("/nowhere/v.mp4", "v2");

        AppRule.waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(Errors.ERROR_DATA_NULL.getMsg()));
        assertEquals(0, AppRule.sent("uploadStatus"));
    }

    @Test
    public void checkVersionAnswersThePage() {
        BaseActivity.K2Bridge bridge = AppRule.bridge(app.start());

        // The answer puts the app's version 1.0 beside the backend's 1.1 and sets upgrade to 1.
        bridge.checkVersion("ver");

        AppRule.waitFor(() -> AppRule.sent("apiResult('ver'") == 1);
        String answer = PageShadow.URLS.stream().filter(u -> u.startsWith("javascript:apiResult('ver'")).findFirst().get();
        assertTrue(answer, answer.contains("\"local\":\"1.0\""));
        assertTrue(answer, answer.contains("\"server\":\"1.1\""));
        assertTrue(answer, answer.contains("\"upgrade\":1"));
    }
}
