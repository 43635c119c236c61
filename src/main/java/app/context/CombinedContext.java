/*
 * A linked list of context elements in which each node pairs a left context with one element. get
 * checks this node's element first and then walks left, and fold visits elements from the leftmost
 * to the rightmost. minusKey rebuilds only the nodes from the removed element rightward, sharing
 * the unchanged left part. plus and toString both go through ContextFolder.
 */
package app.context;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class CombinedContext implements CoroutineContext, Serializable {

    public final CoroutineContext left;

    public final ContextElement element;

    public CombinedContext(CoroutineContext left, ContextElement element) {
        this.left = left;
        this.element = element;
    }

    @Override
    public final CoroutineContext plus(CoroutineContext context) {
        return context == EmptyContext.INSTANCE ? this : (CoroutineContext) context.fold(this, new ContextFolder(1));
    }

    @Override
    public final CoroutineContext minusKey(ContextKey key) {
        // If this node's element has the key, removing it leaves just the left context.
        if (element.get(key) != null) {
            return left;
        }
        CoroutineContext withoutKey = left.minusKey(key);
        // The result is this node unchanged when the key was absent, the element alone when
        // nothing else remains, and otherwise a new node over the shortened left.
        return withoutKey == left ? this : withoutKey == EmptyContext.INSTANCE ? element : new CombinedContext(withoutKey, element);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CombinedContext)) {
            return false;
        }
        CombinedContext other = (CombinedContext) obj;
        // Counting starts at 2, for this node's element plus the non-node left end; each further
        // node to the left adds one.
        int thisSize = 2;
        int otherSize = 2;
        CombinedContext otherNode = other;
        while (true) {
            CoroutineContext otherLeft = otherNode.left;
            otherNode = otherLeft instanceof CombinedContext ? (CombinedContext) otherLeft : null;
            if (otherNode == null) {
                CombinedContext thisNode = this;
                while (true) {
                    CoroutineContext thisLeft = thisNode.left;
                    thisNode = thisLeft instanceof CombinedContext ? (CombinedContext) thisLeft : null;
                    if (thisNode == null) {
                        // Once the sizes match, containment in one direction is enough to prove
                        // equality.
                        if (otherSize == thisSize) {
                            // Same size: equal when every element of this context is found in the other.
                            CombinedContext node = this;
                            while (true) {
                                ContextElement element = node.element;
                                if (!Intrinsics.areEqual(other.get(element.getKey()), element)) {
                                    break;
                                }
                                CoroutineContext rest = node.left;
                                if (!(rest instanceof CombinedContext)) {
                                    ContextElement innermost = (ContextElement) rest;
                                    return Intrinsics.areEqual(other.get(innermost.getKey()), innermost);
                                }
                                node = (CombinedContext) rest;
                            }
                            return false;
                        }
                        return false;
                    }
                    thisSize++;
                }
            } else {
                otherSize++;
            }
        }
    }

    @Override
    public final int hashCode() {
        // Adding the hashes makes the result independent of order, which matches the
        // order-insensitive equals.
        return this.left.hashCode() + this.element.hashCode();
    }

    @Override
    public final Object fold(Object initial, Function2 operation) {
        // Left is folded first, so the operation sees elements from left to right.
        return operation.invoke(this.left.fold(initial, operation), this.element);
    }

    @Override
    public final ContextElement get(ContextKey key) {
        CombinedContext combinedContext = this;
        while (true) {
            ContextElement element = combinedContext.element.get(key);
            if (element != null) {
                return element;
            }
            CoroutineContext left = combinedContext.left;
            if (!(left instanceof CombinedContext)) {
                // The non-node left end answers the lookup for itself.
                return left.get(key);
            }
            combinedContext = (CombinedContext) left;
        }
    }

    @Override
    public final String toString() {
        // For example, elements A then B print as "[A, B]".
        return "[" + fold("", new ContextFolder(0)) + ']';
    }
}
