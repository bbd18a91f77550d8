package auth.token;

/**
 * Request failure carrying a numeric code alongside the message.
 */
public final class RequestException extends Exception {
    private final int code;

    public RequestException(int i, String str) {
        super(str);
        this.code = i;
    }

    public final int getCode() {
        return this.code;
    }
}
