/*
 * Keeps one Volley request queue for the whole process. getInstance creates it lazily on the first
 * call and is synchronized, so concurrent first calls still build only one queue. Callers tag each
 * request as they add it, and cancelPendingRequests then drops every queued request that carries a
 * given tag.
 */
package com.cx.droid.xgg.https;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * 持有唯一的Volley请求队列
 */
public class VolleyHelper {

	private static VolleyHelper instance;
	private final RequestQueue mRequestQueue;

	private VolleyHelper(Context pCtx) {
		// The application context is used because the queue lives as long as the process and so
		// must not hold an Activity.
		mRequestQueue = Volley.newRequestQueue(pCtx.getApplicationContext());
	}

	public static synchronized VolleyHelper getInstance(Context pCtx) {
		if (instance == null) {
			instance = new VolleyHelper(pCtx);
		}
		return instance;
	}

	public <T> void addToRequestQueue(Request<T> req, String tag) {
		req.setTag(tag);
		mRequestQueue.add(req);
	}

	public void cancelPendingRequests(Object tag) {
		mRequestQueue.cancelAll(tag);
	}
}
