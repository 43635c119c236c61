/*
 * Serves as the fold operation over contexts, called once per element. Mode 0 builds the text used
 * by toString, and every other mode performs the merge behind plus.
 */
package app.context;

import dispatch.ContextElementType;
import kotlin.jvm.functions.Function2;

/**
 * Mode 0 joins elements into a readable list; any other mode adds an element to a context,
 * keeping the interceptor element last.
 */
public final class ContextFolder implements Function2 {
    public final int mode;

    public ContextFolder(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object acc, Object element) {
        switch (mode) {
            case 0: {
                String joined = (String) acc;
                ContextElement context = (ContextElement) element;
                return joined.length() == 0 ? context.toString() : joined + ", " + context;
            }
            default: {
                CoroutineContext left = (CoroutineContext) acc;
                ContextElement context = (ContextElement) element;
                // Any existing element with the same key is dropped first, so the incoming element
                // replaces it.
                CoroutineContext withoutKey = left.minusKey(context.getKey());
                if (withoutKey == EmptyContext.INSTANCE) {
                    return context;
                } else {
                    // If an interceptor is present it is pulled out and appended again at the far
                    // right.
                    ContextElementType interceptor = (ContextElementType) withoutKey.get(InterceptorKey.INSTANCE);
                    if (interceptor == null) {
                        return new CombinedContext(withoutKey, context);
                    } else {
                        CoroutineContext withoutInterceptor = withoutKey.minusKey(InterceptorKey.INSTANCE);
                        // For example, [A, I] plus B gives withoutInterceptor = A and the result
                        // [A, B, I]. If the left side was only I, the result is [B, I].
                        return withoutInterceptor == EmptyContext.INSTANCE ? new CombinedContext(context, interceptor) : new CombinedContext(new CombinedContext(withoutInterceptor, context), interceptor);
                    }
                }
            }
        }
    }
}
