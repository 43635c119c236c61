/*
 * Collects tasks in a deque guarded by the queue's own lock. It posts a PollingTask to the backend
 * only when no drain is active. The drain takes tasks through nextTask while holding the lock, and
 * an empty poll clears draining, so each task runs once, in order.
 */
package tasks;

import app.bridge.PollingTask;

import java.util.ArrayDeque;
import java.util.logging.Logger;

/**
 * Runs its tasks one after another, in the order they were enqueued, on the backend's executor.
 * At most one drain (a PollingTask in mode 1) runs per queue at a time.
 */
public final class TaskQueue {
    public static final Logger logger = Logger.getLogger(TaskQueue.class.getName());

    public final TaskInfo info;
    public final TaskBackend backend;
    private final ArrayDeque<Task> tasks = new ArrayDeque<>();
    private boolean draining;

    public TaskQueue(String name, TaskBackend backend) {
        this.info = new TaskInfo(name);
        this.backend = backend;
    }

    public void enqueue(Task task) {
        boolean startDrain;
        synchronized (this) {
            tasks.add(task);
            // Only an enqueue that finds no active drain posts one; later ones just add to the
            // deque that the drain is emptying.
            startDrain = !draining;
            draining = true;
        }
        if (startDrain) {
            // Posted outside the lock, so an executor that runs work inline never runs it while
            // the lock is held.
            backend.executor.execute(new PollingTask(1, this));
        }
    }

    /**
     * Must be called holding this queue's lock. Returning null also ends the drain, so the next
     * enqueue starts a new one.
     */
    public Task nextTask() {
        Task task = tasks.poll();
        if (task == null) {
            draining = false;
        }
        return task;
    }

    /**
     * Runs on the calling thread, and any exception from runOnce passes straight to the caller.
     */
    public static void runTask(TaskQueue queue, Task task) {
        task.runOnce();
    }
}
