/*
 * Holds process-wide state for the app. onCreate publishes the instance into the static field and
 * creates three single-thread executors, so anything reading instance, the executors or member
 * must run after it. The member, app info, shelf and service flags are plain public fields that
 * any thread can change without locking. onMemberChanged announces a member switch as a broadcast
 * that carries no extras.
 */
package com.bravano.vvportal;

import android.app.Application;
import android.content.Intent;

import com.bravano.vvportal.entity.AccountEntity;
import com.bravano.vvportal.entity.AppInfo;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class MyApplication extends Application {
    public static final String ACTION_MEMBER_CHANGED = "member_changed";

    public static MyApplication instance;

    // null while nobody is signed in
    public AccountEntity member;
    public AccountEntity defaultMember;
    public AppInfo appInfo;

    public Executor executor;
    public Executor dbExecutor;
    public Executor netExecutor;

    public boolean shelfChanged;
    public int lastShelfBookId;
    public boolean serviceListDirty;
    public long serverTime;

    @Override
    public void onCreate() {
        super.onCreate();
        // BroadcastHelper, DatabaseHelper and the entity constructors all read this field, so they
        // fail if they run before this line.
        instance = this;
        // Each executor has one worker, so tasks given to the same executor run one at a time, in
        // the order they were submitted.
        executor = Executors.newSingleThreadExecutor();
        dbExecutor = Executors.newSingleThreadExecutor();
        netExecutor = Executors.newSingleThreadExecutor();
    }

    public void setAppAndCompanyInfo(int companyId, String companyIdentifier, String appIdentifier,
                                     String coinName, String speedUrl, String shareUrl) {
        appInfo = new AppInfo(companyId, companyIdentifier, appIdentifier, coinName, speedUrl, shareUrl);
    }

    public void onMemberChanged() {
        sendBroadcast(new Intent(ACTION_MEMBER_CHANGED));
    }
}
