package com.meltario.freewaysdk.android;

/**
 * Status of a local server response: the code and the reason phrase of its status line.
 * The local server passes the upstream code through, so any code can be had with valueOf.
 */
public final class HttpStatus {
    public static final HttpStatus OK = new HttpStatus(200, "OK");
    public static final HttpStatus BAD_REQUEST = new HttpStatus(400, "Bad Request");
    public static final HttpStatus NOT_FOUND = new HttpStatus(404, "Not Found");
    public static final HttpStatus INTERNAL_ERROR = new HttpStatus(500, "Internal Server Error");

    private final int code;
    private final String description;

    private HttpStatus(int code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Only these four codes return shared constants; any other code makes a new instance on each
     * call. Compare with getCode, not ==.
     */
    public static HttpStatus valueOf(int code) {
        switch (code) {
            case 200: return OK;
            case 400: return BAD_REQUEST;
            case 404: return NOT_FOUND;
            case 500: return INTERNAL_ERROR;
            // Codes without a constant get a generic reason, e.g. 206 gives "206 OK" and 503 gives
            // "503 Error".
            default: return new HttpStatus(code, code < 400 ? "OK" : "Error");
        }
    }

    public int getCode() {
        return code;
    }

    /** The status line's code and reason, e.g. "200 OK". */
    public String getDescription() {
        return code + " " + description;
    }
}
