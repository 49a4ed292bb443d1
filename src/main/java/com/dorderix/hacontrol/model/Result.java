package com.dorderix.hacontrol.model;

/**
 * The answer handed to a JS callback. It reaches JS as JSON: {"result": ..., "msg": ..., "data": ...},
 * data left out when there is none.
 */
public class Result<T> {

    public final boolean result;
    public final String msg;
    public final T data;

    public Result(boolean result, String msg) {
        this(result, msg, null);
    }

    public Result(boolean result, String msg, T data) {
        this.result = result;
        this.msg = msg;
        this.data = data;
    }
}
