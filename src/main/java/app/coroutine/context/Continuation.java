/*
 * Receives a result through resumeWith and exposes its coroutine context.
 */
package app.coroutine.context;

public interface Continuation {

    CoroutineContext getContext();

    void resumeWith(Object result);
}
