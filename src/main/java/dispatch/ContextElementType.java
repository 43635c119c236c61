package dispatch;

import app.context.ContextElement;

/**
 * The interceptor element, stored under InterceptorKey.INSTANCE.
 */
public interface ContextElementType extends ContextElement {
}
