/*
 * Base for queued work: subclasses put the work in runOnce, and name and info label the task in
 * TaskLogger's lines.
 */
package tasks;

/**
 * One unit of work for a TaskQueue.
 */
public abstract class Task {
    public final String name;
    public final TaskInfo info;

    public Task(String name, TaskInfo info) {
        this.name = name;
        this.info = info;
    }

    public abstract void runOnce();
}
