/*
 * Callers cast both arguments and the result themselves, as fold's users do.
 */
package functions;

/**
 * A two-argument operation, such as the one that fold applies to the accumulator and an element.
 */
public interface BinaryFunction {

    Object invoke(Object first, Object second);
}
