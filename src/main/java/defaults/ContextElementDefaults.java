/*
 * Gives single elements and contexts their shared behaviour. get and minusKey compare keys by
 * identity on one element, and plus folds the right context's elements into the left one, removing
 * any element with the same key before appending.
 */
package defaults;

import app.coroutine.context.CombinedContext;
import app.coroutine.context.ContextElement;
import app.coroutine.context.CoroutineContext;
import app.coroutine.context.EmptyContext;
import app.coroutine.context.Key;

/**
 * Lookup, removal and merging shared by the context implementations.
 */
public final class ContextElementDefaults {

    private ContextElementDefaults() {
    }

    public static ContextElement get(ContextElement element, Key key) {
        return element.getKey() == key ? element : null;
    }

    public static CoroutineContext minusKey(ContextElement element, Key key) {
        return element.getKey() == key ? EmptyContext.INSTANCE : element;
    }

    /**
     * Adds the elements of right one by one, each replacing the element of the same key; folding
     * over an empty right leaves left as it is, and an empty left yields right's elements.
     */
    public static CoroutineContext plus(CoroutineContext left, CoroutineContext right) {
        return (CoroutineContext) right.fold(left, (acc, item) -> {
            ContextElement element = (ContextElement) item;
            CoroutineContext rest = ((CoroutineContext) acc).minusKey(element.getKey());
            // Example: (a, b) plus A with a's key: minusKey leaves b, giving (b, A). When nothing
            // is left, the element stands alone.
            return rest == EmptyContext.INSTANCE ? element : new CombinedContext(rest, element);
        });
    }
}
