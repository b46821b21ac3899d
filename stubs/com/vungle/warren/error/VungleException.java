// Stand-in for the Vungle SDK's error (com.vungle.warren.error.VungleException).
package com.vungle.warren.error;

public class VungleException extends Exception {
    private final int mExceptionCode;

    public VungleException(int exceptionCode) {
        super("Vungle error " + exceptionCode);
        mExceptionCode = exceptionCode;
    }

    public int getExceptionCode() {
        return mExceptionCode;
    }
}
