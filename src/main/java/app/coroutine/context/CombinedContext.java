/*
 * Chains context elements leftward: fold visits left before element, so elements come out in the
 * order they were added, while get and minusKey test the newest element first and then recurse
 * into left. plus goes through ContextElementDefaults.
 */
package app.coroutine.context;

import defaults.ContextElementDefaults;
import functions.BinaryFunction;

/**
 * A context of several elements with distinct keys: left holds the earlier ones, element the last.
 */
public final class CombinedContext implements CoroutineContext {

    private final CoroutineContext left;
    private final ContextElement element;

    public CombinedContext(CoroutineContext left, ContextElement element) {
        this.left = left;
        this.element = element;
    }

    @Override
    public Object fold(Object initial, BinaryFunction operation) {
        return operation.invoke(left.fold(initial, operation), element);
    }

    @Override
    public ContextElement get(Key key) {
        ContextElement found = element.get(key);
        return found != null ? found : left.get(key);
    }

    @Override
    public CoroutineContext minusKey(Key key) {
        if (element.get(key) != null) {
            return left;
        }
        CoroutineContext rest = left.minusKey(key);
        // An unchanged left means the key was absent, so this context is kept as it is.
        if (rest == left) {
            return this;
        }
        // Example: a+b+c minus b's key: c misses, left gives a, and the result is (a, c).
        return rest == EmptyContext.INSTANCE ? element : new CombinedContext(rest, element);
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return ContextElementDefaults.plus(this, context);
    }
}
