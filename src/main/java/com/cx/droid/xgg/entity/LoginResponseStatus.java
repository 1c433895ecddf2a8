package com.cx.droid.xgg.entity;

/**
 * Platform answer to binding a screen with a code.
 */
public class LoginResponseStatus {
    private String code;
    private String msg;
    private String loginName;
    private String token;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getToken() {
        return token;
    }
}
