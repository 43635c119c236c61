/*
 * Holds static helpers. get and minusKey give a lone context element's answers to lookup and
 * removal. log and formatDuration build the FINE lines that TaskQueue's logger writes.
 */
package support;

import app.context.ContextElement;
import app.context.ContextKey;
import app.context.CoroutineContext;
import app.context.EmptyContext;
import tasks.Task;
import tasks.TaskInfo;
import tasks.TaskQueue;

import java.util.logging.Level;

/**
 * Shared helpers: the single-element context lookups, and the FINE log lines of queued tasks.
 */
public final class TaskLogger {
    private TaskLogger() {
    }

    public static ContextElement get(ContextElement element, ContextKey key) {
        // Keys are singletons, so identity is the match.
        return element.getKey() == key ? element : null;
    }

    public static CoroutineContext minusKey(ContextElement element, ContextKey key) {
        // Removing the element's own key leaves the empty context; any other key returns this same
        // element.
        return element.getKey() == key ? EmptyContext.INSTANCE : element;
    }

    public static void log(Task task, TaskInfo info, String message) {
        TaskQueue.logger.log(Level.FINE, info.name + " " + message + ": " + task.name);
    }

    /**
     * Right-aligned to six characters, e.g. "  5 µs", " 12 ms", "  3 s ".
     */
    public static String formatDuration(long nanos) {
        long abs = Math.abs(nanos);
        String text;
        // The limits sit at 999.5 units so rounding never prints 1000 of a unit. E.g. 999_499 ns
        // gives 999 µs, while 999_500 ns moves on to round(0.9995) = 1 ms.
        if (abs < 999_500L) {
            text = Math.round(nanos / 1_000.0) + " µs";
        } else if (abs < 999_500_000L) {
            text = Math.round(nanos / 1_000_000.0) + " ms";
        } else {
            text = Math.round(nanos / 1_000_000_000.0) + " s ";
        }
        return String.format("%6s", text);
    }
}
