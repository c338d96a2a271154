/*
 * Immutable integer progression that holds only its bounds and step; nothing here iterates or
 * validates them.
 */
package ranges;

/**
 * Integers from first towards last in steps of step (negative steps count down).
 */
public class Progression {
    public final int first;
    public final int last;
    public final int step;

    public Progression(int first, int last, int step) {
        this.first = first;
        this.last = last;
        this.step = step;
    }
}
