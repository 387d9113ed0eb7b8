package app.coroutine.context;

/**
 * Identifies an element within a context. Keys compare by identity: each instance is its own key.
 */
public final class Key {
}
