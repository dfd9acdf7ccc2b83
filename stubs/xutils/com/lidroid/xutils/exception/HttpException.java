// Stand-in for xUtils 2.x (com.lidroid.xutils): checked HTTP failure carrying the status code (0 for I/O errors).
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int exceptionCode;

    public HttpException(int exceptionCode, String message) {
        super(message);
        this.exceptionCode = exceptionCode;
    }

    public HttpException(int exceptionCode, String message, Throwable cause) {
        super(message, cause);
        this.exceptionCode = exceptionCode;
    }

    /** HTTP status of the failed response, or 0 when no response arrived. */
    public int getExceptionCode() {
        return exceptionCode;
    }
}
