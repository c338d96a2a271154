/*
 * Declares one no-argument call that produces a result of any type.
 */
package app.functional;

public interface ResultSupplier {
    Object invoke();
}
