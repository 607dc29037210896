package app.errors;

/**
 * An error reported to a credential callback: a message and its type.
 */
public final class ErrorInfo {
    public final String message;
    public final int type;

    public ErrorInfo(String message, int type) {
        this.message = message;
        this.type = type;
    }
}
