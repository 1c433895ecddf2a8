/*
 * Turns a Volley error into a message for the user, mostly from string resources of the given
 * context. The checks run in order: timeout first, then server or authentication failure, then
 * network failure, and anything else falls back to the error's own message. Server failures are
 * mapped by HTTP status code in handleServerError.
 */
package com.cx.droid.xgg.https;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.cx.droid.xgg.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * 异常处理
 */
public class VolleyErrHelper {

	public static String getMessage(VolleyError error, Context pCtx) {
		if (error instanceof TimeoutError) {
			return pCtx.getResources().getString(R.string.request_timeout);
		}

		// AuthFailureError is grouped with server errors, so its response status is also mapped by
		// the switch below.
		if (isServerProblem(error)) {
			return handleServerError(error, pCtx);
		}

		if (isNetworkProblem(error)) {
			return pCtx.getResources().getString(R.string.network_error);
		}

		return error.getMessage();
	}

	private static boolean isNetworkProblem(VolleyError error) {
		return (error instanceof NetworkError)
				|| (error instanceof NoConnectionError);
	}

	/**
	 * 处理服务器异常
	 * @param error 异常
	 * @param pCtx 上下文
	 * @return 提示
	 */
	private static String handleServerError(VolleyError error, Context pCtx) {
		String msg = "";
		NetworkResponse response = error.networkResponse;
		// Without a response there is no status code to inspect, so the generic server error text
		// is used.
		if (response != null) {
			switch (response.statusCode) {
				case 404:
				case 422:
					// The body is decoded with the platform charset and parsed as a string map to
					// look for an error key, but either outcome and any parse failure all give the
					// same request_error text.
					try {
						HashMap<String, String> result = new Gson().fromJson(
								new String(response.data),
								new TypeToken<Map<String, String>>() {
								}.getType());
						if (result != null && result.containsKey("error")) {
							msg = pCtx.getString(R.string.request_error);
						} else {
							msg = pCtx.getString(R.string.request_error);
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg = pCtx.getString(R.string.request_error);
					}
					break;
				// For example, a 401 gives name_pwd_error, a 409 gives user_conflict, and a 500
				// falls to server_issue.
				case 401:
					msg = pCtx.getString(R.string.name_pwd_error);
					break;
				case 409:
					msg = pCtx.getString(R.string.user_conflict);
					break;
				default:
					msg = pCtx.getString(R.string.server_issue);
					break;
			}
		} else {
			msg = pCtx.getString(R.string.server_error);
		}
		return msg;
	}

	private static boolean isServerProblem(Object error) {
		return (error instanceof ServerError)
				|| (error instanceof AuthFailureError);
	}
}
