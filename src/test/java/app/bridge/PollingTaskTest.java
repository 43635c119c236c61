/*
 * Runs TaskQueue drains on a one-thread executor whose worker reports escaped exceptions into
 * uncaught. Three tasks are queued behind a gate, so a single drain meets them all. The tests
 * check run order, the thread used, what a failing task does to later ones, and the FINE log lines
 * of each run.
 */
package app.bridge;

import org.junit.Test;

import tasks.Task;
import tasks.TaskBackend;
import tasks.TaskQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PollingTaskTest {
    final List<String> ran = Collections.synchronizedList(new ArrayList<>());
    final BlockingQueue<Throwable> uncaught = new LinkedBlockingQueue<>();
    /**
     * One worker only, so the gate task in enqueueAll holds up every drain until it is released.
     */
    final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
        Thread thread = new Thread(r, "queue-worker");
        thread.setUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        return thread;
    });
    final TaskQueue queue = new TaskQueue("q", new TaskBackend(executor));
    /**
     * Three counts, one per task that each test enqueues.
     */
    final CountDownLatch done = new CountDownLatch(3);

    Task task(String name, boolean fails) {
        return new Task(name, queue.info) {
            @Override
            public void runOnce() {
                ran.add(name + "@" + Thread.currentThread().getName());
                done.countDown();
                if (fails) {
                    throw new IllegalStateException(name);
                }
            }
        };
    }

    /** Holds the executor until all tasks are queued, so one drain meets them all. */
    void enqueueAll(Task... tasks) throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // The gate occupies the only thread, so the drain posted by the first enqueue waits in the
        // executor's queue while the other tasks are added.
        executor.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        for (Task task : tasks) {
            queue.enqueue(task);
        }
        gate.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Waiting for termination ensures the drain, including any drain posted again after a
        // failure, has ended before results are compared.
        executor.shutdown();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
    }

    @Test
    public void enqueuedTasksRunInOrderOnTheQueueExecutor() throws Exception {
        enqueueAll(task("t1", false), task("t2", false), task("t3", false));
        assertEquals(List.of("t1@queue-worker", "t2@queue-worker", "t3@queue-worker"), ran);
    }

    @Test
    public void aFailingTaskRepostsTheDrainAndEachRunIsLoggedAtFine() throws Exception {
        List<String> log = Collections.synchronizedList(new ArrayList<>());
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // The six-character duration from formatDuration is masked so that timings do not
                // affect the comparison.
                log.add(record.getLevel() + " " + record.getMessage().replaceFirst(" in .{6}:", " in #:"));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Enabled because the lines are logged at FINE; reset to null afterwards so the logger
        // inherits its parent's level again.
        TaskQueue.logger.setLevel(Level.FINE);
        TaskQueue.logger.addHandler(handler);
        try {
            enqueueAll(task("t1", false), task("t2", true), task("t3", false));
        } finally {
            TaskQueue.logger.removeHandler(handler);
            TaskQueue.logger.setLevel(null);
        }
        assertEquals(List.of("t1@queue-worker", "t2@queue-worker", "t3@queue-worker"), ran);
        // The failure escapes to the worker's uncaught handler after being logged as failed, and
        // t3 still runs afterwards.
        assertEquals("t2", uncaught.poll(5, TimeUnit.SECONDS).getMessage());
        assertEquals(List.of("FINE q starting: t1", "FINE q finished run in #: t1",
                "FINE q starting: t2", "FINE q failed a run in #: t2",
                "FINE q starting: t3", "FINE q finished run in #: t3"), log);
    }
}
