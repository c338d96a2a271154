/*
 * Maps an integer probe outcome code to a short readable label; only codes 1 to 5 have fixed
 * names.
 */
package format;

public abstract class MessageFormatter {
    /**
     * Names a result of CommonUtils.probeDotServer.
     */
    public static String describe(int result) {
        switch (result) {
            case 1:
                return "OK";
            case 2:
                return "DNS error";
            case 3:
                return "timeout";
            case 4:
                return "TLS handshake failed";
            case 5:
                return "I/O error";
            // Any other code, including 0 or negatives, keeps its number, so 9 becomes "unknown
            // (9)".
            default:
                return "unknown (" + result + ")";
        }
    }
}
