/*
 * Robolectric tests for the cache-and-upload path, a job run with no database, and a MessageQueue
 * whose consumer throws. The first test points init at a local ReportServer, waits for queued
 * reports to become rows, runs the job and checks what the server received and what rows remain.
 * All tests share the CacheManager singleton, so its database and consumer thread carry from one
 * test to the next.
 */
package com.cm.base.infoc.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Context;
import android.database.DatabaseUtils;

import com.cm.base.infoc.upload.ReportServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MyJobServiceTest {

    private final CacheManager manager = CacheManager.getInstance();

    private long cached() {
        return DatabaseUtils.queryNumEntries(manager.cache, "report");
    }

    /**
     * onStartJob must return true, meaning the work goes on after it returns; the loop polls every
     * 50 ms until the job reports itself finished.
     */
    private MyJobService runJob() throws InterruptedException {
        final MyJobService service = Robolectric.setupService(MyJobService.class);
        assertTrue(service.onStartJob(null));
        while (!Shadows.shadowOf(service).getIsJobFinished()) {
            Thread.sleep(50);
        }
        return service;
    }

    @Test(timeout = 30000)
    public void reportsAreCachedAndUploaded() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final HttpServer server = ReportServer.start();
        manager.init(context, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        assertEquals(MyJobService.class.getName(), context.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getService().getClassName());

        manager.queue.enqueue("one");
        manager.queue.enqueue(null);
        manager.queue.enqueue("two");
        // Waits for two rows; the later assertions expect the null report to leave no row and
        // reach no server.
        while (cached() < 2) {
            Thread.sleep(50);
        }
        // consumer.join below makes the test pass only if this thread ends after the job runs,
        // within the timeout.
        final Thread consumer = manager.queue.consumerThread;
        // The job asks to be rescheduled even after every row uploaded.
        assertTrue(Shadows.shadowOf(runJob()).getIsRescheduleNeeded());
        assertEquals(Arrays.asList("one", "two"), ReportServer.received);
        assertEquals(0, cached());
        consumer.join();

        // With the server stopped the POST fails with an IOException, so the row for three
        // survives the job.
        server.stop(0);
        manager.queue.enqueue("three");
        while (cached() < 1) {
            Thread.sleep(50);
        }
        runJob();
        assertEquals(1, cached());
    }

    @Test(timeout = 30000)
    public void notInitialisedJobAsksToRunAgain() throws Exception {
        // Clears the shared field to imitate an uninitialised manager; later tests see it cleared
        // too unless init runs again.
        manager.cache = null;
        final MyJobService service = runJob();
        assertTrue(Shadows.shadowOf(service).getIsRescheduleNeeded());
        // onStopJob returning true asks the system to run the job again.
        assertTrue(service.onStopJob(null));
    }

    @Test(timeout = 30000)
    public void queueGoesOnAfterAConsumerFailure() throws Exception {
        final MessageQueue.ConsumerHolder<String> holder = new MessageQueue.ConsumerHolder<>();
        final CountDownLatch handled = new CountDownLatch(2);
        // Counts down, then throws, so the latch reaches zero only if the queue calls the consumer
        // for the second report after the first one failed.
        holder.consumer = report -> {
            handled.countDown();
            throw new RuntimeException(report);
        };
        final MessageQueue<String> queue = new MessageQueue<>(holder);
        queue.enqueue("one");
        queue.enqueue("two");
        // Waits with no timeout of its own; the @Test timeout bounds it.
        handled.await();
    }
}
