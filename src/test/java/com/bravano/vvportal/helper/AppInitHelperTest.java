/*
 * Tests AppInitHelper's start-up requests against a local HTTP server object that each test
 * configures. The requests fetch the app config, create or restore the member, and log in from
 * values stored with DemoTool.socialERiven. Each outcome arrives as a broadcast whose action ends
 * in S, which the tests capture with listen and compare in order. Network loss is simulated by
 * replacing the active NetworkInfo through Robolectric's ShadowConnectivityManager.
 */
package com.bravano.vvportal.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.AppTestBase;
import com.bravano.vvportal.database.AppDataDao;
import com.bravano.vvportal.entity.AccountEntity;
import com.bravano.vvportal.storage.FileStorage;
import com.bravano.vvportal.stub.ServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

public class AppInitHelperTest extends AppTestBase {
    /**
     * Suffix passed to every AppInitHelper call; each expected action ends with it.
     */
    private static final String S = "_main";
    private final ServerStandIn server = new ServerStandIn();
    /**
     * Base URL from server.start(); each test appends a path, and paths such as /none serve the
     * failure cases.
     */
    private String address;

    @Before
    public void startServer() throws Exception {
        address = server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Shadow of the app's ConnectivityManager, used to swap or clear the active network.
     */
    private ShadowConnectivityManager connectivity() {
        return shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /**
     * Wi-Fi NetworkInfo in the DISCONNECTED state, so a network is present but not connected.
     */
    private static NetworkInfo disconnected() {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void appConfigIsFetchedAndStored() {
        server.setAppInfo(3, 0, 1, 1);
        listen("app_get_app_info_success" + S);
        AppInitHelper.checkAppInfo(address + "/app/info", S);
        assertEquals(List.of("app_get_app_info_success" + S), broadcasts());
        assertEquals(5, InitState.prefs().getInt("open_type", -1));
        // The stored fetch time is what makes a second fetch within the hour fail, as the next
        // test shows.
        assertTrue(InitState.getLastAppInfoTime() > 0);
    }

    @Test
    public void appConfigFailsWithoutNetworkAndWithinTheHour() {
        server.setAppInfo(1, 0, 1, 1);
        listen("app_get_app_info_success" + S, "app_get_app_info_fail" + S);
        // The original network is kept so it can be restored after the offline call.
        NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        connectivity().setActiveNetworkInfo(disconnected());
        // Trace: offline gives fail, restored gives success, and an immediate repeat gives fail
        // because the last success is under an hour old.
        AppInitHelper.checkAppInfo(address + "/app/info", S);
        connectivity().setActiveNetworkInfo(network);
        AppInitHelper.checkAppInfo(address + "/app/info", S);
        AppInitHelper.checkAppInfo(address + "/app/info", S);
        assertEquals(List.of("app_get_app_info_fail" + S, "app_get_app_info_success" + S,
                "app_get_app_info_fail" + S), broadcasts());
    }

    @Test
    public void memberComesFromServerOnceThenFromStore() throws Exception {
        listen("app_init_member_success" + S);
        // Returns false when the member came from the server; the guest fetched here becomes
        // app.member.
        assertFalse(AppInitHelper.initMember(address + "/member/guest", 1, S));
        assertEquals(List.of("app_init_member_success" + S), broadcasts());
        AccountEntity guest = app.member;
        AccountEntity user = new AccountEntity(77, 1, 1, 0, 0, "u77", "t77", "", "", "", "", "", 1, 1, 0);
        // With user 77 stored and both in-memory members cleared, the call returns true. It loads
        // 77 as app.member and keeps the first guest, with its login token, as app.defaultMember.
        AppDataDao.getInstance().insertMember(user);
        app.member = app.defaultMember = null;
        assertTrue(AppInitHelper.initMember(address + "/member/guest", 1, S));
        assertEquals(77, app.member.id);
        assertEquals(guest.id, app.defaultMember.id);
        assertEquals(guest.loginToken, app.defaultMember.loginToken);
    }

    @Test
    public void memberRequestFailures() throws Exception {
        listen("app_init_net_fail" + S, "app_init_server_fail" + S, "app_init_member_success" + S);
        // A missing path gives net_fail, an answer without a user gives server_fail, and a null
        // active network gives net_fail again.
        AppInitHelper.initMember(address + "/none", 1, S);
        // an answer without a user
        AppInitHelper.initMember(address + "/app/info", 1, S);
        connectivity().setActiveNetworkInfo(null);
        AppInitHelper.initMember(address + "/member/guest", 1, S);
        assertEquals(List.of("app_init_net_fail" + S, "app_init_server_fail" + S, "app_init_net_fail" + S), broadcasts());
        // No member is stored after these failures, so slot 1 of getLoginMembers stays null.
        assertNull(AppDataDao.getInstance().getLoginMembers()[1]);
    }

    @Test
    public void localCredentialsLoadStoredSettingsAndCreateKeys() throws Exception {
        // Settings for company 7 are saved first; the login then returns true, app.appInfo carries
        // "com7" from them, and both key files exist.
        AppDataDao.getInstance().saveClientSetting(1, "app7", 7, "com7", "coin", "http://s", "http://h");
        DemoTool.socialERiven(app, "name", "pwd", "0");
        assertTrue(AppInitHelper.initTokenFromDemo(address + "/user/login", 1, 100L, S));
        assertEquals("com7", app.appInfo.companyIdentifier);
        assertTrue(FileStorage.getKeyFile().exists() && FileStorage.getBackupKeyFile().exists());
    }

    @Test
    public void loginSavesClientSettings() throws Exception {
        server.setAppInfo(1, 0, 1, 1);
        server.setCompany(7, "com7", "app7", "coin", "http://s", "http://h");
        server.addAccount("pwd", "42");
        // These credentials match the server's account, so login broadcasts success, returns false
        // and saves the server's company, as reloading after clearing app.appInfo shows.
        DemoTool.socialERiven(app, "42", "pwd", "42");
        listen("app_init_token_success" + S);
        assertFalse(AppInitHelper.initTokenFromDemo(address + "/user/login", 1, 100L, S));
        assertEquals(List.of("app_init_token_success" + S), broadcasts());
        app.appInfo = null;
        AppDataDao.getInstance().loadClientSetting();
        assertEquals(7, app.appInfo.companyId);
        assertEquals("app7", app.appInfo.appIdentifier);
    }

    @Test
    public void refusedLoginDeletesCredentialsButUnreachableKeepsThem() throws Exception {
        server.setCompany(7, "com7", "app7", "coin", "http://s", "http://h");
        server.addAccount("pwd", "42");
        listen("app_init_token_success" + S, "app_init_server_fail" + S, "app_init_net_fail" + S);
        // The "43" credentials do not match the server's account "42".
        DemoTool.socialERiven(app, "43", "pwd", "43");
        // An unreachable path gives net_fail and keeps the three stored values; the refused login
        // gives server_fail, clears them and leaves app.appInfo null.
        AppInitHelper.initTokenFromDemo(address + "/none", 1, 100L, S);
        assertEquals(3, DemoTool.socialELeBlanc(app, false).length);
        AppInitHelper.initTokenFromDemo(address + "/user/login", 1, 100L, S);
        assertEquals(0, DemoTool.socialELeBlanc(app, false).length);
        assertEquals(List.of("app_init_net_fail" + S, "app_init_server_fail" + S), broadcasts());
        assertNull(app.appInfo);
    }
}
