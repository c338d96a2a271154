package futures;

/**
 * The future whose head, value and waiters the compare-and-set operations of CommonUtils change.
 */
public class FutureBase {
}
