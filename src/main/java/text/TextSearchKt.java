/*
 * Provides null-checked string helpers for prefix, suffix and region matching, blank detection,
 * null-tolerant comparison and literal replacement. The case-insensitive prefix checks go through
 * regionMatches, which picks between the two String.regionMatches overloads. replaceAll finds
 * matches with StringsKt.indexOf and rebuilds the text in a StringBuilder.
 */
package text;

import app.runtime.Intrinsics;

import java.util.Collection;

import ranges.Progression;
import ranges.ProgressionIterator;
import ranges.StepRange;

public abstract class TextSearchKt extends IntConversionKt {

    /**
     * With ignoreCase, compares the first prefix.length() characters of str against prefix from
     * offset 0; a prefix longer than str gives false.
     */
    public static boolean startsWith(String str, String prefix, boolean ignoreCase) {
        Intrinsics.checkNotNullParameter((Object) str, "<this>");
        Intrinsics.checkNotNullParameter((Object) prefix, "prefix");
        if (!ignoreCase) {
            return str.startsWith(prefix);
        }
        return regionMatches(0, 0, prefix.length(), str, prefix, ignoreCase);
    }

    public static boolean endsWith(String str, String suffix) {
        Intrinsics.checkNotNullParameter((Object) str, "<this>");
        Intrinsics.checkNotNullParameter((Object) suffix, "suffix");
        return str.endsWith(suffix);
    }

    public static boolean startsWithAtOffset(String str, String prefix, int startIndex, boolean ignoreCase) {
        Intrinsics.checkNotNullParameter((Object) str, "<this>");
        if (!ignoreCase) {
            return str.startsWith(prefix, startIndex);
        }
        return regionMatches(startIndex, 0, prefix.length(), str, prefix, ignoreCase);
    }

    public static final boolean regionMatches(int thisOffset, int otherOffset, int length, String str, String other, boolean ignoreCase) {
        Intrinsics.checkNotNullParameter((Object) str, "<this>");
        Intrinsics.checkNotNullParameter((Object) other, "other");
        if (!ignoreCase) {
            return str.regionMatches(thisOffset, other, otherOffset, length);
        }
        return str.regionMatches(ignoreCase, thisOffset, other, otherOffset, length);
    }

    /**
     * Returns true for the empty string and for any string in which every char is Java whitespace
     * or a Unicode space character, such as a no-break space.
     */
    public static final boolean isBlank(String str) {
        Intrinsics.checkNotNullParameter((Object) str, "<this>");
        if (str.length() != 0) {
            Progression indices = new StepRange(0, str.length() - 1, 1);
            if (!(indices instanceof Collection) || !((Collection) indices).isEmpty()) {
                ProgressionIterator it = (ProgressionIterator) indices.iterator();
                while (it.hasNext) {
                    char c = str.charAt(it.nextInt());
                    if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
                        return false;
                    }
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Two nulls are equal; a null on only one side gives false, since equalsIgnoreCase returns
     * false for a null argument.
     */
    public static boolean equalsNullableIgnoreCase(String str, String other) {
        return str == null ? other == null : str.equalsIgnoreCase(other);
    }

    public static String replaceAll(String str, String oldValue, String newValue) {
        Intrinsics.checkNotNullParameter((Object) str, "<this>");
        int i = StringsKt.indexOf(str, oldValue, 0, false);
        if (i < 0) {
            return str;
        }
        int oldValueLen = oldValue.length();
        // The search advances by at least one character, so an empty oldValue cannot match the
        // same position forever.
        int increment = oldValueLen >= 1 ? oldValueLen : 1;
        int newValueLen = newValue.length();
        // The initial capacity fits a single replacement; the StringBuilder grows if more matches
        // are found.
        int capacity = newValueLen + (str.length() - oldValueLen);
        // Capacity overflowed the int range
        if (capacity < 0) {
            throw new OutOfMemoryError();
        }
        StringBuilder stringBuilder = new StringBuilder(capacity);
        int index = 0;
        // For replaceAll("a-b-c", "-", "+") the loop copies a then +, resumes at index 2, copies b
        // then +, and when no match remains the tail c is appended, giving a+b+c.
        do {
            stringBuilder.append(str, index, i).append(newValue);
            index = i + oldValueLen;
            // Only an empty oldValue can match at the end of str, and stopping there keeps the
            // search from restarting past the end.
            if (i >= str.length()) {
                break;
            }
            i = StringsKt.indexOf(str, oldValue, i + increment, false);
        } while (i > 0);

        final String result = stringBuilder.append(str, index, str.length()).toString();
        Intrinsics.checkNotNullExpressionValue(result, "stringBuilder.append(this, i, length).toString()");
        return result;
    }
}
