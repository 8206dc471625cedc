package jp.co.gallarix.hybridapp.appbase.api;

/**
 * An error reported to the page: its code, and an optional message.
 */
public final class ApiError {
    public final int code;
    public final String message;

    /**
     * No checks: any code and a null message are accepted.
     */
    public ApiError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
