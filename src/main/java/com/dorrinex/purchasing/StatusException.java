package com.dorrinex.purchasing;

import java.util.concurrent.CompletionException;

/**
 * A failed store call with this module's error code. It is a CompletionException, so a
 * CompletableFuture stage hands it on as it is rather than wrapped.
 */
public class StatusException extends CompletionException {
    public final int errorCode;

    public StatusException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
