/*
 * Progression subclass that adds a shared empty instance and first..last text; the step is kept
 * but never printed.
 */
package ranges;

/**
 * A progression read as the closed range first..last.
 */
public class Range extends Progression {
    /**
     * A first of 1 above a last of 0, with step 1, holds no values; it prints "1..0".
     */
    public static final Range EMPTY = new Range(1, 0, 1);

    public Range(int first, int last, int step) {
        super(first, last, step);
    }

    @Override
    public String toString() {
        return first + ".." + last;
    }
}
