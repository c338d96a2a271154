/*
 * Holds a captured state object, a boolean flag and an integer label, and passes 2 to the
 * LambdaBase constructor.
 */
package text;

import app.runtime.LambdaBase;

public final class TwoArgLambda extends LambdaBase {
    public final Object state;
    public final boolean flag;

    public final int label;

    public TwoArgLambda(Object state, boolean flag, int id) {
        super(2);
        this.label = id;
        this.state = state;
        this.flag = flag;
    }
}
