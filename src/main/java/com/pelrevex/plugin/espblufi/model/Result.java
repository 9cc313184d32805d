package com.pelrevex.plugin.espblufi.model;

/**
 * What every JS callback receives: whether the call succeeded, a message or event name, and
 * optional data. fastjson turns it into JSON through the getters.
 */
public class Result<T> {

    private final boolean success;
    private final String message;
    private final T data;

    /**
     * With no data, getData gives null, and fastjson leaves null fields out of the JSON by
     * default.
     */
    public Result(boolean success, String message) {
        this(success, message, null);
    }

    public Result(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
