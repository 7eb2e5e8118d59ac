// Stand-in for the maker's utility library cat.lib (written from the callers).
package cat.lib.utils;

public class StringUtils {
    public static boolean isEmpty(String text) {
        return (text == null) || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static String toLowerCase(String text) {
        return text == null ? null : text.toLowerCase();
    }

    public static String substString(String text, String find, String replace) {
        return text == null ? null : text.replace(find, replace);
    }

    public static String substString(String text, String find, String replace, byte mode, int from, boolean all) {
        return substString(text, find, replace);
    }
}
