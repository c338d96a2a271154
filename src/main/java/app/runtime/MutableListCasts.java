/*
 * Casts an object to List, refusing objects marked read-only unless they are also marked mutable,
 * and passes any resulting exception through Checks.sanitizeStackTrace before throwing.
 */
package app.runtime;

import java.util.List;

import markers.MutableListMarker;
import markers.ReadOnlyListMarker;

public abstract class MutableListCasts {
    public static List asMutableList(Object l) {
        // A read-only marker alone rejects the object even if it implements List; null passes both
        // checks and comes back as null.
        if (l instanceof ReadOnlyListMarker && !(l instanceof MutableListMarker)) {
            String message = l.getClass().getName().concat(" cannot be cast to kotlin.collections.MutableList");
            ClassCastException exception = new ClassCastException(message);
            Checks.sanitizeStackTrace(exception, MutableListCasts.class.getName());
            throw exception;
        }
        try {
            return (List) l;
        } catch (ClassCastException e) {
            Checks.sanitizeStackTrace(e, MutableListCasts.class.getName());
            throw e;
        }
    }
}
