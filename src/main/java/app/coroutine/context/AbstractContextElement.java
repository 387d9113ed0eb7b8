/*
 * A one-element context that stores its key. get, minusKey and plus pass this element to
 * ContextElementDefaults. Subclasses can override only get and minusKey, since fold, plus and
 * getKey are final.
 */
package app.coroutine.context;

import defaults.ContextElementDefaults;
import functions.BinaryFunction;

public abstract class AbstractContextElement implements ContextElement {

    public final Key key;

    public AbstractContextElement(Key key) {
        this.key = key;
    }

    @Override
    public ContextElement get(Key key) {
        return ContextElementDefaults.get(this, key);
    }

    @Override
    public final Object fold(Object initial, BinaryFunction operation) {
        // A single element folds in one step, so the result is operation(initial, this).
        return operation.invoke(initial, this);
    }

    @Override
    public CoroutineContext minusKey(Key key) {
        return ContextElementDefaults.minusKey(this, key);
    }

    @Override
    public final CoroutineContext plus(CoroutineContext context) {
        return ContextElementDefaults.plus(this, context);
    }

    @Override
    public final Key getKey() {
        return key;
    }
}
