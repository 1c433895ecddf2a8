/*
 * Holds the server base address and the endpoint paths. Each path starts with a slash and has no
 * host, so it is relative to a base such as URL_HOME.
 */
package com.cx.droid.xgg.config;

public class Urls {
    public static final String URL_HOME             = "http://xgg.example:8080/ggx/a";

	/**
	 * Registration paths sit under /sys, while login, logout, content and update paths sit under
	 * /app/facade.
	 */
	public static final String URL_CODE             = "/sys/register/getRegisterCode";
	public static final String URL_REGISTER         = "/sys/register/registerUser";
	public static final String URL_LOGIN            = "/app/facade/login";
	public static final String URL_LOGOUT            = "/app/facade/logout";
	public static final String URL_GET_ADVER        = "/app/facade/getPlayContent";
	public static final String URL_VER_UPDATE       = "/app/facade/updateAPK";
	public static final String URL_GET_LIVE         = "/zhibo/zbCloud/getWatchUrl";
    public static final String URL_SCREEN_MSG       = "/screeninterrupt/ggxScreenInterrupt/messageInterrupt";

    //screen
    public static final String URL_BINDING          = "/screen/ggxScreen/screenForLock";
    /**
     * Screen lock, unlock and online-status paths share the /screen/ggxScreen prefix.
     */
    public static final String URL_UNBINDING        = "/screen/ggxScreen/screenForUnLock";
    public static final String URL_STATUS           = "/screen/ggxScreen/screenForOnline";
}
