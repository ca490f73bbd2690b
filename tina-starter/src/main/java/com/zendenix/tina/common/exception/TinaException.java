/*
 * Unchecked starter error; TinaHelper and TinaValueParser wrap their checked and runtime failures
 * in it.
 */
package com.zendenix.tina.common.exception;

/**
 * Tina的运行时异常
 */
public class TinaException extends RuntimeException {

    public TinaException(String message) {
        super(message);
    }

    public TinaException(String message, Throwable cause) {
        super(message, cause);
    }
}
