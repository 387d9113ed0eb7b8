/*
 * Keyed collection of context elements supporting fold, lookup, key removal and merging.
 */
package app.coroutine.context;

import functions.BinaryFunction;

public interface CoroutineContext {

    Object fold(Object initial, BinaryFunction operation);

    ContextElement get(Key key);

    CoroutineContext minusKey(Key key);

    CoroutineContext plus(CoroutineContext context);
}
