// Stand-in for the maker's utility library cat.lib (written from the callers).
package cat.lib.cript;

import cat.lib.errors.ErrorEx;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class CriptUtils {
    public static String md5Cript(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] mix(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            data[i] ^= (byte) (0x5A + 7 * i);
        }
        return data;
    }

    public static String bookCript(String text, ErrorEx error) {
        return Base64.getEncoder().encodeToString(mix(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String bookDecript(String text, ErrorEx error) {
        try {
            return new String(mix(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            error.setError("CRIPT_ERROR", "EXCEPTION: " + e.getMessage());
            return null;
        }
    }
}
