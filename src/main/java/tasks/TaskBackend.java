/*
 * Wraps the executor on which TaskQueue posts each drain; several queues may share one backend.
 */
package tasks;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * The threads that queue drains run on.
 */
public final class TaskBackend {
    public final ThreadPoolExecutor executor;

    public TaskBackend(ThreadPoolExecutor executor) {
        this.executor = executor;
    }
}
