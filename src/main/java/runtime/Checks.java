/*
 * Argument guard: a null value throws NullPointerException whose message ends with the given
 * parameter name.
 */
package runtime;

public abstract class Checks {
    /**
     * Rejects a null argument, naming the parameter.
     */
    public static void checkParameter(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }
}
