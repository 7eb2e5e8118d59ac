// Stand-in for the maker's utility library cat.lib (written from the callers).
package cat.lib.utils;

import cat.lib.errors.ErrorEx;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {
    public static String inputStreamToString(InputStream is, String charset, ErrorEx error) {
        try (InputStream in = is) {
            return new String(in.readAllBytes(), charset);
        } catch (IOException e) {
            error.setError("STREAM_ERROR", "EXCEPTION: " + e.getMessage());
            return null;
        }
    }
}
