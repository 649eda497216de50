/*
 * Returns the part of a string after its last dot, or the whole string if there is none.
 */
package core.base;

public abstract class NameUtilsKt extends StringsKtBase {
    public static String substringAfterLastDot(String str) {
        // Examples: "a.b.C" gives "C", "abc" gives "abc", "a." gives "", and "" gives "".
        int dotIndex = str.lastIndexOf('.', str.length() - 1);
        if (dotIndex == -1) {
            return str;
        }
        return str.substring(dotIndex + 1, str.length());
    }
}
