package com.cx.droid.xgg.entity;

/**
 * Platform answer that carries only its result code.
 */
public class ResponseStatus {
    private String code;

    public String getCode() {
        return code;
    }
}
