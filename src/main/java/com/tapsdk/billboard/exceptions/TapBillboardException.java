/*
 * Keeps a failure's code and message in public fields. Server errors carry the server's code,
 * while a wrapped local cause gets code -1 and the cause's message, or null when there is no
 * cause.
 */
package com.tapsdk.billboard.exceptions;

/**
 * A billboard call that failed: a server error with its code and message, or a local cause.
 */
public class TapBillboardException extends Exception {
    public int code;
    public String message;

    public TapBillboardException(int code, String message) {
        super(message);
        this.code = code;
        this.message = message;
    }

    public TapBillboardException(Throwable cause) {
        super(cause);
        this.code = -1;
        this.message = cause == null ? null : cause.getMessage();
    }
}
