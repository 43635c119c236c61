/*
 * A Runnable whose mode picks its job. In mode 0 the target is an OverlayService: while it should
 * stay connected, a station-state request goes out on its socket every 30 seconds. In any other
 * mode the target is a TaskQueue, which it drains by taking each task under the queue's lock and
 * running it outside that lock, logging the start and the duration when FINE logging is on. If a
 * task throws, the runnable resubmits itself to the queue's executor before rethrowing, so the
 * tasks still queued go on being processed.
 */
package app.bridge;

import com.example.fmo_show.OverlayService;

import okhttp3.WebSocket;
import support.TaskLogger;
import tasks.Task;
import tasks.TaskInfo;
import tasks.TaskQueue;

import java.util.logging.Level;

public final class PollingTask implements Runnable {
    /**
     * This is an OverlayService in mode 0 and a TaskQueue otherwise; the casts in run depend on
     * that pairing.
     */
    public final Object target;
    public final int mode;

    public PollingTask(int mode, Object target) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Periodically asks the station for its current state while the service is active.
                OverlayService service = (OverlayService) this.target;
                if (service.shouldConnect()) {
                    try {
                        WebSocket socket = service.mainSocket;
                        // Before a socket exists the request is skipped, but the next poll is
                        // still scheduled.
                        if (socket != null) {
                            socket.send("{\"type\":\"station\",\"subType\":\"getCurrent\"}");
                        }
                    } catch (Throwable ignored) {
                    }
                    // Rescheduling happens only while shouldConnect is true, so once it turns
                    // false the 30-second chain stops.
                    service.mainHandler.postDelayed(this, 30000);
                    return;
                }
                return;
            default:
                // Runs queued tasks until none is left, rescheduling itself if a task fails.
                TaskQueue taskQueue = (TaskQueue) this.target;
                while (true) {
                    Task task;
                    synchronized (taskQueue) {
                        // The lock covers only the dequeue and is not held while the task runs.
                        task = taskQueue.nextTask();
                    }
                    if (task == null) {
                        return;
                    }
                    TaskInfo taskInfo = task.info;
                    boolean loggable = TaskQueue.logger.isLoggable(Level.FINE);
                    long startNanos;
                    if (loggable) {
                        startNanos = System.nanoTime();
                        TaskLogger.log(task, taskInfo, "starting");
                    } else {
                        // The value -1 means "not timed"; it is read only when loggable is true.
                        startNanos = -1L;
                    }
                    try {
                        TaskQueue.runTask(taskQueue, task);
                    } catch (Throwable th) {
                        try {
                            // The fresh runner is submitted before the rethrow so it can carry on
                            // with the next task. The finally block still logs the failed run's
                            // duration.
                            taskQueue.backend.executor.execute(this);
                            throw th;
                        } finally {
                            if (loggable) {
                                TaskLogger.log(task, taskInfo, "failed a run in ".concat(TaskLogger.formatDuration(System.nanoTime() - startNanos)));
                            }
                        }
                    }
                    if (loggable) {
                        TaskLogger.log(task, taskInfo, "finished run in ".concat(TaskLogger.formatDuration(System.nanoTime() - startNanos)));
                    }
                }
        }
    }
}
