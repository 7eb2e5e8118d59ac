// Stand-in for the maker's utility library cat.lib (written from the callers).
package cat.lib.utils;

import java.util.Locale;

public class NumberToString {
    public static String toString(int value) {
        return String.valueOf(value);
    }

    public static String toNumber(int value, int decimals) {
        return String.format(Locale.GERMANY, "%,." + decimals + "f", (double) value);
    }
}
