package app.context;

import functions.FoldOperation;

/**
 * Elements keyed by ContextKey; plus replaces same-key elements and minusKey removes one.
 */
public interface CoroutineContext {

    Object fold(Object initial, FoldOperation operation);

    ContextElement get(ContextKey key);

    CoroutineContext minusKey(ContextKey key);

    CoroutineContext plus(CoroutineContext context);
}
