/*
 * Shared context with no elements: fold returns the initial value unchanged, get finds nothing,
 * and minusKey returns this same instance.
 */
package app.coroutine.context;

import java.io.Serializable;

import functions.BinaryFunction;

public final class EmptyContext implements CoroutineContext, Serializable {

    public static final EmptyContext INSTANCE = new EmptyContext();

    @Override
    public Object fold(Object initial, BinaryFunction operation) {
        return initial;
    }

    @Override
    public ContextElement get(Key key) {
        return null;
    }

    @Override
    public CoroutineContext minusKey(Key key) {
        return this;
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        // Adding anything to the empty context yields that other context itself, not a copy.
        return context;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String toString() {
        return "EmptyCoroutineContext";
    }
}
