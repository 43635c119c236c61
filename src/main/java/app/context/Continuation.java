/*
 * Delivers a result through resumeWith and exposes the context it runs in.
 */
package app.context;

public interface Continuation {

    CoroutineContext getContext();

    void resumeWith(Object result);
}
