/*
 * Checks the context algebra on three elements with distinct identity keys: lookup, removal,
 * replacement on plus, the empty context as identity of plus, and fold order. names joins the
 * elements' names in fold order, so "abc" means a was folded first.
 */
package app.coroutine.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class CoroutineContextTest {

    /**
     * toString gives the name that names concatenates.
     */
    private static final class Element extends AbstractContextElement {
        private final String name;

        Element(Key key, String name) {
            super(key);
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final Key first = new Key();
    private final Key second = new Key();
    private final Key third = new Key();
    private final Element a = new Element(first, "a");
    private final Element b = new Element(second, "b");
    private final Element c = new Element(third, "c");

    /** The elements' names in fold order. */
    private static String names(CoroutineContext context) {
        return (String) context.fold("", (names, element) -> (String) names + element);
    }

    @Test
    public void getGivesTheElementOnlyForItsKey() {
        assertSame(a, a.get(first));
        assertNull(a.get(second));
        // A combined context misses a key that none of its elements has.
        assertNull(a.plus(b).get(third));
    }

    @Test
    public void minusKeyRemovesTheElementOfThatKey() {
        assertSame(EmptyContext.INSTANCE, a.minusKey(first));
        assertSame(a, a.minusKey(second));
        CoroutineContext all = a.plus(b).plus(c);
        assertEquals("ac", names(all.minusKey(second)));
        // Removing a key that no element has gives back the very same instance.
        assertSame(all, all.minusKey(new Key()));
        assertSame(b, a.plus(b).minusKey(first));
        assertSame(a, a.plus(b).minusKey(second));
    }

    @Test
    public void plusWithTheSameKeyReplacesTheElement() {
        Element replacement = new Element(first, "A");
        // When the key matches a single element, the new element alone replaces it.
        assertSame(replacement, a.plus(replacement));
        CoroutineContext replaced = a.plus(b).plus(replacement);
        assertSame(replacement, replaced.get(first));
        // The replacing element moves to the end: b first, then A.
        assertEquals("bA", names(replaced));
    }

    @Test
    public void plusWithDifferentKeysHoldsBothElements() {
        CoroutineContext both = a.plus(b);
        assertSame(a, both.get(first));
        assertSame(b, both.get(second));
        // c.plus(EmptyContext) is still c, so c lands after a and b.
        assertEquals("abc", names(both.plus(c.plus(EmptyContext.INSTANCE))));
    }

    @Test
    public void theEmptyContextIsTheIdentityOfPlus() {
        assertSame(a, a.plus(EmptyContext.INSTANCE));
        assertSame(a, EmptyContext.INSTANCE.plus(a));
        CoroutineContext both = a.plus(b);
        assertSame(both, both.plus(EmptyContext.INSTANCE));
    }

    @Test
    public void foldAppliesTheOperationLeftToRight() {
        assertEquals("abc", names(a.plus(b).plus(c)));
        // Adding the pair a+b to c appends a and then b after c.
        assertEquals("cab", names(c.plus(a.plus(b))));
        assertEquals("", names(EmptyContext.INSTANCE));
    }
}
