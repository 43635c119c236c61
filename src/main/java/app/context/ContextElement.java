/*
 * Marks a context entry; getKey picks the one slot it fills.
 */
package app.context;

/**
 * An element is itself a context that holds only that element.
 */
public interface ContextElement extends CoroutineContext {

    ContextKey getKey();
}
