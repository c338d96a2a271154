/*
 * Serializable base for function objects that stores a fixed arity and renders itself from its
 * first generic interface.
 */
package app.runtime;

import java.io.Serializable;

public abstract class LambdaBase implements Serializable {
    private final int arity;

    public LambdaBase(int arity) {
        this.arity = arity;
    }

    @Override
    public String toString() {
        String result = getClass().getGenericInterfaces()[0].toString();
        if (result.startsWith("kotlin.jvm.functions.")) {
            // Drops the 21-character prefix, so kotlin.jvm.functions.Function1<A, B> renders as
            // Function1<A, B>.
            result = result.substring(21);
        }
        Checks.checkExpressionValue(result, "renderLambdaToString(this)");
        return result;
    }

    public int getArity() {
        return arity;
    }
}
