/*
 * Supplies the one interceptor key; the private constructor keeps INSTANCE unique, so identity
 * comparison finds it.
 */
package app.context;

/**
 * The key of the interceptor element, which contexts keep as their last element.
 */
public final class InterceptorKey implements ContextKey {
    public static final InterceptorKey INSTANCE = new InterceptorKey();

    private InterceptorKey() {
    }
}
