/*
 * Singleton context with no elements. Lookups return null, removal and folding change nothing, and
 * adding a context returns that context unchanged. Other context code detects emptiness by
 * comparing references with INSTANCE, which is why deserialization resolves back to the same
 * object.
 */
package app.context;

import kotlin.jvm.functions.Function2;

import java.io.Serializable;

public final class EmptyContext implements CoroutineContext, Serializable {
    public static final EmptyContext INSTANCE = new EmptyContext();

    private EmptyContext() {
    }

    // Deserializing yields the shared instance, so reference comparisons keep working.
    private Object readResolve() {
        return INSTANCE;
    }

    @Override
    public final CoroutineContext plus(CoroutineContext coroutineContext) {
        return coroutineContext;
    }

    @Override
    public final CoroutineContext minusKey(ContextKey contextKey) {
        return this;
    }

    @Override
    public final int hashCode() {
        return 0;
    }

    @Override
    public final Object fold(Object initial, Function2 operation) {
        return initial;
    }

    @Override
    public final ContextElement get(ContextKey contextKey) {
        return null;
    }

    @Override
    public final String toString() {
        return "EmptyCoroutineContext";
    }
}
