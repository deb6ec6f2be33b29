/*
 * Starts a local ServerStandIn with one account, stores device credentials that match it, and
 * registers a receiver for six start-up actions, each with a suffix added to its name. It then
 * runs the three start-up calls of AppInitHelper, submits empty tasks to the executors and idles
 * the main looper before it prints the member and company and stops the server.
 */
package com.bravano.vvportal.stub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.helper.AppInitHelper;
import com.bravano.vvportal.network.NetUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.ExecutorService;

/**
 * The README's start (mvn -q test -Dtest=AppStart): boots MyApplication under Robolectric with
 * ServerStandIn on 127.0.0.1, runs AppInitHelper's start-up calls as the first screen would and
 * prints the broadcasts and the member.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final String SUFFIX = "_start";

    @Test
    public void start() throws Exception {
        MyApplication app = MyApplication.instance;
        System.out.println("booted " + app.getClass().getName() + " from the manifest, instance set: "
                + (app == RuntimeEnvironment.getApplication()));
        ServerStandIn server = new ServerStandIn();
        String address = server.start();
        server.setAppInfo(3, 0, 1, 1);
        server.setCompany(7, "company-7", "app-7", "coin", address + "/speed", address + "/share");
        server.addAccount("account-1001", "1001");
        NetUtil.serverAddress = address;
        // stored device credentials [uname, upwd, uid]; login sends uname as user id, upwd as account
        DemoTool.socialERiven(app, "1001", "account-1001", "1001");

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"app_get_app_info_success", "app_get_app_info_fail", "app_init_token_success",
                "app_init_member_success", "app_init_net_fail", "app_init_server_fail"}) {
            filter.addAction(action + SUFFIX);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("broadcast: " + intent.getAction());
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        System.out.println("server stand-in: " + address);
        AppInitHelper.checkAppInfo(address + "/app/info", SUFFIX);
        boolean stored = AppInitHelper.initMember(address + "/member/guest", 1, SUFFIX);
        boolean local = AppInitHelper.initTokenFromDemo(address + "/user/login", 1, System.currentTimeMillis(), SUFFIX);
        System.out.println("stored member: " + stored + ", local token: " + local);
        // each call runs at most two steps in a row on netExecutor
        for (int i = 0; i < 3; i++) {
            ((ExecutorService) app.netExecutor).submit(() -> { }).get();
        }
        ((ExecutorService) app.executor).submit(() -> { }).get();
        ((ExecutorService) app.dbExecutor).submit(() -> { }).get();
        System.out.println("executors running: executor, dbExecutor, netExecutor");
        ShadowLooper.idleMainLooper();
        System.out.println("member: id " + app.member.id + ", type " + app.member.type + ", identifier "
                + app.member.identifier + ", token " + app.member.loginToken);
        System.out.println("company: " + app.appInfo.companyId + " " + app.appInfo.companyIdentifier);
        server.stop();
    }
}
