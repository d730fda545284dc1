package com.meltario.freewaysdk.android;

/**
 * The answer to one request: its status, the HTTP status code (-1 when no answer came), the parsed body and the
 * error (an ErrorType on FAIL, an Exception on ERROR).
 */
public class ApiResponse {
    /**
     * The fields are final and public, so callers read them directly and never see them change.
     */
    public final ResultStatus status;
    public final int httpStatus;
    public final ResponseObject body;
    public final Object error;

    public ApiResponse(ResultStatus status, int httpStatus, ResponseObject body, Object error) {
        this.status = status;
        this.httpStatus = httpStatus;
        this.body = body;
        this.error = error;
    }

    /**
     * Every field is printed through string concatenation, so a null body or error appears as
     * "null".
     */
    @Override
    public String toString() {
        return "ApiResponse: status=" + status + ", httpStatus=" + httpStatus + ", body=" + body + ", error=" + error;
    }
}
