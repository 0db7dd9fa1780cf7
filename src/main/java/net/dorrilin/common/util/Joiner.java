package net.dorrilin.common.util;

import java.util.Iterator;

/**
 * Joins values into one string with a separator (Guava-style), e.g.
 * {@code Joiner.on(", ").skipNulls().join(lines)}. Without skipNulls a null value is written as
 * "null".
 */
public class Joiner {
    private final String separator;
    private final boolean skipNulls;

    private Joiner(String separator, boolean skipNulls) {
        this.separator = separator;
        this.skipNulls = skipNulls;
    }

    public static Joiner on(String separator) {
        return new Joiner(separator, false);
    }

    /**
     * Returns a joiner like this one that leaves null values out.
     */
    public Joiner skipNulls() {
        // Returns a new joiner. This one still writes nulls.
        return new Joiner(separator, true);
    }

    public String join(Iterable<?> parts) {
        StringBuilder builder = new StringBuilder();
        // Tracks whether a separator is due, so skipped nulls leave no doubled separators: [a,
        // null, b] gives "a, b".
        boolean first = true;
        Iterator<?> iterator = parts.iterator();
        while (iterator.hasNext()) {
            Object part = iterator.next();
            if (part == null && skipNulls) {
                continue;
            }
            if (!first) {
                builder.append(separator);
            }
            builder.append(String.valueOf(part));
            first = false;
        }
        // An empty iterable, or one holding only skipped nulls, gives an empty string.
        return builder.toString();
    }
}
