// Stand-in for the maker's utility library cat.lib (written from the callers).
package cat.lib.errors;

public class ErrorEx {
    private String error = null;

    public String getError() {
        return this.error;
    }

    public void setError(String code, String... details) {
        this.error = code + (details.length > 0 ? ": " + String.join(", ", details) : "");
    }
}
