// Stand-in for the maker's utility library cat.lib (written from the callers).
package cat.lib.tcpIP;

import cat.lib.errors.ErrorEx;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpUtils {
    public static String encodeParams(Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (e.getValue() != null) {
                sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                        .append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
            }
        }
        return sb.toString();
    }

    public static HttpURLConnection requestUrlConnection(String url, int method, String params, String contentType,
                                                         String sessionId, int timeoutMs, ErrorEx error) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            if ((sessionId != null) && !sessionId.isEmpty()) {
                connection.setRequestProperty("Cookie", sessionId);
            }
            if (method == 1) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type",
                        contentType != null ? contentType : "application/x-www-form-urlencoded; charset=utf-8");
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(params.getBytes(StandardCharsets.UTF_8));
                }
            }
            return connection;
        } catch (IOException e) {
            error.setError("HTTP_ERROR", "URL: " + url, "EXCEPTION: " + e.getMessage());
            disconnect(connection, error);
            return null;
        }
    }

    public static String getSessionId(HttpURLConnection connection) {
        String cookie = connection != null ? connection.getHeaderField("Set-Cookie") : null;
        return cookie != null ? cookie.split(";")[0] : null;
    }

    public static InputStream getInputStream(HttpURLConnection connection, String url, ErrorEx error) {
        try {
            if (connection == null) {
                throw new IOException("no connection");
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                error.setError("HTTP_ERROR", "URL: " + url, "STATUS: " + status);
                return null;
            }
            return connection.getInputStream();
        } catch (IOException e) {
            error.setError("HTTP_ERROR", "URL: " + url, "EXCEPTION: " + e.getMessage());
            return null;
        }
    }

    public static void disconnect(HttpURLConnection connection, ErrorEx error) {
        if (connection != null) {
            connection.disconnect();
        }
    }
}
