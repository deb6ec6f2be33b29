/*
 * Base for Robolectric tests that use the app. Before each test it drops any DatabaseHelper
 * singleton and replaces the app's three executors with ones that run each task at once on the
 * calling thread; after each test it drops the singleton again. Subclasses call listen to capture
 * broadcasts, then broadcasts to flush the main looper and read the captured actions in the order
 * they arrived.
 */
package com.bravano.vvportal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bravano.vvportal.database.helper.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Boots MyApplication from the manifest; background work runs on the calling thread. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MyApplication app;
    /**
     * JUnit makes a new instance for each test method, so this list starts empty for every test.
     */
    protected final List<Intent> received = new ArrayList<>();

    @Before
    public void bootApp() throws Exception {
        // Clearing the singleton first makes the test build a fresh DatabaseHelper rather than
        // reuse one an earlier test left open.
        resetDatabaseHelper();
        app = MyApplication.instance;
        // Runnable::run finishes any posted task before execute returns, so a test can assert
        // right after the call without waiting.
        app.executor = Runnable::run;
        app.dbExecutor = Runnable::run;
        app.netExecutor = Runnable::run;
    }

    @After
    public void closeDatabase() throws Exception {
        resetDatabaseHelper();
    }

    private static void resetDatabaseHelper() throws Exception {
        // The instance field is reached by reflection; if it is renamed, every test fails here
        // with NoSuchFieldException.
        Field field = DatabaseHelper.class.getDeclaredField("instance");
        field.setAccessible(true);
        DatabaseHelper helper = (DatabaseHelper) field.get(null);
        // Null means no database was opened, so there is nothing to close or clear.
        if (helper != null) {
            helper.close();
            field.set(null, null);
        }
    }

    /** Records every broadcast of the given actions; read them after {@link #broadcasts()}. */
    protected void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    protected List<String> broadcasts() {
        // Broadcasts are delivered through the main looper, so idling it first moves pending ones
        // into received; without this the list can miss the latest ones.
        ShadowLooper.idleMainLooper();
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
