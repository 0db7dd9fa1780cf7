package net.dorrilin.common.util;

/**
 * Builds a compareTo result from several comparisons in order (Guava-style): the first one that
 * is not equal decides, e.g. {@code ComparisonChain.start().compare(a.name, b.name)
 * .compare(a.date, b.date).result()}. A null value sorts before any other value.
 */
public abstract class ComparisonChain {

    /**
     * This is the chain while every comparison so far was equal. It holds no state, so start()
     * always returns this one instance.
     */
    private static final ComparisonChain ACTIVE = new ComparisonChain() {
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public ComparisonChain compare(Comparable left, Comparable right) {
            // The same reference, including two nulls, counts as equal. After that, null sorts
            // first.
            if (left == right) {
                return this;
            }
            if (left == null) {
                return LESS;
            }
            if (right == null) {
                return GREATER;
            }
            // The left value's compareTo decides, so both values must be comparable with each
            // other.
            return classify(left.compareTo(right));
        }

        @Override
        public ComparisonChain compareTrueFirst(boolean left, boolean right) {
            // true sorts first, so a true left value makes the result negative
            return classify(Boolean.compare(right, left));
        }

        @Override
        public int result() {
            return 0;
        }

        // Only the sign matters: a compareTo result of 42 becomes GREATER, whose result() is 1.
        private ComparisonChain classify(int result) {
            return (result < 0) ? LESS : (result > 0) ? GREATER : ACTIVE;
        }
    };

    /**
     * ACTIVE reads these only when its methods run, so declaring them after it is fine.
     */
    private static final ComparisonChain LESS = new DecidedChain(-1);
    private static final ComparisonChain GREATER = new DecidedChain(1);

    /**
     * The constructor is private, so only the chains nested here can extend this class.
     */
    private ComparisonChain() {
    }

    public static ComparisonChain start() {
        return ACTIVE;
    }

    @SuppressWarnings("rawtypes")
    public abstract ComparisonChain compare(Comparable left, Comparable right);

    public abstract ComparisonChain compareTrueFirst(boolean left, boolean right);

    public abstract int result();

    /**
     * A chain whose result is already known; later comparisons are skipped.
     */
    private static final class DecidedChain extends ComparisonChain {
        private final int result;

        DecidedChain(int result) {
            this.result = result;
        }

        @Override
        @SuppressWarnings("rawtypes")
        public ComparisonChain compare(Comparable left, Comparable right) {
            return this;
        }

        @Override
        public ComparisonChain compareTrueFirst(boolean left, boolean right) {
            return this;
        }

        @Override
        public int result() {
            return result;
        }
    }
}
