package core.base;

public abstract class NameUtilsKt extends StringsKtBase {
    /**
     * Returns the text after the last '.', or the whole string when there is none; "a.b.c" gives
     * "c".
     */
    public static String substringAfterLastDot(String str) {
        int lastIndexOf = str.lastIndexOf(46, str.length() - 1);
        if (lastIndexOf == -1) {
            return str;
        }
        String substring = str.substring(lastIndexOf + 1, str.length());
        return substring;
    }
}
