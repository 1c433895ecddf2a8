/*
 * Shared entry point for the app's server calls: each public method picks an endpoint path and
 * passes the caller's JSON and listeners to doRequest. doRequest builds the full address, wraps it
 * in an AppJsonRequest that adds the stored token as a header, and queues it on the shared Volley
 * queue under this class's log tag. Responses and errors go straight to the caller's listeners,
 * and nothing is parsed or stored here. Because all requests share one tag, cancelVolleyRequest
 * drops every pending one at once.
 */
package com.cx.droid.xgg.model;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.cx.droid.xgg.XggApp;
import com.cx.droid.xgg.config.Urls;
import com.cx.droid.xgg.https.AppJsonRequest;
import com.cx.droid.xgg.https.VolleyHelper;
import com.cx.droid.xgg.utils.AppLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 接口请求类
 */
public class WsDataManager {

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static  WsDataManager instance;
	public static WsDataManager getInstance(){
		if(instance == null){
			instance = new WsDataManager();
		}
		return instance;
	}

	private final String TAG = AppLog.getLogTag(this);

	/**
	 * 设置参数，将token值放到请求头中
	 * @return 参数map
     */
	private Map<String, String> getHeader() {
		// A new map is built on each call, and the token is read from XggApp at that moment, so a
		// request carries whatever token is current when Volley asks for its headers.
		Map<String, String> headers = new HashMap<>();
		headers.put(KEY_PARAM_TOKEN, XggApp.getApp().getToken());
		return headers;
	}


	public VolleyHelper getVolley() {
		return VolleyHelper.getInstance(XggApp.getApp());
	}

	/**
	 * Cancels every request still pending under this class's tag, which is the tag doRequest
	 * queues with.
	 */
	public void cancelVolleyRequest() {
		VolleyHelper.getInstance(XggApp.getApp()).cancelPendingRequests(TAG);
	}

	/**
	 * 登录
	 */
	public void doLogin(JSONObject params,
						Response.Listener<String> listener,
						Response.ErrorListener errorListener) {
		doRequest(Request.Method.POST, Urls.URL_BINDING, params, listener, errorListener);

	}

	//登出
	public void doLogout(JSONObject params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		doRequest(Request.Method.POST, Urls.URL_LOGOUT, params, listener, errorListener);
	}

	//绑定设备
	public void bindDevice(JSONObject params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		doRequest(Request.Method.POST, Urls.URL_BINDING, params, listener, errorListener);
	}

	//解绑
	public void unbindDevice(JSONObject params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		doRequest(Request.Method.POST, Urls.URL_UNBINDING, params, listener, errorListener);
	}

	//获取广告
	public void getAdvers(JSONObject params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		doRequest(Request.Method.POST, Urls.URL_GET_ADVER, params, listener, errorListener);
	}

	//获取直播
	public void getLive(JSONObject params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		doRequest(Request.Method.POST, Urls.URL_GET_LIVE, params, listener, errorListener);
	}

	public void getMsg(JSONObject params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		doRequest(Request.Method.POST, Urls.URL_SCREEN_MSG, params, listener, errorListener);
	}

	//上报在线状态
	public void setOnline(JSONObject params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		doRequest(Request.Method.POST, Urls.URL_STATUS, params, listener, errorListener);
	}

	public void getVer(JSONObject params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		doRequest(Request.Method.POST, Urls.URL_VER_UPDATE, params, listener, errorListener);
	}

	/**
	 * 登录接口
	 */
	public static final String KEY_PARAM_DEVICE ="screenCode";
	public static final String KEY_PARAM_LOGIN_TYPE ="loginType";
	public static final String KEY_PARAM_USER ="loginName";
	public static final String KEY_PARAM_PWD ="password";
	public static final String KEY_PARAM_CODE ="randomCode";
	public static final String KEY_PARAM_ONLINE ="online";
	/**
	 * Only this key is used in this class, as the request header name in getHeader.
	 */
	public static final String KEY_PARAM_TOKEN ="token";

	/**
	 * 构建请求
	 *
	 * @param method 请求方式
	 * @param subUrl 子路径（激活，登录，检验等）
	 * @param params 请求参数
     * @param listener 请求回调
     * @param errorListener 错误回调
     */
	private void doRequest(int method, String subUrl,
									 JSONObject params,
									 Response.Listener<String> listener,
									 Response.ErrorListener errorListener) {
		// subUrl is appended as it is, with no separator added between it and the base.
		String url = "http://server.example:8080/ggx/a" + subUrl;
		AppLog.d(TAG,url);
		// The anonymous subclass overrides getHeaders because AppJsonRequest sets no headers
		// itself; without this override the token would not be sent.
		AppJsonRequest req = new AppJsonRequest(method, url, params, listener, errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return getHeader();
			}
		};

		// Queueing under TAG lets cancelVolleyRequest find the request; the timeout and retry
		// policy come from AppJsonRequest.
		getVolley().addToRequestQueue(req, TAG);
	}
}
