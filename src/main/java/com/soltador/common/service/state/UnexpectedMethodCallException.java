package com.soltador.common.service.state;

/**
 * A state was asked to handle a call it does not expect in that state.
 */
public class UnexpectedMethodCallException extends RuntimeException {

    /**
     * Unchecked, so state methods throw it without declaring it.
     */
    public UnexpectedMethodCallException(String message) {
        super(message);
    }
}
