package net.dorrilin.common.util;

/**
 * Turns one value into another, e.g. a stored string into an Integer (Guava-style).
 */
public interface Function<F, T> {
    /**
     * Whether a null input is accepted is up to the implementation.
     */
    T apply(F input);
}
