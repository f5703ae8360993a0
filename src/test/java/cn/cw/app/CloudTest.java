/*
 * Drives the cloud SDK through MainActivity's K2Bridge and CookService under Robolectric, and
 * checks three things: App's login state, the account values kept in CacheUtil and the notify
 * calls the page receives. Each test gets a started app from the AppRule rule. The @Before step
 * logs the SDK out first, so every test begins without a session. Page calls are counted with
 * AppRule.sent against exact call texts, so a change in how arguments are quoted or escaped shows
 * up as a wrong count.
 */
package cn.cw.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.cw.app.service.CookService;
import cn.cw.app.utils.CacheUtil;
import cn.cw.sdk.ICallback;
import cn.cw.sdk.SDKManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Auto-login, login, logout, device control and events: the cloud SDK as the page reaches it. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    @Rule
    public final AppRule app = new AppRule();

    @Before
    public void loggedOut() {
        // Logging out here keeps a session left on SDKManager.instance() by an earlier test out of
        // the isLogin checks and notify counts below.
        SDKManager.instance().logout();
    }

    @Test
    public void cookServiceLogsInWithCachedAccount() {
        MainActivity main = app.start();
        // The account is cached after the activity has started but before the service runs, so the
        // service finds both values when it starts.
        CacheUtil.addCache("sp_username", "13800000002");
        CacheUtil.addCache("sp_password", "cached");
        // Robolectric records started services without running them, so the service intent the app
        // started is taken here and replayed into a CookService built by hand.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();

        // create then startCommand runs onCreate and then onStartCommand, with flags 0 and start
        // id 1, in the order the system would.
        Robolectric.buildService(CookService.class, started).create().startCommand(0, 1);

        assertTrue(App.isLogin());
        // Only the prefix is matched because the uid is not known in advance; exactly one login
        // notice must reach the page.
        assertEquals(1, AppRule.sent("notify(2, '"));
        assertNotNull(main);
    }

    @Test
    public void loginKeepsAccountAndTellsThePage() {
        BaseActivity.K2Bridge bridge = AppRule.bridge(app.start());

        bridge.login("13800000003", "secret");

        assertTrue(App.isLogin());
        assertNotNull(App.uid);
        assertTrue(App.token.length() > 0);
        assertEquals(App.uid, CacheUtil.getString("sp_uid", null));
        assertEquals("13800000003", CacheUtil.getString("sp_username", null));
        assertEquals("secret", CacheUtil.getString("sp_password", null));
        // The expected text is built from App.uid and App.token themselves, so the page must get
        // the same uid and token that App holds and that sp_uid stores.
        assertEquals(1, AppRule.sent("notify(2, '" + App.uid + "', '{\"token\":\"" + App.token + "\"}')"));
    }

    @Test
    public void emptyFieldsDoNothing() {
        BaseActivity.K2Bridge bridge = AppRule.bridge(app.start());

        // Each call leaves one field empty; neither may log in or send any notify(2 call.
        bridge.login("", "secret");
        bridge.login("13800000004", "");

        assertEquals(false, App.isLogin());
        assertEquals(0, AppRule.sent("notify(2"));
    }

    @Test
    public void passwordErrorClearsCachedAccount() {
        BaseActivity.K2Bridge bridge = AppRule.bridge(app.start());
        // Logging in and out first, then caching the account by hand, is needed because logout
        // removes these keys, as logoutClearsAccountAndTellsEveryPage checks.
        bridge.login("13800000005", "right");
        bridge.logout();
        CacheUtil.addCache("sp_username", "13800000005");
        CacheUtil.addCache("sp_password", "right");

        // A wrong password for a cached account must give exactly one notify(19 call and remove
        // both cached values.
        bridge.login("13800000005", "wrong");

        assertEquals(1, AppRule.sent("notify(19"));
        assertNull(CacheUtil.getString("sp_username", null));
        assertNull(CacheUtil.getString("sp_password", null));
    }

    @Test
    public void logoutClearsAccountAndTellsEveryPage() {
        MainActivity main = app.start();
        // A second page is opened so that two activities are listening; the logout notice must
        // reach each of them once, hence the count of 2 below.
        app.open(WebActivity.class, new Intent(main, WebActivity.class).putExtra("url", "main.html").putExtra("position", "local"));
        BaseActivity.K2Bridge bridge = AppRule.bridge(main);
        bridge.login("13800000006", "secret");

        bridge.logout();

        assertEquals(false, App.isLogin());
        assertNull(App.uid);
        assertNull(App.token);
        assertNull(CacheUtil.getString("sp_username", null));
        assertNull(CacheUtil.getString("sp_uid", null));
        assertEquals(2, AppRule.sent("notify(200, '10', 'null')"));
    }

    @Test
    public void deviceControlAndQueryReachThePage() {
        BaseActivity.K2Bridge bridge = AppRule.bridge(app.start());
        bridge.login("13800000007", "secret");

        // Each opt sends notify(14) with only the key just set, while query answers notify(15)
        // with every value set so far: after power 1 and temp 180, the reply for D7 holds both.
        bridge.opt("D7", "power", "1");
        bridge.opt("D7", "temp", "180");
        bridge.query("D7");
        // The value holds a quote and a newline: the JSON keeps \n as an escape and the quote gets
        // a backslash, giving it\'s\nhot, so the javascript string in the call stays whole.
        bridge.opt("D9", "note", "it's\nhot");

        assertEquals(1, AppRule.sent("notify(14, 'D7', '{\"power\":\"1\"}')"));
        assertEquals(1, AppRule.sent("notify(15, 'D7', '{\"power\":\"1\",\"temp\":\"180\"}')"));
        assertEquals(1, AppRule.sent("notify(14, 'D9', '{\"note\":\"it\\'s\\nhot\"}')"));
    }

    @Test
    public void eventsReachEveryOpenPageOnce() {
        MainActivity main = app.start();
        // The opened WebActivity gives events a second receiver beside MainActivity.
        WebActivity page = app.open(WebActivity.class, new Intent(main, WebActivity.class).putExtra("url", "main.html").putExtra("position", "local"));
        // a listener may leave while an event is handed out
        SDKManager.instance().addListener(new ICallback() {
            @Override
            public void onNotify(int code, String uid, String msg) {
                // Removing itself during onNotify must not make the SDK skip or repeat the other
                // listeners; the counts of 2 below check that.
                SDKManager.instance().removeListener(this);
            }
        });

        // Two sources of events are checked: a page-side webNotify and an SDK-side onNotify, and
        // each must reach both open pages once.
        AppRule.bridge(page).webNotify(4, "");
        SDKManager.instance().onNotify(12, "D8", "");

        assertEquals(2, AppRule.sent("notify(200, '4', 'null')"));
        assertEquals(2, AppRule.sent("notify(12, 'D8', '')"));
    }

    @Test
    public void webNotifyKeepsNewPhoneAndPassword() {
        BaseActivity.K2Bridge bridge = AppRule.bridge(app.start());
        CacheUtil.addCache("sp_username", "13800000008");

        // webNotify code 2 replaces the cached phone and code 3 replaces the cached password; the
        // page gets notify(200, '2', 'null') back exactly once.
        bridge.webNotify(2, "13900000008");
        bridge.webNotify(3, "changed");

        assertEquals("13900000008", CacheUtil.getString("sp_username", null));
        assertEquals("changed", CacheUtil.getString("sp_password", null));
        assertEquals(1, AppRule.sent("notify(200, '2', 'null')"));
    }
}
