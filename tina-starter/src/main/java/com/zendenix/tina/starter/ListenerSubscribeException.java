/*
 * Exception raised when a listener field or method has an unsupported type; it is unchecked, since
 * it is thrown without any throws clause.
 */
package com.zendenix.tina.starter;

import com.zendenix.tina.common.exception.TinaException;

public class ListenerSubscribeException extends TinaException {

    protected ListenerSubscribeException(String message, Throwable cause){
        super(message, cause);
    }

    ListenerSubscribeException(String message) {
        super(message);
    }
}
