// Stand-in for Pigeon's FlutterError: an error with its own code, message and details.
package pigeon;

public class ApiError extends RuntimeException {
    public final String code;
    public final Object details;

    public ApiError(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
