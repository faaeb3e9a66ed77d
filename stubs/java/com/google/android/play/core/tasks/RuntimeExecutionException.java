// Stand-in for the Play Core task failure.
package com.google.android.play.core.tasks;

public class RuntimeExecutionException extends RuntimeException {
    private final int errorCode;

    public RuntimeExecutionException(int errorCode) {
        super("error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() { return errorCode; }
}
