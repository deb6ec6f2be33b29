/*
 * Boots the application through the manifest under Robolectric and checks that its three executors
 * are running by sending each one a small task and waiting for the result.
 */
package com.bravano.vvportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void manifestBootsMyApplicationWithRunningExecutors() throws Exception {
        MyApplication app = MyApplication.instance;
        assertSame(RuntimeEnvironment.getApplication(), app);
        // Each executor is cast to ExecutorService, so one of another kind fails with
        // ClassCastException. The five-second get stops a stalled executor from hanging the run.
        for (Executor executor : new Executor[]{app.executor, app.dbExecutor, app.netExecutor}) {
            assertEquals(Integer.valueOf(1), ((ExecutorService) executor).submit(() -> 1).get(5, TimeUnit.SECONDS));
        }
    }
}
