/*
 * Carries an operation's outcome: a code, a success flag, a message and typed data, all fixed at
 * construction. Every constructor chains to the four-argument one, so message is never null. The
 * copy forms keep code, success and message and swap the data.
 */
package com.mivaria.operate.support;

/**
 * The outcome of an SDK operation: a code (0 is success), a message and optional data.
 */
public class AlResult<T> {
    /** The code of a result for which no response was received. */
    public static final int NETWORK_ERROR = -1;
    /**
     * Shared success result with code 0 and an empty message.
     */
    public static final AlResult<Void> OK = new AlResult<>(0, true, "");

    private final int code;
    private final boolean success;
    private final String message;
    private final T data;

    public AlResult(int code, boolean success, String message, T data) {
        this.code = code;
        this.success = success;
        // Null becomes empty, so callers need no null check on message.
        this.message = message == null ? "" : message;
        this.data = data;
    }

    public AlResult(int code, boolean success, String message) {
        this(code, success, message, null);
    }

    public AlResult(int code, boolean success, int messageRes) {
        // Resolves the string at once through AlContext, so init must have run.
        this(code, success, Res.getString(messageRes));
    }

    public AlResult(AlResult<?> base, T data) {
        this(base.code, base.success, base.message, data);
    }

    /**
     * Drops the data. For example, copying a result with code 2 and data x gives code 2 with null
     * data.
     */
    public AlResult(AlResult<?> other) {
        this(other, null);
    }

    public int code() {
        return code;
    }

    public boolean success() {
        return success;
    }

    public String message() {
        return message;
    }

    public T data() {
        return data;
    }

    public boolean isNetworkError() {
        return code == NETWORK_ERROR;
    }

    @Override
    public String toString() {
        // The data is left out of the text.
        return "AlResult{code=" + code + ", success=" + success + ", message=" + message + "}";
    }
}
