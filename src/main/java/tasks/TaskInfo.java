/*
 * Holds the queue name that TaskLogger.log prints before each message.
 */
package tasks;

/**
 * Names the queue a task belongs to, for log lines.
 */
public final class TaskInfo {
    public final String name;

    public TaskInfo(String name) {
        this.name = name;
    }
}
