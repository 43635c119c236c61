/*
 * Base for an element that also serves as a one-element context. get, fold and minusKey act on
 * this element alone, and plus merges another context into it through ContextFolder mode 1.
 */
package app.context;

import kotlin.jvm.functions.Function2;
import support.TaskLogger;

public abstract class AbstractContextElement implements ContextElement {
    public final ContextKey key;

    public AbstractContextElement(ContextKey key) {
        this.key = key;
    }

    @Override
    public final CoroutineContext plus(CoroutineContext context) {
        if (context == EmptyContext.INSTANCE) {
            return this;
        }
        // Each element of the given context is folded in on top of this one, so an incoming
        // element replaces any element with the same key.
        return (CoroutineContext) context.fold(this, new ContextFolder(1));
    }

    @Override
    public CoroutineContext minusKey(ContextKey key) {
        return TaskLogger.minusKey(this, key);
    }

    @Override
    public final ContextKey getKey() {
        return this.key;
    }

    @Override
    public final Object fold(Object initial, Function2 operation) {
        // A single element folds by applying the operation once, to itself.
        return operation.invoke(initial, this);
    }

    @Override
    public ContextElement get(ContextKey key) {
        return TaskLogger.get(this, key);
    }
}
