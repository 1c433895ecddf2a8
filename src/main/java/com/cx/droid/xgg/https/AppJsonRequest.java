/*
 * Volley request that sends an optional JSON body and hands the raw response body to the listener
 * as a UTF-8 string, so any JSON parsing is left to the caller. Failures while decoding become a
 * ParseError for the error listener, and every instance uses a fixed retry policy.
 */
package com.cx.droid.xgg.https;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.cx.droid.xgg.utils.AppLog;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * json请求
 */
public class AppJsonRequest extends JsonRequest<String> {
	private final String TAG = AppLog.getLogTag(this);
	// one policy for the request's life, so its retry count reaches the limit
	private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2500,1,1.0f);

	public AppJsonRequest(int method, String url, JSONObject jsonRequest,
			Response.Listener<String> listener, Response.ErrorListener errorListener) {
		// A null JSON object becomes a null body string, not the text null.
		super(method, url, (jsonRequest == null) ? null : jsonRequest
				.toString(), listener, errorListener);
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		try {
			// The cache headers are parsed from the response so Volley can apply its normal
			// caching rules to the string result.
			String jsonString = new String(response.data,"utf-8");
			return Response.success(jsonString,
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			AppLog.d(TAG, "err: " + e.getMessage());
			return Response.error(new ParseError(e));
		} catch (JsonSyntaxException ex) {
			AppLog.d(TAG, "err: " + ex.getMessage());
			return Response.error(new ParseError(ex));
		}catch (Exception ex) {
			AppLog.d(TAG, "err: " + ex.getMessage());
			return Response.error(new ParseError(ex));
		}
	}

	@Override
	public RetryPolicy getRetryPolicy() {
		AppLog.d(TAG,"get retry policy.");
		// The policy uses a 2500 ms initial timeout, one retry and a multiplier of 1.0, so the
		// retry waits 2500 ms again and the request gives up after two attempts.
		return retryPolicy;
	}

}
