package text;

import app.dns.CommonUtils;
import app.runtime.Intrinsics;

public abstract class IntConversionKt extends TextBase {
    public static Integer toIntOrNull(String str) {
        CommonUtils.checkRadix(10);

        // Empty input gives null rather than zero.
        int length = str.length();
        if (length == 0) {
            return null;
        }

        char firstChar = str.charAt(0);
        boolean isNegative = false;
        int index = 0;
        int limit;

        // Check for a sign if the first char is below '0'
        if (Intrinsics.compare((int) firstChar, 48) < 0) {
            if (length == 1) {
                return null;
            }
            index = 1;
            if (firstChar == '-') {
                isNegative = true;
                // Digits are accumulated as a negative value so Integer.MIN_VALUE fits; positive
                // input is bounded at -2147483647 and negated at the end.
                limit = Integer.MIN_VALUE;
            } else {
                limit = -2147483647;
                if (firstChar != '+') {
                    return null;
                }
            }
        } else {
            limit = -2147483647;
        }

        int minValue = limit;
        // Starts at the bound for the largest radix and is narrowed to minValue / 10 on demand
        int multmin = -59652323;
        int value = 0;

        while (index < length) {
            // Character.digit also accepts non-ASCII Unicode decimal digits.
            int digitValue = Character.digit((int) str.charAt(index), 10);
            if (digitValue < 0) {
                return null;
            }
            if (value < multmin) {
                if (multmin != -59652323) {
                    return null;
                }
                multmin = minValue / 10;
                if (value < multmin) {
                    return null;
                }
            }
            int resultValue = value * 10;
            // Example: 2147483648 gives -2147483640 < -2147483639, so null; -2147483648 passes.
            if (resultValue < minValue + digitValue) {
                return null;
            }
            value = resultValue - digitValue;
            index++;
        }
        // Since we built the number as a negative value, we need to negate it if the input was positive
        if (isNegative) {
            return value;
        }
        return Integer.valueOf(-value);
    }
}
