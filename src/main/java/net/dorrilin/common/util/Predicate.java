package net.dorrilin.common.util;

/**
 * Says whether a value is wanted, e.g. when filtering a list (Guava-style).
 */
public interface Predicate<T> {
    /**
     * True keeps the value and false leaves it out.
     */
    boolean apply(T input);
}
