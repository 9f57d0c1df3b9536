package com.zendavel.qmusic.common;

/**
 * Why a long item process failed: the kind of failure and the exception behind it, if any.
 */
public class FailedReason {

    public enum FailedType {
        UNKNOWN
    }

    private final FailedType mType;
    private final Exception mException;

    public FailedReason(FailedType type, Exception exception) {
        mType = type;
        mException = exception;
    }
}
