/*
 * Checked exception that carries an integer error code alongside its message.
 */
package auth.token;

public final class RequestException extends Exception {
    private final int code;

    public RequestException(int code, String message) {
        super(message);
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}
