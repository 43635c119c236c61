/*
 * Builds contexts from keyed elements through plus and minusKey. Adding an element whose key is
 * present replaces the old one and moves the new one to the end, while the interceptor always
 * stays last. get finds elements by key identity. Equality and hash code ignore order but need the
 * same elements under the same keys.
 */
package app.context;

import dispatch.ContextElementType;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class CoroutineContextTest {
    /**
     * Three separate anonymous keys, told apart only by identity.
     */
    static final ContextKey A = new ContextKey() {}, B = new ContextKey() {}, C = new ContextKey() {};

    static class El extends AbstractContextElement {
        final String name;

        El(ContextKey key, String name) {
            super(key);
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Keyed by InterceptorKey.INSTANCE, which is what plus keeps at the end.
     */
    static final class Interceptor extends El implements ContextElementType {
        Interceptor(String name) {
            super(InterceptorKey.INSTANCE, name);
        }
    }

    final El a = new El(A, "a"), b = new El(B, "b"), c = new El(C, "c");

    @Test
    public void plusBuildsAKeyedContextFoldedInInsertionOrder() {
        CoroutineContext context = a.plus(b).plus(c);
        assertEquals("[a, b, c]", context.toString());
        // fold visits elements left to right, in the order they were added.
        assertEquals("abc", context.fold("", (acc, element) -> acc.toString() + element));
        assertSame(b, context.get(B));
        assertEquals("[a, c]", context.minusKey(B).toString());
    }

    @Test
    public void plusReplacesSameKeyAndKeepsTheInterceptorLast() {
        Interceptor i = new Interceptor("i");
        CoroutineContext context = a.plus(i).plus(b);
        // The interceptor, added before b, still ends up last.
        assertEquals("[a, b, i]", context.toString());
        El a2 = new El(A, "a2");
        CoroutineContext replaced = context.plus(a2);
        // The replacement drops the old a and appends a2 just before the interceptor, giving b,
        // a2, i.
        assertEquals("[b, a2, i]", replaced.toString());
        assertSame(a2, replaced.get(A));
        assertEquals("[a, i]", i.plus(a).toString());
        // A later interceptor replaces the earlier one, even when the earlier one came in nested
        // on the right.
        assertEquals("[a, b, c, i2]", a.plus(b).plus(c.plus(i)).plus(new Interceptor("i2")).toString());
        // The empty context is neutral for plus, and the same instance comes back on either side.
        assertSame(context, context.plus(EmptyContext.INSTANCE));
        assertSame(a, a.plus(EmptyContext.INSTANCE));
        assertSame(context, EmptyContext.INSTANCE.plus(context));
    }

    @Test
    public void minusKeyAndGet() {
        CoroutineContext abc = a.plus(b).plus(c);
        // left is the context before the last element added.
        CoroutineContext ab = ((CombinedContext) abc).left;
        assertSame(ab, abc.minusKey(C));
        // Removing a key that is not present returns the same instance.
        assertSame(abc, abc.minusKey(InterceptorKey.INSTANCE));
        assertSame(b, ab.minusKey(A));
        assertSame(a, ab.minusKey(B));
        assertSame(EmptyContext.INSTANCE, a.minusKey(A));
        assertSame(a, a.minusKey(B));
        assertSame(EmptyContext.INSTANCE, EmptyContext.INSTANCE.minusKey(A));

        El a2 = new El(A, "a2");
        // Two elements under key A sit in one hand-built context here, and get returns the
        // rightmost, a2.
        assertSame(a2, new CombinedContext(new CombinedContext(a, b), a2).get(A));
        assertSame(a, abc.get(A));
        assertNull(abc.get(InterceptorKey.INSTANCE));
        assertNull(a.get(B));
        assertNull(EmptyContext.INSTANCE.get(A));
    }

    @Test
    public void equalsIgnoresOrderAndMatchesHashCode() {
        // Same three elements added in another order.
        CoroutineContext abc = a.plus(b).plus(c), cab = c.plus(a).plus(b);
        assertEquals(abc, cab);
        assertEquals(abc.hashCode(), cab.hashCode());
        assertEquals(a.plus(b), b.plus(a));
        assertNotEquals(abc, a.plus(b));
        assertNotEquals(a.plus(b), abc);
        // Same keys but a different element under C, so the contexts are not equal.
        assertNotEquals(abc, a.plus(b).plus(new El(C, "c2")));
        assertNotEquals(a.plus(b), a.plus(c));
        assertNotEquals(a.plus(b), a);
    }
}
