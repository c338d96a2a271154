/*
 * Class reference that also exposes its underlying java.lang.Class.
 */
package runtime;

import reflect.ClassRef;

/**
 * A class reference that holds its Java class.
 */
public interface ClassHolder extends ClassRef {
    Class<?> javaClass();
}
