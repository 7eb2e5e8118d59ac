// Stand-in for the maker's utility library cat.lib (written from the callers).
package cat.lib.files;

public class FileUtils {
    public static String concatFolder(String folder, String name) {
        return folder.replaceAll("/+$", "") + "/" + name.replaceAll("^/+", "");
    }
}
